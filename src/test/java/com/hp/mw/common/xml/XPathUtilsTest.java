/*
 * Checks the XPath helpers on a small document: attribute values across nodes, lookup by attribute
 * value, text and node lookup by path, and the null results for no match, for nodes outside the
 * context, and for a malformed expression.
 */
package com.hp.mw.common.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeIterator;

class XPathUtilsTest
{
    private static final String XML =
        "<conf><item name=\"a\">1</item><item name=\"b\">2</item><item>3</item><size>7</size></conf>";

    @Test
    void looksUpNodesTextAndAttributes() throws Exception
    {
        Document doc = DomUtils.parseString(XML);
        // The third item has no name attribute and adds nothing; size elements have no name at
        // all, so null comes back rather than an empty array.
        assertArrayEquals(new String[] {"a", "b"}, XPathUtils.getNodeAttributeValues(doc, "item", "name"));
        assertNull(XPathUtils.getNodeAttributeValues(doc, "size", "name"));
        Element b = (Element)XPathUtils.getNodeWithAttributeValue(doc, "name", "b");
        assertEquals("2", b.getTextContent());
        assertTrue(XPathUtils.isAttributeValueInNodes(doc, "item", "name", "a"));
        assertFalse(XPathUtils.isAttributeValueInNodes(doc, "item", "name", "z"));
        // The iterator yields the single match and then null.
        NodeIterator items = XPathUtils.getNodesWithAttributeValue(doc, "item", "name", "a");
        assertEquals("1", items.nextNode().getTextContent());
        assertNull(items.nextNode());
        assertEquals("7", XPathUtils.getTextNodeValue(doc, "conf/size"));
        // Positions count from one, so item[3] is the unnamed item with text 3; ".." from b steps
        // up to conf, whose size holds 7.
        assertEquals("3", XPathUtils.getNode(doc, "item[3]").getTextContent());
        assertEquals("7", XPathUtils.getNode(b, "../size").getTextContent());
        // The search runs only below the context node, so the sibling a isn't found from b.
        assertNull(XPathUtils.getNodeWithAttributeValue(b, "name", "a"));  // only below the context node
    }

    @Test
    void badExpressionGivesNull() throws Exception
    {
        // A malformed expression gives null instead of throwing.
        assertNull(XPathUtils.getNode(DomUtils.parseString(XML), "item[["));
    }
}
