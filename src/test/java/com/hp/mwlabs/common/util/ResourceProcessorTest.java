/*
 * Tests ResourceProcessor, a command-line tool. It turns .rbml Resources XML documents into a Java
 * class of message-number constants plus one .properties bundle per locale, and with -reverse
 * turns a properties file back into .rbml. run drives the tool in-process through its constructor
 * and execute and captures stderr, where the tool reports problems, so an empty result means
 * success. The tests then read the generated bundles through ResourceManager, compare -reverse
 * round trips as loaded Properties, and check in a child JVM how the -reverse output is encoded.
 */
package com.hp.mwlabs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.util.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ResourceProcessorTest
{
    /**
     * Has two properties, one with a French value, and two messages. FILE_LOCKED is numbered 7 and
     * FILE_MISSING has no number, so the processor gives FILE_MISSING the number 1, as the
     * generated constant shows.
     */
    private static final String RESOURCES = "<Resources id=\"demo\">"
        + "<Property id=\"TITLE\" name=\"app.title\">"
        + "<Locale><Value>Demo</Value></Locale><Locale language=\"fr\"><Value>Titre</Value></Locale></Property>"
        + "<Property id=\"RETRIES\" name=\"app.retries\"><Locale><Value>3</Value></Locale></Property>"
        + "<Message id=\"FILE_MISSING\">"
        + "<Locale><Text>File {0} not found</Text></Locale>"
        + "<Locale language=\"fr\"><Text>Fichier {0} introuvable</Text></Locale></Message>"
        + "<Message id=\"FILE_LOCKED\" number=\"7\"><Locale><Text>File {0} is locked</Text></Locale></Message>"
        + "</Resources>";

    @TempDir
    File dir;

    private File write(String path, String text) throws Exception
    {
        File file = new File(dir, path);
        // Creates the package directory first, for example dir/demo for "demo/Errors.rbml".
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs the program's own steps as its main does, and returns what it wrote to stderr. */
    private String run(String... args) throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, and the original stream is restored in finally even when execute
        // throws, so later tests print normally.
        System.setErr(new PrintStream(buffer, true));
        try
        {
            new ResourceProcessor(args).execute();
        }
        finally
        {
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    void writesBundlesThatResourceManagerReads() throws Exception
    {
        write("demo/Errors.rbml", RESOURCES);
        // -package demo limits processing to dir/demo, and the generated class and bundles are
        // written beside the source file.
        assertEquals("", run("-directory", dir.getPath(), "-package", "demo"));
        String java = Files.readString(new File(dir, "demo/ErrorsResources.java").toPath());
        assertTrue(java.contains("package demo;"), java);
        assertTrue(java.contains("public static final int FILE_MISSING = 1;"), java);
        assertTrue(new File(dir, "demo/Errors_fr.properties").isFile());

        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The null parent lets the loader see only dir and the bootstrap classes, and
        // ResourceManager is given it as the context loader; the old loader is restored in
        // finally.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null))
        {
            Thread.currentThread().setContextClassLoader(loader);
            assertEquals("Demo", ResourceManager.getString("demo.Errors", "app.title", null));
            assertEquals(3, ResourceManager.getInteger("demo.Errors", "app.retries", 0));
            // Messages are keyed by their number as a string: "7" is FILE_LOCKED, and a.txt fills
            // {0}.
            assertEquals("File a.txt is locked", ResourceManager.formatString("demo.Errors", "7", "a.txt"));
            // "1" is the number FILE_MISSING was given, and the French locale selects its fr text.
            assertEquals("Fichier a.txt introuvable", ResourceManager.formatString("demo.Errors",
                Locale.FRENCH, "1", null, new Object[] {"a.txt"}));
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /** Processes a Resources file of the given children and loads the root bundle it writes. */
    private Properties process(String children) throws Exception
    {
        // With no package, the root-locale bundle lands directly at dir/Errors.properties.
        write("Errors.rbml", "<Resources>" + children + "</Resources>");
        assertEquals("", run("-directory", dir.getPath()));
        return load(new File(dir, "Errors.properties"));
    }

    @Test
    void unnumberedMessageSkipsAnEarlierMessagesNumber() throws Exception
    {
        // FIRST claims 1 explicitly, so SECOND, which has no number, must take 2 rather than
        // collide.
        Properties properties = process("<Message id=\"FIRST\" number=\"1\"><Locale><Text>One</Text></Locale>"
            + "</Message><Message id=\"SECOND\"><Locale><Text>Two</Text></Locale></Message>");
        assertEquals("One", properties.getProperty("1"));
        assertEquals("Two", properties.getProperty("2"));
    }

    @Test
    void valuesOnSeveralLinesStayOneValue() throws Exception
    {
        // In the message text two backslashes become one: C:\\ followed by a newline comes out as
        // C:\ and a newline. The Value keeps its newline and leading spaces, and a size of 2 shows
        // that no continued line became a key of its own.
        Properties properties = process("<Property id=\"HELP\" name=\"help\"><Locale><Value>Usage:\n  run it"
            + "</Value></Locale></Property><Message id=\"BAD\" number=\"2\"><Locale><Text>Bad {0} in C:\\\\\nTry again"
            + "</Text></Locale></Message>");
        assertEquals("Usage:\n  run it", properties.getProperty("help"));
        assertEquals("Bad {0} in C:\\\nTry again", properties.getProperty("2"));
        assertEquals(2, properties.size());
    }

    @Test
    void reverseWritesResourcesThatProcessBack() throws Exception
    {
        // The file tests XML-sensitive characters (&, <) and properties escapes. \n loads as a
        // newline, and C:\\\\dir in Java source loads as C:\dir, so -reverse must keep all of
        // these.
        File properties = write("demo/Errors.properties",
            "id=demo\napp.title=Fish & Chips <3\n3=File {0} not found\n5=Could not parse: {0}\\n{1}\ndir=C:\\\\dir\n");
        Properties before = load(properties);
        // -reverse writes Errors.rbml next to the properties file.
        assertEquals("", run("-reverse", properties.getPath()));
        assertTrue(new File(dir, "demo/Errors.rbml").isFile());
        // The original is deleted so the comparison reads only what processing regenerated;
        // -recursive makes processing descend into demo.
        properties.delete();
        assertEquals("", run("-directory", dir.getPath(), "-recursive"));
        // Comparing loaded Properties checks keys and values only, so the layout of the
        // regenerated file does not matter.
        assertEquals(before, load(properties));
    }

    @Test
    @Timeout(60)
    void reverseWritesUtf8WhateverThePlatformCharset() throws Exception
    {
        File properties = new File(dir, "Other.properties");
        // The file is written in ISO-8859-1, the charset Properties.load reads by default.
        Files.writeString(properties.toPath(), "app.name=Caf\u00e9\n", StandardCharsets.ISO_8859_1);
        // A child JVM is needed because file.encoding is fixed at startup. Setting it to
        // ISO-8859-1 means that UTF-8 output can only come from the tool choosing UTF-8 itself,
        // and Files.readString reads UTF-8.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
            + File.separator + "java", "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
            ResourceProcessor.class.getName(), "-reverse", properties.getPath()).redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so the child cannot block on a full pipe.
        process.getInputStream().readAllBytes();
        process.waitFor();
        assertTrue(Files.readString(new File(dir, "Other.rbml").toPath()).contains("<Value>Caf\u00e9"));
    }

    private static Properties load(File file) throws Exception
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void reportsBadInput() throws Exception
    {
        // Each kind of bad input is reported on stderr rather than thrown: a missing directory, a
        // missing package, a wrong root element and XML that does not parse.
        assertTrue(run("-directory", new File(dir, "none").getPath()).contains("is not valid"));
        assertTrue(run("-directory", dir.getPath(), "-package", "no.such").contains("Package 'no.such' not found"));
        write("Other.rbml", "<Other/>");
        assertTrue(run("-directory", dir.getPath()).contains("not a valid 'Resources' document"));
        // This overwrites the earlier Other.rbml, so only the unparsable document is present for
        // the last check.
        write("Other.rbml", "<Resources>");
        assertTrue(run("-directory", dir.getPath()).contains("could not be parsed"));
    }

    @Test
    void helpGivesUsage()
    {
        // -help makes the constructor itself throw, with usage text that names the options.
        ApplicationException usage = assertThrows(ApplicationException.class,
            () -> new ResourceProcessor(new String[] {"-help"}));
        assertTrue(usage.getMessage().contains("-directory"), usage.getMessage());
    }
}
