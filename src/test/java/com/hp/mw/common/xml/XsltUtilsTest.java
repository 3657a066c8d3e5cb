/*
 * Checks that translate applies a stylesheet with parameters to a source document, and that it
 * closes the source stream when the stylesheet can't be opened. The second test uses URLs with
 * their own stream handler that records each close, so the test can see which streams the code
 * opened and closed.
 */
package com.hp.mw.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XsltUtilsTest
{
    @Test
    void transformsWithParameters(@TempDir File dir) throws Exception
    {
        File source = new File(dir, "in.xml");
        Files.writeString(source.toPath(), "<names><n>a</n><n>b</n></names>");
        File sheet = new File(dir, "sheet.xsl");
        // The stylesheet outputs plain text: the text of each n element followed by the value of
        // the sep parameter.
        Files.writeString(sheet.toPath(),
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:param name=\"sep\"/>"
            + "<xsl:template match=\"/\"><xsl:for-each select=\"//n\">"
            + "<xsl:value-of select=\".\"/><xsl:value-of select=\"$sep\"/></xsl:for-each></xsl:template>"
            + "</xsl:stylesheet>");
        StringWriter out = new StringWriter();
        // Here the stylesheet URL comes first and the source second; sep=";" makes the output
        // a;b;.
        XsltUtils.translate(sheet.toURI().toURL(), source.toURI().toURL(), Map.of("sep", ";"), out);
        assertEquals("a;b;", out.toString());
    }

    @Test
    void closesTheSourceWhenTheSheetIsMissing(@TempDir File dir) throws Exception
    {
        File source = new File(dir, "in.xml");
        Files.writeString(source.toPath(), "<names/>");
        // URLs whose streams read the named file and record each close
        List<String> closed = new ArrayList<>();
        // connect does nothing, and each stream opens the file at the URL's path and records that
        // path on close; a missing file throws from the FileInputStream constructor, so it is
        // never recorded.
        URLStreamHandler recording = new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url)
            {
                return new URLConnection(url)
                {
                    public void connect() {}
                    public InputStream getInputStream() throws IOException
                    {
                        return new FilterInputStream(new FileInputStream(url.getPath()))
                        {
                            public void close() throws IOException { closed.add(url.getPath()); super.close(); }
                        };
                    }
                };
            }
        };
        // Passing the handler to the URL constructor means the recording scheme needs no
        // registration.
        URL sourceUrl = new URL(null, "recording:" + source.getPath(), recording);
        URL sheetUrl = new URL(null, "recording:" + new File(dir, "missing.xsl").getPath(), recording);
        // The stream overload is given the source first and the missing sheet second, and the
        // writer overload the missing sheet first; each call must open the source and close it
        // once, giving two records of the source path.
        assertThrows(FileNotFoundException.class,
            () -> XsltUtils.translate(sourceUrl, sheetUrl, null, new ByteArrayOutputStream()));
        assertThrows(FileNotFoundException.class,
            () -> XsltUtils.translate(sheetUrl, sourceUrl, null, new StringWriter()));
        assertEquals(List.of(source.getPath(), source.getPath()), closed);
    }
}
