/*
 * Splits slash-separated paths into element arrays and answers questions about them: validity,
 * equality, common prefix length, parent/child relation, remainder below a parent, concatenation
 * and canonical form. getPathElements is the entry point for every String overload; it tokenizes
 * on '/' and stores the array in a static cache that isValidPath also consults. Most String-taking
 * overloads convert to element arrays and delegate to the array-only version. Results built from
 * elements go through getPath, which always yields an absolute path starting with '/'.
 */
package com.hp.mw.common.net;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.HashCache;

import java.util.ArrayList;
import java.util.StringTokenizer;

public abstract class PathUtils
{
  public static final String CLASS = PathUtils.class.getName();

  /**
   * Shared by all callers and threads. It maps each path string already split by getPathElements
   * to its element array; isValidPath treats any key present here as valid without re-checking it.
   */
  private static HashCache s_pathElementCache = new HashCache(47, 0.75f, 60 * 1000L, 10000L);

  public static boolean isValidPath(String p_path)
  {
    boolean isValidPath = false;

    // A null path is never valid; this guard also keeps null away from the cache lookup.
    if (p_path != null)
    {
      isValidPath = s_pathElementCache.containsKey(p_path);

      if (!isValidPath)
      {
        // The null test repeats the outer guard. The length test rejects "", so the empty string
        // is invalid while "/" is valid.
        if ((p_path != null) && (p_path.length() > 0))
        {
          // A space next to a separator makes the path invalid. For example, "/a /b" and "/a/ b"
          // fail, while "/a b/c" passes because its space is inside an element.
          if ((p_path.indexOf("/ ") == -1) && (p_path.indexOf(" /") == -1))
          {
            isValidPath = true;
          }
        }
      }
    }

    return isValidPath;
  }

  /**
   * The returned array is the cached instance, so every later call for the same string gets the
   * same object, and callers must not modify it.
   */
  public static String[] getPathElements(String p_path)
  {
    String[] pathElements = (String[])s_pathElementCache.get(p_path);

    if (pathElements == null)
    {
      if (isValidPath(p_path))
      {
        // StringTokenizer drops empty tokens. So "/a//b/" and "a/b" both give ["a","b"], and "/"
        // gives an empty array, which callers treat as the root.
        StringTokenizer tokenizer = new StringTokenizer(p_path, "/");

        pathElements = new String[tokenizer.countTokens()];

        for (int i = 0; i < pathElements.length; i++)
        {
          pathElements[i] = tokenizer.nextToken();
        }

        s_pathElementCache.put(p_path, pathElements);
      }
      else
      {
        // Invalid input is not cached, so a repeated bad path is checked and rejected again each
        // time.
        throw new LocalizedIllegalArgumentException(PathUtils.CLASS, "invalidPath", p_path);
      }
    }

    return pathElements;
  }

  public static int getPathElementCount(String p_path)
  {
    return getPathElements(p_path).length;
  }

  public static String getPath(String[] p_pathElements)
  {
    return getPath(p_pathElements, p_pathElements.length);
  }

  public static String getPath(String[] p_pathElements, int p_count)
  {
    return getPath(p_pathElements, p_count, false);
  }

  /**
   * Builds an absolute path from the first p_count elements; p_count must not exceed the array
   * length. For example, ["a","b"] with count 2 gives "/a/b", or "/a/b/" when p_isDirectory is
   * true.
   */
  public static String getPath(String[] p_pathElements, int p_count, boolean p_isDirectory)
  {
    StringBuffer pathBuffer = new StringBuffer();

    if (p_count != 0)
    {
      for (int i = 0; i < p_count; i++)
      {
        pathBuffer.append('/');
        pathBuffer.append(p_pathElements[i]);
      }

      if (p_isDirectory)
      {
        pathBuffer.append('/');
      }
    }
    else
    {
      // A count of zero always gives the root "/", whatever p_isDirectory says, so no path ever
      // ends with "//".
      pathBuffer.append('/');
    }

    return pathBuffer.toString();
  }

  /**
   * The check is on the raw string, not on elements, so "a/b" counts as relative even though
   * getPathElements splits it the same way as "/a/b".
   */
  public static boolean isAbsolutePath(String p_path)
  {
    return p_path.startsWith("/");
  }

  public static boolean isRelativePath(String p_path)
  {
    return !isAbsolutePath(p_path);
  }

  /**
   * The String overloads below differ only in which arguments still need splitting through
   * getPathElements. Each can throw for an invalid path before any comparison takes place.
   */
  public static boolean areIdenticalPaths(String p_srcPath, String p_tgtPath)
  {
    return areIdenticalPaths(getPathElements(p_srcPath), getPathElements(p_tgtPath));
  }

  public static boolean areIdenticalPaths(String p_srcPath, String p_tgtPath, int p_count)
  {
    return areIdenticalPaths(getPathElements(p_srcPath), getPathElements(p_tgtPath), p_count);
  }

  public static boolean areIdenticalPaths(String p_srcPath, String[] p_tgtPathElements)
  {
    return areIdenticalPaths(getPathElements(p_srcPath), p_tgtPathElements);
  }

  public static boolean areIdenticalPaths(String p_srcPath, String[] p_tgtPathElements, int p_count)
  {
    return areIdenticalPaths(getPathElements(p_srcPath), p_tgtPathElements, p_count);
  }

  public static boolean areIdenticalPaths(String[] p_srcPathElements, String p_tgtPath)
  {
    return areIdenticalPaths(p_srcPathElements, getPathElements(p_tgtPath));
  }

  public static boolean areIdenticalPaths(String[] p_srcPathElements, String p_tgtPath, int p_count)
  {
    return areIdenticalPaths(p_srcPathElements, getPathElements(p_tgtPath), p_count);
  }

  /**
   * Whole-path equality needs equal lengths first; otherwise "/a" would match "/a/b" on their
   * shared single element.
   */
  public static boolean areIdenticalPaths(String[] p_srcPathElements, String[] p_tgtPathElements)
  {
    boolean areIdentical = false;

    if (p_srcPathElements.length == p_tgtPathElements.length)
    {
      areIdentical = areIdenticalPaths(p_srcPathElements, p_tgtPathElements,
                                       p_srcPathElements.length);
    }

    return areIdentical;
  }

  public static boolean areIdenticalPaths(String[] p_srcPathElements, String[] p_tgtPathElements,
                                          int p_count)
  {
    boolean areIdentical = false;

    // If either array is shorter than p_count, the paths are not identical, so no index can run
    // out of bounds. A p_count of 0 makes any two paths identical.
    if ((p_srcPathElements.length >= p_count) && (p_tgtPathElements.length >= p_count))
    {
      areIdentical = true;

      // Stops at the first differing element; the comparison is case-sensitive.
      for (int i = 0; (i < p_count) && areIdentical; i++)
      {
        areIdentical = p_srcPathElements[i].equals(p_tgtPathElements[i]);
      }
    }

    return areIdentical;
  }

  /**
   * Counts how many leading elements the two paths share. For example, "/a/b/c" and "/a/x" give 1,
   * and "/x" and "/y" give 0.
   */
  public static int getMatchForPaths(String p_path1, String p_path2)
  {
    return getMatchForPaths(getPathElements(p_path1), getPathElements(p_path2));
  }

  public static int getMatchForPaths(String p_path1, String p_path2, int p_count)
  {
    return getMatchForPaths(getPathElements(p_path1), getPathElements(p_path2), p_count);
  }

  public static int getMatchForPaths(String p_path1, String[] p_path2Elements)
  {
    return getMatchForPaths(getPathElements(p_path1), p_path2Elements);
  }

  public static int getMatchForPaths(String p_path1, String[] p_path2Elements, int p_count)
  {
    return getMatchForPaths(getPathElements(p_path1), p_path2Elements, p_count);
  }

  public static int getMatchForPaths(String[] p_path1Elements, String p_path2)
  {
    return getMatchForPaths(p_path1Elements, getPathElements(p_path2));
  }

  public static int getMatchForPaths(String[] p_path1Elements, String p_path2, int p_count)
  {
    return getMatchForPaths(p_path1Elements, getPathElements(p_path2), p_count);
  }

  /**
   * Capping the count at the shorter length keeps the loop below in bounds.
   */
  public static int getMatchForPaths(String[] p_path1Elements, String[] p_path2Elements)
  {
    return getMatchForPaths(p_path1Elements, p_path2Elements,
                            Math.min(p_path1Elements.length, p_path2Elements.length));
  }

  /**
   * Nothing checks bounds here, so p_count must not exceed either array's length.
   */
  public static int getMatchForPaths(String[] p_path1Elements, String[] p_path2Elements, int p_count)
  {
    int i = 0;

    for (; (i < p_count) && (p_path1Elements[i].equals(p_path2Elements[i])); i++)
    {
      ;
    }

    return i;
  }

  /**
   * The parent relation is strict: the child must have more elements than the parent, and the
   * parent's elements must be its leading elements. "/a" is a parent of "/a/b" but not of "/a"
   * itself, and the root "/" is a parent of every non-root path.
   */
  public static boolean isPathParentPath(String p_parentPath, String p_childPath)
  {
    return isPathParentPath(getPathElements(p_parentPath), getPathElements(p_childPath));
  }

  public static boolean isPathParentPath(String p_parentPath, String p_childPath, int p_childCount)
  {
    return isPathParentPath(getPathElements(p_parentPath), getPathElements(p_childPath),
                            p_childCount);
  }

  public static boolean isPathParentPath(String p_parentPath, int p_parentCount, String p_childPath)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_parentCount,
                            getPathElements(p_childPath));
  }

  public static boolean isPathParentPath(String p_parentPath, int p_parentCount,
                                         String p_childPath, int p_childCount)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_parentCount,
                            getPathElements(p_childPath), p_childCount);
  }

  public static boolean isPathParentPath(String p_parentPath, String[] p_childPathElements)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_childPathElements);
  }

  public static boolean isPathParentPath(String p_parentPath, String[] p_childPathElements,
                                         int p_childCount)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_childPathElements, p_childCount);
  }

  public static boolean isPathParentPath(String p_parentPath, int p_parentCount,
                                         String[] p_childPathElements)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_parentCount, p_childPathElements);
  }

  public static boolean isPathParentPath(String p_parentPath, int p_parentCount,
                                         String[] p_childPathElements, int p_childCount)
  {
    return isPathParentPath(getPathElements(p_parentPath), p_parentCount, p_childPathElements,
                            p_childCount);
  }

  public static boolean isPathParentPath(String[] p_parentPathElements, String p_childPath)
  {
    return isPathParentPath(p_parentPathElements, getPathElements(p_childPath));
  }

  public static boolean isPathParentPath(String[] p_parentPathElements, String p_childPath,
                                         int p_childCount)
  {
    return isPathParentPath(p_parentPathElements, getPathElements(p_childPath), p_childCount);
  }

  public static boolean isPathParentPath(String[] p_parentPathElements, int p_parentCount,
                                         String p_childPath)
  {
    return isPathParentPath(p_parentPathElements, p_parentCount, getPathElements(p_childPath));
  }

  public static boolean isPathParentPath(String[] p_parentPathElements, int p_parentCount,
                                         String p_childPath, int p_childCount)
  {
    return isPathParentPath(p_parentPathElements, p_parentCount, getPathElements(p_childPath),
                            p_childCount);
  }

  public static boolean isPathParentPath(String[] p_parentPathElements,
                                         String[] p_childPathElements)
  {
    // Uses both full lengths, so every element of the parent must match the start of the child.
    return isPathParentPath(p_parentPathElements, p_parentPathElements.length, p_childPathElements,
                            p_childPathElements.length);
  }

  /**
   * The parent count lets a caller treat only the first p_parentPathCount elements as the parent,
   * for example 1 for "/a/b" to test against "/a".
   */
  public static boolean isPathParentPath(String[] p_parentPathElements, int p_parentPathCount,
                                         String[] p_childPathElements)
  {
    return isPathParentPath(p_parentPathElements, p_parentPathCount, p_childPathElements,
                            p_childPathElements.length);
  }

  public static boolean isPathParentPath(String[] p_parentPathElements,
                                         String[] p_childPathElements, int p_childCount)
  {
    // p_parentPathCount==p_parentPathElements.length implies that p_parentPathElements represents a
    // full path (not just its root)
    return isPathParentPath(p_parentPathElements, p_parentPathElements.length, p_childPathElements,
                            p_childCount);
  }

  public static boolean isPathParentPath(String[] p_parentPathElements, int p_parentPathCount,
                                         String[] p_childPathElements, int p_childCount)
  {
    boolean isParentPath = false;

    // A child count of p_parentPathCount or less returns false without comparing anything.
    if (p_childCount > p_parentPathCount)
    {
      isParentPath = areIdenticalPaths(p_parentPathElements, p_childPathElements,
                                       p_parentPathCount);
    }

    return isParentPath;
  }

  public static String[] getChildPathElementsFromParent(String p_parentPath, String p_childPath)
  {
    return getChildPathElementsFromParent(getPathElements(p_parentPath), getPathElements(p_childPath));
  }

  public static String[] getChildPathElementsFromParent(String p_parentPath,
                                                        String[] p_childPathElements)
  {
    return getChildPathElementsFromParent(getPathElements(p_parentPath), p_childPathElements);
  }

  public static String[] getChildPathElementsFromParent(String[] p_parentPathElements,
                                                        String p_childPath)
  {
    return getChildPathElementsFromParent(p_parentPathElements, getPathElements(p_childPath));
  }

  /**
   * Returns the elements below the parent. For example, parent "/a" and child "/a/b/c" give
   * ["b","c"]; a non-parent gives an empty array, never null.
   */
  public static String[] getChildPathElementsFromParent(String[] p_parentPathElements,
                                                        String[] p_childPathElements)
  {
    String[] elements = null;

    if (isPathParentPath(p_parentPathElements, p_childPathElements))
    {
      // The length is positive here, because isPathParentPath guarantees the child has more
      // elements than the parent.
      elements = new String[p_childPathElements.length - p_parentPathElements.length];

      for (int i = 0, j = p_parentPathElements.length; i < elements.length; i++, j++)
      {
        elements[i] = p_childPathElements[j];
      }
    }
    else
    {
      elements = new String[0];
    }

    return elements;
  }

  /**
   * Because a non-parent yields no elements, getPath turns that case into "/". For example, parent
   * "/x" and child "/a/b" give "/", the same as getPathElements-based code would treat the root.
   */
  public static String getChildPathFromParent(String p_parentPath, String p_childPath)
  {
    return getChildPathFromParent(p_parentPath, p_childPath, false);
  }

  public static String getChildPathFromParent(String p_parentPath, String p_childPath,
                                              boolean p_isDirectory)
  {
    String[] childPathElements = getChildPathElementsFromParent(p_parentPath, p_childPath);

    return getPath(childPathElements, childPathElements.length, p_isDirectory);
  }

  public static String getChildPathFromParent(String p_parentPath, String[] p_childPathElements)
  {
    return getChildPathFromParent(p_parentPath, p_childPathElements, false);
  }

  public static String getChildPathFromParent(String p_parentPath, String[] p_childPathElements,
                                              boolean p_isDirectory)
  {
    String[] childPathElements = getChildPathElementsFromParent(p_parentPath, p_childPathElements);

    return getPath(childPathElements, childPathElements.length, p_isDirectory);
  }

  public static String getChildPathFromParent(String[] p_parentPathElements, String p_childPath)
  {
    return getChildPathFromParent(p_parentPathElements, p_childPath, false);
  }

  public static String getChildPathFromParent(String[] p_parentPathElements, String p_childPath,
                                              boolean p_isDirectory)
  {
    String[] childPathElements = getChildPathElementsFromParent(p_parentPathElements, p_childPath);

    return getPath(childPathElements, childPathElements.length, p_isDirectory);
  }

  public static String getChildPathFromParent(String[] p_parentPathElements,
                                              String[] p_childPathElements)
  {
    return getChildPathFromParent(p_parentPathElements, p_childPathElements, false);
  }

  public static String getChildPathFromParent(String[] p_parentPathElements,
                                              String[] p_childPathElements, boolean p_isDirectory)
  {
    String[] childPathElements = getChildPathElementsFromParent(p_parentPathElements,
                                                                p_childPathElements);

    return getPath(childPathElements, childPathElements.length, p_isDirectory);
  }

  /**
   * Appends the second path's elements after the first's. For example, "/a/b" and "c/d" give
   * ["a","b","c","d"]; a relative second path is treated the same as an absolute one.
   */
  public static String[] getPathElementsFromPaths(String p_path1, String p_path2)
  {
    return getPathElementsFromPaths(getPathElements(p_path1), getPathElements(p_path2));
  }

  public static String[] getPathElementsFromPaths(String p_path1, String[] p_path2Elements)
  {
    return getPathElementsFromPaths(getPathElements(p_path1), p_path2Elements);
  }

  public static String[] getPathElementsFromPaths(String[] p_path1Elements, String p_path2)
  {
    return getPathElementsFromPaths(p_path1Elements, getPathElements(p_path2));
  }

  public static String[] getPathElementsFromPaths(String[] p_path1Elements, String[] p_path2Elements)
  {
    String[] elements = new String[p_path1Elements.length + p_path2Elements.length];

    for (int i = 0, j = 0; i < p_path1Elements.length; i++, j++)
    {
      elements[j] = p_path1Elements[i];
    }

    for (int i = 0, j = p_path1Elements.length; i < p_path2Elements.length; i++, j++)
    {
      elements[j] = p_path2Elements[i];
    }

    return elements;
  }

  /**
   * For example, "/a" and "/b/c" give "/a/b/c", or "/a/b/c/" with p_isDirectory true; two root
   * paths give "/".
   */
  public static String getPathFromPaths(String p_path1, String p_path2)
  {
    return getPathFromPaths(p_path1, p_path2, false);
  }

  public static String getPathFromPaths(String p_path1, String p_path2, boolean p_isDirectory)
  {
    String[] pathElements = getPathElementsFromPaths(p_path1, p_path2);

    return getPath(pathElements, pathElements.length, p_isDirectory);
  }

  public static String getPathFromPaths(String p_path1, String[] p_path2Elements)
  {
    return getPathFromPaths(p_path1, p_path2Elements, false);
  }

  public static String getPathFromPaths(String p_path1, String[] p_path2Elements,
                                        boolean p_isDirectory)
  {
    String[] pathElements = getPathElementsFromPaths(p_path1, p_path2Elements);

    return getPath(pathElements, pathElements.length, p_isDirectory);
  }

  public static String getPathFromPaths(String[] p_path1Elements, String p_path2)
  {
    return getPathFromPaths(p_path1Elements, p_path2, false);
  }

  public static String getPathFromPaths(String[] p_path1Elements, String p_path2,
                                        boolean p_isDirectory)
  {
    String[] pathElements = getPathElementsFromPaths(p_path1Elements, p_path2);

    return getPath(pathElements, pathElements.length, p_isDirectory);
  }

  public static String getPathFromPaths(String[] p_path1Elements, String[] p_path2Elements)
  {
    return getPathFromPaths(p_path1Elements, p_path2Elements, false);
  }

  public static String getPathFromPaths(String[] p_path1Elements, String[] p_path2Elements,
                                        boolean p_isDirectory)
  {
    String[] pathElements = getPathElementsFromPaths(p_path1Elements, p_path2Elements);

    return getPath(pathElements, pathElements.length, p_isDirectory);
  }

  /**
   * Works in two passes. The first collapses repeated separators; the second, run only when a "/."
   * sequence appears, resolves "." and ".." elements. A path with neither comes back unchanged,
   * including any trailing slash or relative form.
   */
  public static String canonicalizePath(String p_path)
  {
    StringBuffer pathBuffer = new StringBuffer();

    int i = 0;

    // Collapse runs of '/' into a single separator
    for (int j = p_path.indexOf("//"); j >= 0; j = p_path.indexOf("//", i))
    {
      pathBuffer.append(p_path.substring(i, j));

      i = j + 1;
    }

    // i stays 0 when no "//" was found; in that case pathBuffer is empty and p_path is kept as is.
    if (i > 0)
    {
      pathBuffer.append(p_path.substring(i));

      p_path = pathBuffer.toString();
    }

    // Any "/." triggers this pass, including names such as "/.hidden". Such a path is rebuilt
    // element by element, which makes it absolute and drops a trailing slash. Splitting here can
    // throw for an invalid path and adds the path to the shared cache.
    if ((p_path.indexOf("/.") >= 0) || (p_path.indexOf("/..") >= 0))
    {
      String[] pathElements = getPathElements(p_path);

      ArrayList path = new ArrayList(pathElements.length);

      // j always equals path.size(); it is the number of elements kept so far.
      int j;

      for (i = 0, j = 0; i < pathElements.length; i++)
      {
        if (pathElements[i].equals("."))
        {
          // "." can simply be skipped
        }
        else if (pathElements[i].equals(".."))
        {
          // A ".." at the root is ignored rather than raising an error. So "/../a" gives "/a", and
          // "/a/./b/../c" gives "/a/c".
          if (j > 0)
          {
            path.remove(--j);
          }
        }
        else
        {
          path.add(pathElements[i]);

          j++;
        }
      }

      if (j > 0)
      {
        pathBuffer = new StringBuffer();

        for (i = 0; i < j; i++)
        {
          pathBuffer.append('/');
          pathBuffer.append((String )path.get(i));
        }

        p_path = pathBuffer.toString();
      }
      else
      {
        // When every element cancels out, as in "/a/..", the result is the root "/", never an
        // empty string.
        p_path = "/";
      }
    }

    return p_path;
  }
}
