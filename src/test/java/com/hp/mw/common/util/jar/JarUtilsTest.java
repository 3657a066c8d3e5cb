/*
 * Checks that deployArchive copies a jar into a target location and opens the copy, and that
 * listEntries turns its entries into URLs, optionally filtered. It also checks that explodeArchive
 * writes the entries out and removes a file the archive doesn't contain. A plain file already at
 * the target path is left untouched, and a missing archive gives a localized not-found exception.
 */
package com.hp.mw.common.util.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.mw.common.io.LocalizedFileNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUtilsTest
{
    @TempDir
    File dir;

    @Test
    void deploysListsAndExplodes() throws Exception
    {
        File source = TestJars.write(new File(dir, "source.jar"), "a/b.txt", "bee", "c.txt", "see");
        File deployDir = new File(dir, "deploy");
        // The opened copy sits directly in deployDir, as its parent directory shows;
        // try-with-resources closes it before the temp directory is removed.
        try (JarFile jar = JarUtils.deployArchive(source, deployDir.getPath()))
        {
            assertEquals(deployDir, new File(jar.getName()).getParentFile());
            // The entries come back in the order they were written, so urls[0] is a/b.txt; the
            // filter receives a directory and a name and here keeps only c.txt.
            URL[] urls = JarUtils.listEntries(jar);
            assertEquals(2, urls.length);
            try (InputStream in = urls[0].openStream())
            {
                assertEquals("bee", new String(in.readAllBytes()));
            }
            URL[] named = JarUtils.listEntries(jar, (directory, name) -> name.equals("c.txt"));
            assertArrayEquals(new URL[] {urls[1]}, named);

            File out = new File(dir, "out");
            File stale = new File(out, "stale.txt");
            out.mkdirs();
            Files.writeString(stale.toPath(), "old");
            // The stale file is dated a minute back before exploding, and afterwards it is gone,
            // while both entries are written, including the a subdirectory.
            stale.setLastModified(System.currentTimeMillis() - 60000);
            JarUtils.explodeArchive(jar, out);
            assertEquals("bee", Files.readString(new File(out, "a/b.txt").toPath()));
            assertEquals("see", Files.readString(new File(out, "c.txt").toPath()));
            assertFalse(stale.exists());
        }
    }

    @Test
    void keepsAFileThatHasTheTempDirectoryName() throws Exception
    {
        File source = TestJars.write(new File(dir, "source.jar"), "c.txt", "see");
        // A regular file already holds the deploy path; the deploy still returns a jar, and the
        // file keeps its content, so the copy was placed elsewhere.
        File taken = new File(dir, "taken");
        Files.writeString(taken.toPath(), "mine");
        File copy;
        try (JarFile jar = JarUtils.deployArchive(source, taken.getPath()))
        {
            copy = new File(jar.getName());
        }
        copy.delete();
        assertEquals("mine", Files.readString(taken.toPath()));
    }

    @Test
    void missingArchiveIsReported()
    {
        // The File overload of explodeArchive reports an archive that isn't there with the
        // localized not-found exception.
        assertThrows(LocalizedFileNotFoundException.class,
            () -> JarUtils.explodeArchive(new File(dir, "none.jar"), dir));
    }
}
