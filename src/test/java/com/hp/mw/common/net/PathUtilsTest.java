/*
 * Checks splitting, parent and child tests, joining and canonical form for slash-separated paths,
 * and the localized error for an invalid path.
 */
package com.hp.mw.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import org.junit.jupiter.api.Test;

class PathUtilsTest {
  @Test
  void combinesComparesAndCanonicalizesPaths() {
    // Leading, doubled and trailing slashes yield no empty elements, and a path is not its own
    // parent.
    assertArrayEquals(new String[] {"a", "b"}, PathUtils.getPathElements("/a//b/"));
    assertEquals("/b/c/", PathUtils.getChildPathFromParent("/a", "/a/b/c", true));
    assertTrue(PathUtils.isPathParentPath("/a", "/a/b"));
    assertFalse(PathUtils.isPathParentPath("/a", "/a"));
    assertEquals("/a/b/c", PathUtils.getPathFromPaths("/a", "/b/c"));
    // "." is dropped and ".." removes the element before it, so /a//./b/../c becomes /a/c.
    assertEquals("/a/c", PathUtils.canonicalizePath("/a//./b/../c"));
    assertTrue(PathUtils.areIdenticalPaths("/a/b", "a/b/"));
    // A space inside the path makes it invalid, and the message quotes the whole path.
    final LocalizedIllegalArgumentException e = assertThrows(LocalizedIllegalArgumentException.class,
        () -> PathUtils.getPathElements("/a /b"));
    assertEquals("The path \"/a /b\" is not valid.", e.getMessage());
  }
}
