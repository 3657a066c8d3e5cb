/*
 * Exercises FileUtils on a JUnit temporary directory: copying into directories that do not exist
 * yet, listing and filtering a tree, deleting it, and finding .xml entries inside a jar written by
 * TestJars.
 */
package com.hp.mwlabs.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.util.jar.TestJars;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
    @TempDir
    File dir;

    @Test
    void copiesListsAndDeletesTrees() throws Exception
    {
        File source = new File(dir, "a.xml");
        Files.writeString(source.toPath(), "<a/>");
        File tree = new File(dir, "tree");
        File target = new File(tree, "x/y/b.xml");
        // The target's x/y parents do not exist yet, so copyFile is expected to create them.
        FileUtils.copyFile(source, target);
        assertEquals("<a/>", Files.readString(target.toPath()));
        assertTrue(FileUtils.mkdirs(new File(tree, "z/w")));
        // Returns false here because the path already exists as a file.
        assertFalse(FileUtils.mkdirs(target));

        String[] all = FileUtils.listRecursive(tree);
        Arrays.sort(all);
        // Directories are listed alongside files, giving five entries. Removing the tree path and
        // its separator leaves paths relative to the tree.
        assertEquals(Arrays.asList("x", "x/y", "x/y/b.xml", "z", "z/w"),
            Arrays.stream(all).map(path -> path.substring(tree.getPath().length() + 1)).toList());
        // Only b.xml passes the suffix filter.
        assertEquals(1, FileUtils.listFilesRecursive(tree, (parent, name) -> name.endsWith(".xml")).length);
        assertEquals(1, FileUtils.getFilesOfType(tree, ".xml").size());

        assertTrue(FileUtils.deleteRecursive(tree));
        assertFalse(tree.exists());
    }

    @Test
    void findsFilesOfTypeInArchive() throws Exception
    {
        File archive = TestJars.write(new File(dir, "a.jar"), "conf/a.xml", "<a/>", "b.txt", "b");
        try (JarFile jar = new JarFile(archive))
        {
            ArrayList files = FileUtils.getFilesOfType(jar, ".xml");
            assertEquals(1, files.size());
            try (InputStream in = ((URL)files.get(0)).openStream())
            {
                assertEquals("<a/>", new String(in.readAllBytes()));
            }
        }
    }
}
