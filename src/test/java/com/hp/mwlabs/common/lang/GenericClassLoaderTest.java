/*
 * Checks GenericClassLoader against class files and resources placed at runtime in directories and
 * jars under a JUnit temporary directory. Each loader's parent is the platform class loader, which
 * does not see the application class path, so the probe classes are found only through what was
 * added and are defined by the loader itself. entry and bytes copy a probe's own compiled class
 * file from the test class path, so the directory or jar holds the same class.
 */
package com.hp.mwlabs.common.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;
import com.hp.mw.common.util.jar.TestJars;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericClassLoaderTest
{
    public static class DirectoryProbe {}

    public static class ArchiveProbe {}

    private static String entry(Class type)
    {
        // A nested class name keeps its '$', giving for example
        // com/hp/mwlabs/common/lang/GenericClassLoaderTest$DirectoryProbe.class.
        return type.getName().replace('.', '/') + ".class";
    }

    private static byte[] bytes(Class type) throws Exception
    {
        // The leading "/" makes the resource name absolute, not relative to this class's package.
        try (InputStream in = type.getResourceAsStream("/" + entry(type)))
        {
            return in.readAllBytes();
        }
    }

    /**
     * A main section, a blank line, then a section named "p/" whose Implementation-Title "sub"
     * applies to package p. The trailing blank line ends that section.
     */
    private static final String MANIFEST = "Manifest-Version: 1.0\n\nName: p/\nImplementation-Title: sub\n\n";

    private static String read(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void loadsFromDirectoryAndLateArchive(@TempDir File dir) throws Exception
    {
        File classes = new File(dir, "classes");
        File classFile = new File(classes, entry(DirectoryProbe.class));
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), bytes(DirectoryProbe.class));
        Files.writeString(new File(classes, "d.txt").toPath(), "dir");
        File archive = TestJars.write(new File(dir, "late.jar"),
            entry(ArchiveProbe.class), bytes(ArchiveProbe.class), "j.txt", "jar");

        GenericClassLoader loader = new GenericClassLoader(ClassLoader.getPlatformClassLoader());
        loader.addDirectory(classes.getPath());
        Class fromDirectory = loader.loadClass(DirectoryProbe.class.getName());
        assertSame(loader, fromDirectory.getClassLoader());
        assertEquals("dir", read(loader.getResource("d.txt")));
        // The jar has not been added yet, so its class and resource are not found.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass(ArchiveProbe.class.getName()));
        assertNull(loader.getResource("j.txt"));

        // Adding the archive after loading has already started makes its class and resource
        // visible to later lookups.
        loader.addArchive(archive);
        assertSame(loader, loader.loadClass(ArchiveProbe.class.getName()).getClassLoader());
        assertEquals("jar", read(loader.getResource("j.txt")));
        // The class path has two entries: the directory and the archive.
        assertEquals(2, loader.getPhysicalClassPath().length);
        // A missing class is expected to throw the localized ClassNotFoundException subclass.
        assertThrows(LocalizedClassNotFoundException.class, () -> loader.loadClass("no.such.Type"));
    }

    @Test
    void resourceOpensInArchiveAddedByNonFileUrl(@TempDir File dir) throws Exception
    {
        File inner = TestJars.write(new File(dir, "inner.jar"), "r.txt", "remote");
        File outer = TestJars.write(new File(dir, "outer.jar"), "inner.jar", Files.readAllBytes(inner.toPath()));
        GenericClassLoader loader = new GenericClassLoader(ClassLoader.getPlatformClassLoader());
        // A jar: URL to a jar nested inside another jar, so the archive is added without a file:
        // location.
        loader.addArchive(new URL("jar:" + outer.toURI() + "!/inner.jar"));
        assertEquals("remote", read(loader.getResource("r.txt")));
    }

    @Test
    void urlItemReadsTheManifestInItsOwnDirectory(@TempDir File dir) throws Exception
    {
        File archive = TestJars.write(new File(dir, "site.jar"), "sub/META-INF/MANIFEST.MF", MANIFEST);
        GenericClassLoader loader = new GenericClassLoader(ClassLoader.getPlatformClassLoader());
        // The URL ends in sub/, so the manifest read is sub/META-INF/MANIFEST.MF, whose "p/"
        // section gives package p the title "sub".
        loader.addURL(new URL("jar:" + archive.toURI() + "!/sub/"));
        assertEquals("sub", loader.getDefinedPackage("p").getImplementationTitle());
    }

    @Test
    void sameDirectoryWithPackageSectionsAddedTwice(@TempDir File dir) throws Exception
    {
        File manifest = new File(dir, "META-INF/MANIFEST.MF");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), MANIFEST);
        GenericClassLoader loader = new GenericClassLoader(ClassLoader.getPlatformClassLoader());
        loader.addDirectory(dir.getPath());
        // Adding the same directory a second time, with its package section already applied, is
        // expected neither to fail nor to add a second class-path entry.
        loader.addDirectory(dir.getPath());
        assertEquals(1, loader.getPhysicalClassPath().length);
    }
}
