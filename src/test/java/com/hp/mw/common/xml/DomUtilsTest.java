/*
 * Exercises the DOM helpers: parsing from files and strings, writing a document back out, reading
 * text and attributes, DTD handling, cloning into another document, walking child and sibling
 * elements, and escaping text. Each test builds its documents from the inline markup or from files
 * in a temporary directory, so no test depends on another.
 */
package com.hp.mw.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

class DomUtilsTest
{
    /**
     * The comment between a and b checks that the element walkers skip nodes that aren't elements.
     */
    private static final String XML = "<root id=\"r\"><a x=\"1\">hi</a><!-- c --><b/></root>";

    @Test
    void parsesWritesAndParsesBack(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "doc.xml");
        // Markup characters in text and attribute values must be written escaped to parse back.
        Files.writeString(file.toPath(), XML.replace("\"r\"", "\"x&lt;y &amp; &quot;z&quot;\"")
            .replace("hi", "fish &amp; chips &lt;3"));
        // Parsing from the file, writing to a string and parsing again must yield the decoded text
        // and attribute values, so the writer escapes them again.
        Document fromFile = DomUtils.parseDocument(file);
        String written = DomUtils.writeDocument(fromFile);
        Document again = DomUtils.parseString(written);
        Element a = DomUtils.getFirstElementByTagName(again, "a");
        assertEquals("fish & chips <3", DomUtils.getNodeText(a));
        assertEquals("1", DomUtils.getAttributeValue(a, "x"));
        assertEquals("x<y & \"z\"", again.getDocumentElement().getAttribute("id"));
    }

    @Test
    void externalDtdIsNotFetched() throws Exception
    {
        // validate=false reports nothing, for a document with a DOCTYPE or without one.
        List<SAXParseException> reported = new ArrayList<>();
        // Collects every warning, error and fatal error so the test can require that none was
        // reported.
        ErrorHandler recorder = new ErrorHandler()
        {
            public void warning(SAXParseException e) { reported.add(e); }
            public void error(SAXParseException e) { reported.add(e); }
            public void fatalError(SAXParseException e) { reported.add(e); }
        };
        // The DOCTYPE points at an unreachable host, yet the default parse completes without any
        // report and the element text is read.
        Document doc = DomUtils.parseString("<!DOCTYPE a SYSTEM \"http://host.invalid/a.dtd\"><a>t</a>", recorder);
        assertEquals("t", DomUtils.getTextFromTagName(doc, "a"));
        DomUtils.parseString("<a/>", recorder);
        assertEquals(List.of(), reported);
    }

    @Test
    void readsTheDtdBesideTheDocument(@TempDir File dir) throws Exception
    {
        // The DTD gives element a a default attribute x="1"; parsing with the flag set reads a.dtd
        // from the document's directory and applies that default.
        Files.writeString(new File(dir, "a.dtd").toPath(), "<!ELEMENT a EMPTY><!ATTLIST a x CDATA \"1\">");
        File file = new File(dir, "doc.xml");
        Files.writeString(file.toPath(), "<!DOCTYPE a SYSTEM \"a.dtd\"><a/>");
        assertEquals("1", DomUtils.parseDocument(file, true).getDocumentElement().getAttribute("x"));
        // A DTD file that isn't there reads as empty, and the document still parses.
        Files.writeString(file.toPath(), "<!DOCTYPE a SYSTEM \"missing.dtd\"><a><b/></a>");
        // With missing.dtd the default parse still builds the tree, and the first child of a is b.
        assertEquals("b", DomUtils.parseDocument(file).getDocumentElement().getFirstChild().getNodeName());
    }

    @Test
    void clonesIntoAnotherDocument() throws Exception
    {
        Document source = DomUtils.parseString(XML);
        // The new document's root is named copy; the deep clone belongs to the target document, so
        // it can be appended there and read back.
        Document target = DomUtils.newDocument("copy");
        Node clone = DomUtils.cloneNode(target, source.getDocumentElement(), true);
        target.getDocumentElement().appendChild(clone);
        assertSame(target, clone.getOwnerDocument());
        assertEquals("hi", DomUtils.getTextFromTagName(target, "a"));
        assertEquals("1", DomUtils.getAttributeValue(DomUtils.getFirstElementByTagName(target, "a"), "x"));
        // A shallow clone copies the element without its children.
        Node shallow = DomUtils.cloneNode(target, source.getDocumentElement(), false);
        assertNull(shallow.getFirstChild());
        // Cloning a whole Document node is rejected with a localized illegal-argument exception.
        assertThrows(LocalizedIllegalArgumentException.class, () -> DomUtils.cloneNode(target, source, true));
    }

    @Test
    void walksChildElements() throws Exception
    {
        Document doc = DomUtils.parseString(XML);
        Element root = doc.getDocumentElement();
        // Only a and b are counted; the comment node isn't.
        Vector children = DomUtils.getChildElements(root);
        assertEquals(2, children.size());
        Element a = (Element)DomUtils.getFirstChildElementNode(root);
        Element b = DomUtils.getNextSiblingElement(a);
        assertEquals("b", b.getTagName());
        assertSame(a, DomUtils.getPreviousSiblingElement(b));
        assertNull(DomUtils.getNextSiblingElement(b));
        assertSame(a, DomUtils.findChildElementByAttribute(root, "x", "1"));
        assertSame(b, DomUtils.getFirstChildElementByTagName(root, "b"));
        // The top-level ancestor of an element is the Document itself, not the root element.
        assertSame(doc, DomUtils.getTopLevelAncestor(a));
    }

    @Test
    void escapesAndUnescapes()
    {
        String text = "a<b & 'c' \"d\">";
        String escaped = DomUtils.escapeXMLCharacters(text);
        // All five markup characters become named entities, including &apos; for the single quote,
        // and unescaping restores the original string.
        assertEquals("a&lt;b &amp; &apos;c&apos; &quot;d&quot;&gt;", escaped);
        assertEquals(text, DomUtils.unescapeXMLCharacters(escaped));
    }
}
