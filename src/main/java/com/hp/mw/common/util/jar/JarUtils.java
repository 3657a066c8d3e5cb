package com.hp.mw.common.util.jar;

import com.hp.mw.common.io.LocalizedFileNotFoundException;
import com.hp.mw.common.net.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Static helpers that copy an archive to a temp file and open it as a JarFile, list its entries as
 * jar: URLs, and unpack an archive into a directory.
 */
public abstract class JarUtils
{
    static public final String CLASS = JarUtils.class.getName();

    /**
     * Used both as the size of the buffered streams and as the size of each copy chunk.
     */
    private static final int BUFFER_SIZE = 32768;

    static public JarFile deployArchive(File sourceFile) throws IOException
    {
        return deployArchive(new FileInputStream(sourceFile), null);
    }

    static public JarFile deployArchive(File sourceFile, String tmpDirName) throws IOException
    {
        return deployArchive(new FileInputStream(sourceFile), tmpDirName);
    }

    static public JarFile deployArchive(URL sourceURL) throws IOException
    {
        return deployArchive(sourceURL.openStream(), null);
    }

    static public JarFile deployArchive(URL sourceURL, boolean deleteOnExit) throws IOException
    {
        return deployArchive(sourceURL.openStream(), null, ".jar", deleteOnExit);
    }

    static public JarFile deployArchive(URL sourceURL, String tmpDirName) throws IOException
    {
        return deployArchive(sourceURL.openStream(), tmpDirName);
    }

    static public JarFile deployArchive(InputStream sourceInputStream) throws IOException
    {
        return deployArchive(sourceInputStream, null);
    }

    static public JarFile deployArchive(InputStream sourceInputStream, String tmpDirName) throws IOException
    {
        return deployArchive(sourceInputStream, tmpDirName, ".jar");
    }

    static public JarFile deployArchive(InputStream sourceInputStream, String tmpDirName, String tmpSuffix) throws IOException
    {
        return deployArchive(sourceInputStream, tmpDirName, tmpSuffix, false);
    }

    /**
     * All overloads end here. The source stream is read to its end and closed. If tmpDirName is
     * null or cannot be made a directory, the system temp directory is used. The JarFile is opened
     * without signature verification.
     */
    static public JarFile deployArchive(InputStream sourceInputStream, String tmpDirName, String tmpSuffix, boolean deleteOnExit) throws IOException
    {
        File targetFile = null;
        JarFile jarFile;
        File tmpDirectory = null;
        // Create a temporary files that represents the deployed Jar within the passed in temporary directory 
        // (if valid or defaults to Java temp dir if null), this temp file should be unique.
        if (tmpDirName != null)
        {
            try
            {
                tmpDirectory = new File(tmpDirName);
                if (!tmpDirectory.isDirectory())
                {
                    // mkdirs fails if a regular file already has this name. That file is the
                    // caller's and is kept, and the null directory sends createTempFile to the
                    // default temp directory.
                    if  ((!tmpDirectory.mkdirs()) || (!tmpDirectory.isDirectory()))
                    {
                        if (!tmpDirectory.isFile())
                        {
                            tmpDirectory.delete();
                        }
                        tmpDirectory = null;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                tmpDirectory = null;
            }
        }

        // The name has prefix "temp" and the given suffix (".jar" unless passed), and is unique
        // within the directory.
        targetFile = java.io.File.createTempFile("temp", tmpSuffix, tmpDirectory);

        InputStream inputStream = new BufferedInputStream(sourceInputStream, BUFFER_SIZE);
        OutputStream outStream =
            new BufferedOutputStream(new FileOutputStream(targetFile), BUFFER_SIZE);
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int numberOfBytesread;
            // read blocks until it has at least one byte or returns -1 at end of stream, so the > 0
            // test ends the loop only at the end.
            do
            {
                numberOfBytesread = inputStream.read(buffer);
                if (numberOfBytesread > 0)
                {
                    outStream.write(buffer, 0, numberOfBytesread);
                }
            }
            while (numberOfBytesread > 0);
        }
        finally
        {
            // Closing the output flushes its buffer, which must happen before JarFile opens the file.
            // Both are closed when the copy fails too.
            inputStream.close();
            outStream.close();
        }

        if (deleteOnExit)
        {
            // The temp file stays while the JVM runs, so jar: URLs into it still open, and is
            // deleted when the JVM exits.
            targetFile.deleteOnExit();
        }
        jarFile = new JarFile(targetFile, false, ZipFile.OPEN_READ);

        return jarFile;
    }

    static public URL[] listEntries(JarFile jarFile)
    {
        // The cast picks the FileFilter overload, since a bare null matches both filter types.
        return listEntries(jarFile, (FileFilter)null, false);
    }

    static public URL[] listEntries(JarFile jarFile, FileFilter fileFilter)
    {
        return listEntries(jarFile, fileFilter, false);
    }

    static public URL[] listEntries(JarFile jarFile, FilenameFilter filenameFilter)
    {
        return listEntries(jarFile, filenameFilter, true);
    }

    /**
     * Returns null if jarFile is null or already closed. Otherwise it returns an array that may be
     * empty. The filter is passed as Object, and the flag tells which interface to cast it to. An
     * entry whose URL does not parse is skipped after a stack trace.
     */
    private static final URL[] listEntries(JarFile jarFile, Object filter, boolean filterIsFilenameFilter)
    {
        if (jarFile == null)
        {
            return null;
        }
        URL[] urls = null;
        String zipFileName = jarFile.getName();
        ArrayList urlArrayList = new ArrayList();
        Enumeration jarEnumeration;
        try
        {
            jarEnumeration = jarFile.entries();
        }
        catch (IllegalStateException ise) // Can occur if the Jar file has already been closed.
        {
            System.err.println(ise);
            return null;
        }
        if (jarEnumeration == null)
        {
            return null;
        }

        while (jarEnumeration.hasMoreElements())
        {
            JarEntry ze = (JarEntry)jarEnumeration.nextElement();
            String entryName = ze.getName();
            URL urlToAdd = null;
            try
            {
                //Jar URL format: "jar:<file URL of zipFileName>!/<jarEntryName>"
                urlToAdd = new URL("jar:" + URLUtils.getFileURL(zipFileName) + "!" + "/" + entryName);
            }
            catch (MalformedURLException mue)
            {
                mue.printStackTrace(System.err);
                continue;
            }
            if (filter == null)
            {
                //There is no filter list all the files.
                urlArrayList.add(urlToAdd);
            }
            else if (filterIsFilenameFilter)
            {
                // A FilenameFilter sees the root directory and only the last path segment, e.g.
                // "com/x/Y.class" is tested as "Y.class".
                if (((FilenameFilter)filter).accept(
                    new File(File.separator),
                    getBaseName(entryName)))
                {
                    urlArrayList.add(urlToAdd);
                }
            }
            else // The filter must be a FileFilter
            {
                // A FileFilter sees the whole entry path under the root, e.g. "/com/x/Y.class".
                // The File names a local path, not archive content, so checks like isDirectory()
                // query the local file system.
                if (((FileFilter)filter).accept(new File(File.separator + entryName)))
                {
                    urlArrayList.add(urlToAdd);
                }
            }
        }
        urls = new URL[urlArrayList.size()];
        for (int i = 0; i < urlArrayList.size(); i++)
        {
            urls[i] = (URL)urlArrayList.get(i);
        }

        return urls;
    }

    /**
     * Returns the text after the last separator, e.g. "a/b/c.txt" gives "c.txt", "dir/" gives "",
     * and "c.txt" is returned unchanged. '/' is tried only when the platform separator does not
     * occur in the path.
     */
    private static final String getBaseName(String path)
    {
        String entryName = null;
        if (path == null)
        {
            return null;
        }
        entryName = path;
        int seperatorIndex = entryName.lastIndexOf(File.separatorChar);
        if ((seperatorIndex == -1) && File.separatorChar != '/')
        {
            seperatorIndex = entryName.lastIndexOf('/');
        }
        return ((seperatorIndex != -1) ? entryName.substring(seperatorIndex + 1) : entryName);
    }

    /**
     * A null jar raises message 3 and a null path raises message 7. Extraction reads the file
     * named by jar.getName(), not the open JarFile.
     */
    static public void explodeArchive(JarFile jar, String targetAbsoluteFilePath) throws FileNotFoundException, IOException, ZipException
    {
        // Begin data validation
        if (null == jar)
        {
            throw new LocalizedFileNotFoundException(
                LocalizedFileNotFoundException.CLASS, 
                3, 
                jar);
        }

        if (null == targetAbsoluteFilePath)
        {
            throw new LocalizedFileNotFoundException(
                LocalizedFileNotFoundException.CLASS, 
                7, 
                targetAbsoluteFilePath);
        }
        // End data validation

        explodeArchive(new File(jar.getName()), new File(targetAbsoluteFilePath));
    }

    static public void explodeArchive(JarFile jar, File targetFile) throws FileNotFoundException, IOException, ZipException
    {
        // Begin data validation
        if (null == jar)
        {
            throw new LocalizedFileNotFoundException(
                LocalizedFileNotFoundException.CLASS, 
                3, 
                jar);
        }

        if (null == targetFile)
        {
            throw new LocalizedFileNotFoundException(
                LocalizedFileNotFoundException.CLASS, 
                7, 
                targetFile);
        }
        // End data validation

        explodeArchive(new File(jar.getName()), targetFile);
    }

    /**
     * Needs an existing input file (message 3) and an output that is, or can be made, a directory
     * (message 7). Every entry is written, replacing existing files. Afterwards, anything under
     * outputFile older than the whole second in which this call started is deleted, including
     * files that were never in the archive.
     */
    static public void explodeArchive(File inputFile, File outputFile) throws FileNotFoundException, IOException, ZipException
    {
        InputStream inputZIP = null;
        FileOutputStream outputStream = null;
        ZipFile zipFile = null;
        byte[] data = null;
        
        // Begin data validation
        if ((null == inputFile) || (!inputFile.exists()))
        {
            throw new LocalizedFileNotFoundException(LocalizedFileNotFoundException.CLASS, 3, inputFile);
        }
        
        if ((null == outputFile) || (!((outputFile.exists()) || (outputFile.mkdirs())) || (!outputFile.isDirectory())))
        {
            throw new LocalizedFileNotFoundException(LocalizedFileNotFoundException.CLASS, 7, outputFile);
        }
        // End data validation

        // Rounded down to the second, so a file system that keeps whole seconds does not make the
        // files written in this second look older than the start.
        long deployTimeStamp = System.currentTimeMillis() / 1000 * 1000;

        try
        {
            zipFile = new ZipFile(inputFile);
            // The trailing separator stops a sibling such as "/out/dir2" from passing the prefix
            // check for "/out/dir".
            String outputRoot = outputFile.getCanonicalPath() + File.separator;
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); )
            {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                
                File entryFile = new File(outputFile, zipEntry.getName()).getAbsoluteFile();

                // Skip entries that would resolve outside the target directory
                if (!entryFile.getCanonicalPath().startsWith(outputRoot))
                {
                    continue;
                }
                
                if( zipEntry.isDirectory())
                {
                    // The directory is created, and touched so an empty one outlives the sweep.
                    entryFile.mkdirs();
                    entryFile.setLastModified(System.currentTimeMillis());
                }
                else
                {
            		if (entryFile.exists())
            		{     
                        entryFile.delete();
            		}
            		
            		int dataSize;
            		
            		// Ensure we have a directory to write to
            		entryFile.getParentFile().mkdirs();

            		inputZIP = zipFile.getInputStream(zipEntry);
            		
            		outputStream = new FileOutputStream(entryFile);
                
                	dataSize = new Long(zipEntry.getSize()).intValue();
                
                	if (dataSize > 0)
                	{
                        int readLen = 0;
                        // One buffer is kept for the whole archive and grows to the largest entry
                        // seen so far.
                        if ((null == data) || (data.length < dataSize))
                        {
                            data = new byte[dataSize];
                        }

                        while ((readLen = inputZIP.read(data, 0, dataSize)) != -1)
                        {
                            outputStream.write(data, 0, readLen);
                        }
                	}
                
                	inputZIP.close();
                	outputStream.close();
                	// Nulled so the finally block does not close these streams a second time.
                	inputZIP = null;
                	outputStream = null;
                }
            }
        }
        catch (IOException e)
        {
            // Rethrown unchanged. The finally block still closes any open stream and the ZipFile,
            // and the obsolete-file sweep is skipped.
            throw e;
        }
        finally
        {
            if (inputZIP != null)
            {
                inputZIP.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
            if (null != zipFile)
            {
                zipFile.close();
            }
        }
        
        removeObsoleteFiles(outputFile, deployTimeStamp);
        return;
    }
    
    /**
     * Deletes, depth first, every file and directory under targetArchiveDir last modified before
     * deployTimeStamp.
     */
    private static void removeObsoleteFiles(File targetArchiveDir, long deployTimeStamp)
    {
        File[] children = targetArchiveDir.listFiles();
        
        for (int i=0; i < children.length; i++)
        {
            File childFile = children[i];
            
            // Read before recursing, because deleting children can update the directory's own
            // modification time.
            boolean isObsolete = (childFile.lastModified() < deployTimeStamp);
            
            if (childFile.isDirectory())
            {
                removeObsoleteFiles(childFile, deployTimeStamp);
            }
            
            if (isObsolete)
            {
                // Children are handled first, so an emptied directory can be deleted. For a
                // directory that still has content, delete() fails without notice and the
                // directory stays.
                childFile.delete();
            }
        }
    }
}
