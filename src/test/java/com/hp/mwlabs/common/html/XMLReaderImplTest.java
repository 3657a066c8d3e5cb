/*
 * Feeds markup strings to XMLReaderImpl through a SAX handler that records each event as compact
 * text, then compares that text for well-formed input and for broken comments, end tags and
 * processing instructions. Events are written as <name attr=value> for a start tag, </name> for an
 * end tag, [text], {comment} and (target|data). parse builds a new reader on every call, so a
 * feature turned on in one call never carries into the next.
 */
package com.hp.mwlabs.common.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

class XMLReaderImplTest
{
    /** Parses the markup with the given feature on (or none) and returns the SAX events as text. */
    private static String parse(String markup, String feature) throws Exception
    {
        StringBuilder events = new StringBuilder();
        // DefaultHandler2 is both a ContentHandler and a LexicalHandler, so one object can record
        // content and comment events in a single buffer.
        DefaultHandler2 handler = new DefaultHandler2()
        {
            public void startElement(String uri, String local, String name, Attributes atts)
            {
                events.append("<").append(name);
                for (int i = 0; i < atts.getLength(); i++)
                    events.append(" ").append(atts.getQName(i)).append("=").append(atts.getValue(i));
                events.append(">");
            }
            public void endElement(String uri, String local, String name)
            {
                events.append("</").append(name).append(">");
            }
            public void characters(char[] ch, int start, int length)
            {
                events.append("[").append(ch, start, length).append("]");
            }
            public void comment(char[] ch, int start, int length)
            {
                events.append("{").append(ch, start, length).append("}");
            }
            public void processingInstruction(String target, String data)
            {
                events.append("(").append(target).append("|").append(data).append(")");
            }
        };
        XMLReaderImpl reader = new XMLReaderImpl();
        reader.setContentHandler(handler);
        // Comments reach the handler only through the lexical handler property. Without it no {…}
        // events would appear.
        reader.setProperty(XMLReaderImpl.PROPERTY_LEXICAL_HANDLER, handler);
        if (feature != null)
            reader.setFeature(feature, true);
        reader.parse(new InputSource(new StringReader(markup)));
        return events.toString();
    }

    @Test
    void wellFormedMarkupGivesElementTextCommentAndPIEvents() throws Exception
    {
        // Quotes around attribute values are dropped, and the self-closing br gives a start and an
        // end event. The comment keeps its inner "--", and the processing instruction splits at
        // the first space into target and data.
        assertEquals("<body bgcolor=white><p class=x y id=z>[Hi ]<br></br>{ a -- b }(target|some data)</p></body>",
            parse("<body bgcolor=white><p class=\"x y\" id='z'>Hi <br/><!-- a -- b --><?target some data?></p></body>", null));
    }

    @Test
    void unclosedCommentFailsWhenValidatingIsFixedOrIgnored() throws Exception
    {
        SAXParseException e = assertThrows(SAXParseException.class,
            () -> parse("a\n<!-- open", XMLReaderImpl.FEATURE_VALIDATION));
        assertEquals(2, e.getLineNumber());
        // Fixing closes the comment at the end of input and keeps " open". Ignoring drops it. With
        // no feature the broken comment comes through as plain text.
        assertEquals("[a\n]{ open}", parse("a\n<!-- open", XMLReaderImpl.FEATURE_FIX_BAD_MARKUP));
        assertEquals("[a\n]", parse("a\n<!-- open", XMLReaderImpl.FEATURE_IGNORE_BAD_MARKUP));
        assertEquals("[a\n][<!-- open]", parse("a\n<!-- open", null));
    }

    @Test
    void strayEndTagFailsWhenValidatingIsFixedOrIgnored() throws Exception
    {
        assertThrows(SAXParseException.class, () -> parse("x</ b>y", XMLReaderImpl.FEATURE_VALIDATION));
        // Fixing turns "</ b>" into an end tag for b, ignoring removes it, and with no feature it
        // stays text.
        assertEquals("[x]</b>[y]", parse("x</ b>y", XMLReaderImpl.FEATURE_FIX_BAD_MARKUP));
        assertEquals("[x][y]", parse("x</ b>y", XMLReaderImpl.FEATURE_IGNORE_BAD_MARKUP));
        assertEquals("[x][</ b>][y]", parse("x</ b>y", null));
    }

    @Test
    void ignoredUnclosedPILeavesNoText() throws Exception
    {
        // An unclosed processing instruction is dropped completely when bad markup is ignored,
        // leaving only the text before it.
        assertEquals("[x]", parse("x<?target data", XMLReaderImpl.FEATURE_IGNORE_BAD_MARKUP));
    }
}
