/*
 * Tests the cache: URL scheme. It serves a file: URL through a local copy kept in the directory
 * named by the CachePath system property. Each test points CachePath at a fresh temporary
 * directory and writes the remote file beside it. The tests then check four things: a current copy
 * is reused, a changed remote is fetched again, a deleted remote is still served from the copy,
 * and a failed fetch neither blocks later fetches nor leaves descriptors open.
 */
package com.hp.mwlabs.common.net.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheURLConnectionTest
{
    /**
     * JUnit gives each test a new directory, which holds both the remote files and the cache
     * subdirectory.
     */
    @TempDir
    File dir;

    @AfterEach
    void clearCachePath()
    {
        // CachePath is a JVM-wide system property, so it is cleared after each test to keep one
        // test's cache location out of the next.
        System.clearProperty("CachePath");
    }

    private static String read(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            return new String(in.readAllBytes());
        }
    }

    /** Identifies the file on disk; a fetch renames a new file into place. */
    private static Object fileKey(File file) throws Exception
    {
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
    }

    /** Writes the remote file and gives its cache: URL, with the cache in dir/cache. */
    private URL cached(String name, String content) throws Exception
    {
        // Class.forName initializes the class at most once per JVM, so calling it in every test
        // only makes sure the handler factory is installed.
        Class.forName("com.hp.mw.common.lang.AbstractApplication");
        new File(dir, "cache").mkdir();
        System.setProperty("CachePath", new File(dir, "cache").getPath());
        File remote = new File(dir, name);
        Files.writeString(remote.toPath(), content);
        // The URL nests the remote's file URI after the cache: prefix, and the copy is expected
        // under dir/cache with the remote's file name.
        return new URL("cache:" + remote.toURI());
    }

    /** Counts this process's open descriptors on the file (Linux). */
    private static int openDescriptors(File file) throws Exception
    {
        int open = 0;
        // Each /proc/self/fd entry is a link to something this process has open; resolving both
        // sides canonically makes each descriptor on the file count once.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile()))
            {
                open++;
            }
        }
        return open;
    }

    @Test
    void servesTheRemoteFromALocalCopy() throws Exception
    {
        // AbstractApplication installs the project's URL handler factory.
        Class.forName("com.hp.mw.common.lang.AbstractApplication");
        File cache = new File(dir, "cache");
        cache.mkdir();
        System.setProperty("CachePath", cache.getPath());
        File remote = new File(dir, "conf.xml");
        Files.writeString(remote.toPath(), "one");
        URL url = new URL("cache:" + remote.toURI());
        // The copy keeps the remote's file name directly inside the cache directory.
        File copy = new File(cache, "conf.xml");

        assertEquals("one", read(url));
        assertEquals("one", Files.readString(copy.toPath()));
        // Records which file the first fetch left on disk, so that a second read can be shown to
        // reuse it rather than fetch again.
        Object fetched = fileKey(copy);
        assertEquals("one", read(url));
        assertEquals(fetched, fileKey(copy));
        URLConnection connection = url.openConnection();
        connection.getInputStream().close();
        // The length is 3, the byte count of "one", and it is read after the stream has been
        // opened and closed.
        assertEquals(3, connection.getContentLength());

        // Changing the remote makes the next read fetch again; the copy's file key then differs
        // because a new file was renamed into place.
        Files.writeString(remote.toPath(), "two!");
        assertEquals("two!", read(url));
        assertNotEquals(fetched, fileKey(copy));

        // With the remote gone, the last fetched copy still answers the read.
        remote.delete();
        assertEquals("two!", read(url));
    }

    @Test
    void cachesARemoteWhoseNameHasNoDot() throws Exception
    {
        assertEquals("one", read(cached("conf", "one")));
    }

    @Test
    void aFailedFetchLeavesTheEntryUnlocked() throws Exception
    {
        URL url = cached("conf.xml", "one");
        // A directory placed at conf.tmp, the temporary name beside the copy, stops the fetch from
        // writing there, so the read fails with IOException.
        File blocker = new File(dir, "cache/conf.tmp");
        blocker.mkdir();
        assertThrows(IOException.class, () -> read(url));
        blocker.delete();
        // After the blocker is gone the same URL must succeed, which shows the failed fetch
        // released its hold on the entry.
        assertEquals("one", read(url));
    }

    @Test
    void closesTheRemoteWhenTheCopyIsCurrent() throws Exception
    {
        // Without /proc/self/fd there is no way to count descriptors, so the test is skipped
        // rather than failed.
        assumeTrue(new File("/proc/self/fd").isDirectory());
        URL url = cached("conf.xml", "one");
        // The first read fetches and the next two find the copy current; afterwards no descriptor
        // on the remote file may still be open.
        for (int i = 0; i < 3; i++)
        {
            assertEquals("one", read(url));
        }
        assertEquals(0, openDescriptors(new File(dir, "conf.xml")));
    }
}
