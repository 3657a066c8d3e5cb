package com.hp.mw.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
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
        Files.writeString(sheet.toPath(),
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:param name=\"sep\"/>"
            + "<xsl:template match=\"/\"><xsl:for-each select=\"//n\">"
            + "<xsl:value-of select=\".\"/><xsl:value-of select=\"$sep\"/></xsl:for-each></xsl:template>"
            + "</xsl:stylesheet>");
        StringWriter out = new StringWriter();
        XsltUtils.translate(sheet.toURI().toURL(), source.toURI().toURL(), Map.of("sep", ";"), out);
        assertEquals("a;b;", out.toString());
    }
}
