package com.hp.mw.common.xml;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;

import java.util.ArrayList;

import javax.naming.ConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Builds XPath strings and evaluates them through XPathAPI. Each expression is logged at debug
 * level (message 100). A TransformerException is logged as a warning (message 900), and the method
 * then returns null.
 */
public class XPathUtils
{
    public static final String CLASS = XPathUtils.class.getName();

    private static LogChannel m_channel = LogChannelFactory.getChannel();

    /**
     * Creates a NodeIterator for the elements in the given context node that have the attribute
     * with the attribute value that matches the given attribute value. 
     * @param contextNode - context node for selecting nodes with the specified attribute value
     * @param elementName - name of element to select attribute values from
     * @param attributeName - attribute name of element
     * @param attributeValue - attribute value to select from given element and attribute
     * @return NodeIterator of nodes that match the given element, attribute and attribute value
     */
    public static NodeIterator getNodesWithAttributeValue(Node contextNode, String elementName, String attributeName, String attributeValue)
    {
        if (contextNode == null)
        {
            return null;
        }
        // build the XPATH string.
        StringBuffer xPathBuffer = new StringBuffer(".//");
        xPathBuffer.append(elementName);
        xPathBuffer.append("[@");
        xPathBuffer.append(attributeName);
        xPathBuffer.append("='");
        xPathBuffer.append(attributeValue);
        xPathBuffer.append("']");
        String xPath = xPathBuffer.toString();
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);

        // query the document for the given element with the given attribute value.
        NodeIterator nodeIterator = null;
        try
        {
            nodeIterator = XPathAPI.selectNodeIterator(contextNode, xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }
        return nodeIterator;
    }

    public static String[] getNodeAttributeValues(Document document, String elementName, String attrName)
    {
        if (document == null)
        {
            return null;
        }

        // build the XPATH string.
        StringBuffer xPathBuffer = new StringBuffer("//");
        xPathBuffer.append(elementName);
        xPathBuffer.append("[@");
        xPathBuffer.append(attrName);
        xPathBuffer.append("]");
        String xPath = xPathBuffer.toString();
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);

        // query the document for the given element with the given attribute value.
        NodeIterator nodeIterator = null;
        try
        {
            nodeIterator = XPathAPI.selectNodeIterator(document, xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }
        if (nodeIterator == null)
        {
            return null;
        }

        Node nextNode = null;
        ArrayList attrValueList = new ArrayList();
        while ((nextNode = nodeIterator.nextNode()) != null)
        {
            attrValueList.add(((Element)nextNode).getAttribute(attrName));
        }
        if (attrValueList.size() > 0)
        {
            return (String[])attrValueList.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Returns true if the given attribute value in in attribute name of the passed in element
     * contained in the given document.
     * @param document - the document to check for the existence of the attribute value.
     * @param elementName - element to check to check attribute value in.
     * @param attributeName - name of attribute to check attribute value for.
     * @param attributeValue - attribute value to see if it exists in the given attribute.
     * @return boolean indicator telling whether attribute value exists in the passed in document.  
     */
    public static boolean isAttributeValueInNodes(Document document, String elementName, String attributeName, String attributeValue)
    {
        // A null document or a failed query gives false. The iterator is detached only when a
        // match was found.
        NodeIterator nodeIterator = getNodesWithAttributeValue(document, elementName, attributeName, attributeValue);
        if ((nodeIterator != null) && (nodeIterator.nextNode() != null))
        {
            nodeIterator.detach();
            return true;
        }
        return false;
    }

    /**
     * Get a single Node of the specified elementName containing the given attribute value below the
     * passed in context node.
     * @param contextNode - Node to get node from containing the matching attribute and attribute value.
     * @param elementName - Name of the element.
     * @param attributeName - Name of the attribute to be searched.
     * @param attributeValue - Value of the attribute to be searched.
     * @return Node that contains the given element with the attribute matching the attribute value.
     */
    public static Node getNodeWithAttributeValue(Node contextNode, String elementName, String attributeName, String attributeValue)
    {
        if (contextNode == null)
        {
            return null;
        }
        // build the XPATH string.
        StringBuffer xPathBuffer = new StringBuffer(".//");
        xPathBuffer.append(elementName);
        xPathBuffer.append("[@");
        xPathBuffer.append(attributeName);
        xPathBuffer.append("='");
        xPathBuffer.append(attributeValue);
        xPathBuffer.append("']");
        String xPath = xPathBuffer.toString();
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);

        // query the document for the given element with the given attribute value.
        Node node = null;
        try
        {
            node = XPathAPI.selectSingleNode(contextNode, xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }

        return node;
    }
    
    public static Node getNodeWithAttributeValue(Node contextNode, String attributeName, String attributeValue)
    {
        // "*" matches an element of any name.
        return getNodeWithAttributeValue(contextNode, "*", attributeName, attributeValue);
    }
    
    public static NodeIterator getNodes(Document doc, String elementName)
    {
        if (doc == null)
        {
            return null;
        }
        // build the XPATH string.
        StringBuffer xPathBuffer = new StringBuffer("//");
        xPathBuffer.append(elementName);
        String xPath = xPathBuffer.toString();
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);

        // query the document for the given element.
        NodeIterator nodeIterator = null;
        try
        {
            nodeIterator = XPathAPI.selectNodeIterator(doc, xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }
        return nodeIterator;
    }
    
    /**
     * Looks only at the first matching element. Returns its first child's value if that child is a
     * text node, so an element that starts with a comment gives null.
     */
    public static String getTextNodeValue(Document doc, String elementName) throws ConfigurationException
    {
        String text = null;
        NodeIterator iterator = XPathUtils.getNodes(doc, elementName);
        if (iterator == null)
        {
            return null;
        }
        Node node = iterator.nextNode();
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            if (children.getLength() > 0)
            {
                Node child = children.item(0);
                if (child.getNodeType() == Node.TEXT_NODE)
                {
                    text = child.getNodeValue();
                }
            }
        }
        return text;
    }
    
    public static Node getNode(Document doc, String xPath)
    {
        if (doc == null)
        {
            return null;
        }

        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);
        Node node = null;
        try
        {
            // Evaluated from the document element, so a relative path such as "child" selects
            // children of the root element.
            node = XPathAPI.selectSingleNode(doc.getDocumentElement(), xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }
        return node;
    }     

    public static Node getNode(Node contextNode, String xPath)
    {
        if (contextNode == null)
        {
            return null;
        }

        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 100, xPath);
        Node node = null;
        try
        {
            // A relative path is resolved from contextNode, and an absolute one from the document
            // root.
            node = XPathAPI.selectSingleNode(contextNode, xPath);
        }
        catch (TransformerException te)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, te);
        }
        return node;
    }     
}
