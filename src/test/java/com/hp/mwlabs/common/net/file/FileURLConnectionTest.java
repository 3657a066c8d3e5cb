/*
 * Tests the file: Handler of this package by passing it straight to the URL constructor, so the
 * JDK's own file handler is never used. One test writes through an output stream, reads back with
 * the last-modified time, and checks that equality ignores a host. The other reads files whose
 * URLs carry an escaped space or a literal '%'.
 */
package com.hp.mwlabs.common.net.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileURLConnectionTest
{
    @Test
    void writesAndReadsAFile(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "data.txt");
        // "file:" plus an absolute path gives a URL with no authority part.
        URL url = new URL(null, "file:" + file.getPath(), new Handler());
        try (OutputStream out = url.openConnection().getOutputStream())
        {
            out.write("written".getBytes());
        }
        URLConnection connection = url.openConnection();
        // The write above set the file's timestamp, and the connection must report the same value.
        assertEquals(file.lastModified(), connection.getLastModified());
        try (InputStream in = connection.getInputStream())
        {
            assertEquals("written", new String(in.readAllBytes()));
        }
        // A URL naming a host compares equal to the one without a host, so equality for these URLs
        // ignores the host.
        assertEquals(url, new URL(null, "file://somehost" + file.getPath(), new Handler()));
    }

    @Test
    void readsAFileWhoseUrlEscapesASpace(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "a b.txt");
        Files.writeString(file.toPath(), "spaced");
        // toURI escapes the space as %20, which the handler must decode to find "a b.txt".
        URL url = new URL(null, file.toURI().toString(), new Handler());
        try (InputStream in = url.openConnection().getInputStream())
        {
            assertEquals("spaced", new String(in.readAllBytes()));
        }
        // File.toURL leaves a '%' as it is; such a '%' names itself.
        File percent = new File(dir, "100%.txt");
        Files.writeString(percent.toPath(), "full");
        try (InputStream in = new URL(null, percent.toURL().toString(), new Handler()).openConnection().getInputStream())
        {
            assertEquals("full", new String(in.readAllBytes()));
        }
    }
}
