package com.hp.mw.common.xml;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DomUtils allows one to create a document or load a document from an input
 * stream or reader.  It also allows one to write a document or element to
 * a writer or a string.  In addition, static methods
 * are available for accessing dom trees.
 */
public abstract class DomUtils
{
	/**
	 * Cache for getEncodingFromSystem; null means the property has not been read yet.
	 */
	static String m_encode_value = null;

	//----------------------------------------------------------------------
	// Static variables
	//----------------------------------------------------------------------

	public static final boolean OPEN_NODE = true;
	/**
	 * Used as the openTag argument of node2XML.
	 */
	public static final boolean CLOSE_NODE = false;
	public static final String CLASS = DomUtils.class.getName();

	private static final Logger s_logger =
		LogChannelFactory.getChannel().getLogger(CLASS);
	/**
	 * Shared by every parse that passes a null handler; it has no URL of its own.
	 */
	private static final ErrorHandler s_defaultErrorHandler = new DefaultErrorHandler(null);

	//----------------------------------------------------------------------
	// ****** Create document methods ******
	//----------------------------------------------------------------------

	/**
	 * Create and return a Document without any children.
	 */
	public static Document newDocument()
		throws ParserConfigurationException
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Xerces-specific attribute; factories that do not support it throw
		// IllegalArgumentException.
		docFactory.setAttribute("http://apache.org/xml/features/allow-java-encodings",
								new Boolean(true));
		DocumentBuilder builder = docFactory.newDocumentBuilder();
		return builder.newDocument();
	}


    /**
     * Copies node into doc, which becomes the owner of the copy. The copy is returned unattached.
     * Elements are created by qualified name only, so the copy carries no namespace URI. Document,
     * document type, entity and notation nodes, and any unknown type, are rejected with
     * LocalizedIllegalArgumentException.
     */
    public static Node cloneNode(Document doc, Node node, boolean deep)
    {
        Node newNode = null;
        switch(node.getNodeType()) {

        case Node.ATTRIBUTE_NODE:
            {
                newNode = doc.createAttribute(node.getNodeName());
                newNode.setNodeValue(node.getNodeValue());
                break;
            }                

        case Node.CDATA_SECTION_NODE:
            {
                newNode = doc.createCDATASection(node.getNodeValue());
                break;
            }

        case Node.COMMENT_NODE:
            {

                newNode = doc.createComment(node.getNodeValue());
                break;
            }

        case Node.DOCUMENT_FRAGMENT_NODE:
            {
                newNode = doc.createDocumentFragment();
                break;
            }

        case Node.DOCUMENT_NODE:
            {
                throw new LocalizedIllegalArgumentException(CLASS, 1);
            }


        case Node.DOCUMENT_TYPE_NODE:
            {
                throw new LocalizedIllegalArgumentException(CLASS, 2);
            }

        case Node.ELEMENT_NODE:
            {
                newNode = doc.createElement(node.getNodeName());

                if (node.hasAttributes()) {
                    NamedNodeMap sourceNodeMap = node.getAttributes();
                    for (int i = 0;i < sourceNodeMap.getLength(); i++) {
                        // Attributes are always copied shallowly; their value is carried by the
                        // node value set in the attribute case.
                        Attr attr = (Attr)cloneNode(doc, sourceNodeMap.item(i), false);
                        ((Element)newNode).setAttributeNode(attr);
                    }
                }                    
                break;
            }

        case Node.ENTITY_NODE:
            {
                throw new LocalizedIllegalArgumentException(CLASS, 3);
            }

        case Node.ENTITY_REFERENCE_NODE:
            {
                newNode = doc.createEntityReference(node.getNodeName());
                break;
            }

        case Node.NOTATION_NODE:
            {
                throw new LocalizedIllegalArgumentException(CLASS, 4);
            }

        case Node.PROCESSING_INSTRUCTION_NODE:
            {
                ProcessingInstruction inst = (ProcessingInstruction)node;
                newNode = doc.createProcessingInstruction(inst.getTarget(), inst.getData());
                break;
            }

        case Node.TEXT_NODE:
            {
                newNode = doc.createTextNode(node.getNodeValue());
                break;
            }
        
        default:
            {
                throw new LocalizedIllegalArgumentException(CLASS, 5);
            }


        }

        // Children are copied only when deep is true, in document order.
        if (deep && node.hasChildNodes()) {

            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node childNode = childNodes.item(i);
                Node newChild = cloneNode(doc, childNode, true);
                newNode.appendChild(newChild);
            }
        }

        return newNode;
    }


    /**
	 * Create and return a Document with the specified root element.
	 */
	public static Document newDocument(String rootElementName)
		throws ParserConfigurationException
	{
		Document document = newDocument();
		Element rootElement = document.createElement(rootElementName);
		document.appendChild(rootElement);
		return document;
	}

	//----------------------------------------------------------------------
	// ****** Input document methods ******
	//----------------------------------------------------------------------

	/**
	 * Parse the specified character string as a document.
	 */
	public static Document parseCharString(String charString)
		throws ParserConfigurationException, IOException, SAXException
	{
		// Uses the default handler and resolver, with validation off.
		return parseDocument(new CharArrayReader(charString.toCharArray()));
	}

	/**
	 * Parse the XML stream from the specified reader.
	 */
	public static Document parseDocument(Reader reader)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parseDocument(new InputSource(reader));
	}

	public static String getEncodingFromSystem()
	{

		// The first call reads the property once and caches the answer in a static field, so later
		// changes to the property are ignored for the life of the process.
		if (m_encode_value != null)
			{
			return m_encode_value;
			}

		try
			{
			m_encode_value = System.getProperty("hp.persistence.encoding");
			// A missing or blank property, or one the security manager will not let us read, falls
			// back to "UTF-8".
			if ((m_encode_value == null) || (m_encode_value.equals("")))
				{
				m_encode_value = "UTF-8";
				}

			return m_encode_value;
			}
		catch (SecurityException exception)
			{
			m_encode_value = "UTF-8";

			return m_encode_value;
			}

	}

	public static Document parseString(String xmlString)
		throws ParserConfigurationException, IOException, SAXException
	{
	    // The reader is closed after a successful parse.
	    Reader reader = new StringReader(xmlString);
	    Document return_doc = parse(new InputSource(reader), null, null, false);
	    reader.close();
	    return return_doc;
	}

	public static Document parseString(String xmlString, ErrorHandler handler)
		throws ParserConfigurationException, IOException, SAXException
	{
	    return parse(new InputSource(new StringReader(xmlString)),
					 handler, null, false);
	}

	/**
	 * Parse the XML file.
	 */
	public static Document parseDocument(File file)
		throws ParserConfigurationException, IOException, SAXException
	{
	    InputStream in = new BufferedInputStream(new FileInputStream(file));
	    // The file's URL is the base for a DTD the document names beside it
	    InputSource source = new InputSource(in);
	    source.setSystemId(file.toURI().toString());
	    // The handler is given the file's URL so that log entries name the file.
	    try
	    {
	        return parse(source,
					new DefaultErrorHandler(file.toURL()),
					null, false);
	    }
	    finally
	    {
	        in.close();
	    }
	}

        /**
         * Same as above but adds a property to enable/disable validation
         */
        public static Document parseDocument(File file, boolean validate)
                throws ParserConfigurationException, IOException, SAXException
        {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            InputSource source = new InputSource(in);
            source.setSystemId(file.toURI().toString());
            try
            {
                return parse(source,
                                        new DefaultErrorHandler(file.toURL()),
                                        null, validate);
            }
            finally
            {
                in.close();
            }
        }

	/**
	 * Parse the XML document from the specified url.
	 */
	public static Document parseDocument(URL url)
		throws ParserConfigurationException, IOException, SAXException
	{
	    InputStream in = new BufferedInputStream(url.openStream());
	    try
	    {
	        return parse(new InputSource(in),
					new DefaultErrorHandler(url),
					null, false);
	    }
	    finally
	    {
	        in.close();
	    }
	}

	/**
	 * Parse the XML document from the specified input stream.
	 */
	public static Document parseDocument(InputStream in)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parse(new InputSource(in), null, null, false);
	}

	/**
	 * Parse the XML document from the specified input stream.
	 */
	public static Document parseDocument(InputStream in, ErrorHandler handler)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parse(new InputSource(in), handler, null, false);
	}

	/**
	 * Parse the XML document from the specified input source.
	 */
	public static Document parseDocument(InputSource inSource)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parse(inSource, null, null, false);
	}

	/**
	 * Parse the specified input source into a document.
	 */
	public static Document parse(InputSource inSource,
								 ErrorHandler handler,
								 EntityResolver resolver,
                                                                 boolean validate)
		throws ParserConfigurationException, IOException, SAXException
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Comments and whitespace are kept in the tree. The writer drops whitespace-only text
		// itself when it serializes.
		documentBuilderFactory.setIgnoringComments(false);
		documentBuilderFactory.setIgnoringElementContentWhitespace(false);
		// Namespace-aware, so getNodeName returns the qualified name, prefix included, which the
		// name lookups below compare against.
		documentBuilderFactory.setNamespaceAware(true);
		documentBuilderFactory.setAttribute("http://apache.org/xml/features/allow-java-encodings",
											Boolean.TRUE);
		// These Xerces attributes make setAttribute throw IllegalArgumentException on a factory
		// implementation that does not recognize them.
		documentBuilderFactory.setAttribute("http://apache.org/xml/features/validation/schema",
											Boolean.valueOf(validate));
		// Dynamic validation checks only documents that declare a grammar, and only when validate
		// is true.
		documentBuilderFactory.setAttribute("http://apache.org/xml/features/validation/dynamic",
											Boolean.valueOf(validate));
		// External general and parameter entities are not loaded, and XInclude is off, so a parse
		// reads only the given input plus the DTD the entity resolver supplies or lets through.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",
										  false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
										  false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setValidating(validate);

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// A null handler uses the shared handler, which logs with "?" in place of a source URL.
		if (handler != null)
			documentBuilder.setErrorHandler(handler);
		else
			documentBuilder.setErrorHandler(s_defaultErrorHandler);

		if (resolver != null)
		    documentBuilder.setEntityResolver(resolver);
		else
		    documentBuilder.setEntityResolver(DTDResolver.getInstance());

		return documentBuilder.parse(inSource);
	}

	//----------------------------------------------------------------------
	// ****** Output document methods ******
	//----------------------------------------------------------------------

	/**
	 * Write out the element, all of its attributes and all of it children.
	 */
	public static String writeElement(Element element)
		throws IOException
	{
		StringWriter writer = new StringWriter();
		// No XML declaration is written here, and the output begins with a line break because
		// every element starts on a new line.
		writeElementNode(element, writer, "UTF-8", "", "   ");
		return writer.toString();
	}

	/**
	 * Write out the document, all of its attributes and all of it children.
	 */
	public static String writeDocument(Document document)
		throws IOException
	{
		StringWriter writer = new StringWriter();
		writeDocument(document, writer);
		return writer.toString();
	}

        /**
         * Same as above, but this time, specify the output encoding
         * and indent size
         */
	public static String writeDocument(Document document,
                                           String encoding,
                                           int indentSize)
		throws IOException
	{
		StringWriter writer = new StringWriter();
		writeDocument(document, writer, encoding, indentSize);
		return writer.toString();
	}

	/**
	 * Write out the document, all of its attributes and all of it children.
	 */
	public static void writeDocument(Document document, Writer out)
		throws IOException
	{
		// Defaults are the "ISO-8859-1" declaration and a three-space indent.
		writeDocument(document, out, "ISO-8859-1");
	}

	/**
	 * Write out the document, all of its attributes and all of it children.
	 */
        public static void writeDocument(Document document,
                                         Writer out,
                                         String encoding)
                throws IOException
        {
                writeDocument(document, out, encoding, 3);
        }

	/**
	 * Write out the document, all of its attributes and all of it children.
	 */
        public static void writeDocument(Document document,
                                         Writer out,
                                         int indentSize)
                throws IOException
        {
                writeDocument(document, out, "ISO-8859-1",indentSize);
        }
  

	/**
	 * Write out the document, all of its attributes and all of it children.
	 * A non-positive indent size indents with tabs.
	 */
        public static void writeDocument(Document document,
                                         Writer out,
                                         String encoding,
                                         int indentSize)
                throws IOException
	{
		String indentStep = null;
		// Example: indentSize 3 gives "   " per level; 0 or a negative size gives one tab.
		if (indentSize > 0)
		{
			char[] indentChars = new char[indentSize];
			for (int i = 0; i < indentChars.length; i++)
				indentChars[i] = ' ';
			indentStep = new String(indentChars);
		}
		else
			indentStep = "\t";

                // A null or blank encoding falls back to "ISO-8859-1".
                if (encoding == null
                    || encoding.trim().length() == 0) {
                    encoding = "ISO-8859-1";
                }

		writeNode(document, out, encoding, "", indentStep);

		// Ends with the platform line separator and flushes; the writer is left open for the
		// caller.
		out.write("" + System.getProperty("line.separator", "\n"));
		out.flush();
	}

	/**
	 * Write out the specified node and all it children to the writer.
	 */
	protected static void writeNode(Node node,
									Writer writer,
									String encoding,
									String indentString,
									String indentStep)
		throws IOException
	{
		// Node types without a case (attributes, entity references, entities, notations) produce
		// no output at all.
		switch(node.getNodeType())
				{
				case Node.COMMENT_NODE:
					writeCommentNode((Comment)node,
									 writer,
									 encoding,
									 indentString,
									 indentStep);
					break;
				case Node.CDATA_SECTION_NODE:
					writeCDATASectionNode((CDATASection)node,
										  writer,
										  encoding,
										  indentString,
										  indentStep);
					break;
				case Node.DOCUMENT_NODE:
					writeDocumentNode((Document)node,
									  writer,
									  encoding,
									  indentString,
									  indentStep);
					break;
				case Node.DOCUMENT_FRAGMENT_NODE:
					writeDocumentFragmentNode((DocumentFragment)node,
											  writer,
											  encoding,
											  indentString,
											  indentStep);
					break;
				case Node.DOCUMENT_TYPE_NODE:
					writeDocumentTypeNode((DocumentType)node,
										  writer,
										  encoding,
										  indentString,
										  indentStep);
					break;
				case Node.ELEMENT_NODE:
					writeElementNode((Element)node,
									 writer,
									 encoding,
									 indentString,
									 indentStep);
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					writeProcessingInstructionNode((ProcessingInstruction)node,
												   writer,
												   encoding,
												   indentString,
												   indentStep);
					break;
				case Node.TEXT_NODE:
					writeTextNode((Text)node,
								  writer,
								  encoding,
								  indentString,
								  indentStep);
					break;
				}
	}
	/**
	 * Write the specified document node and all its children.
	 * The document type node is written first.
	 */
	protected static void writeDocumentNode(Document document,
											Writer out,
											String encoding,
											String indentString,
											String indentStep)
		throws IOException
	{
                // The declaration is written even when the document has no children. The encoding
                // only names a charset here; the characters themselves are encoded by whatever
                // Writer the caller supplies.
                out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");

                if (document.hasChildNodes())
        {
            Node child = null;
            NodeList childList = document.getChildNodes();

            // Two passes put the document type node first in the output, wherever it sits among
            // the children; only the first one found is written, and the second pass skips every
            // document type node. A comment placed before the doctype is therefore written after
            // it.
            for (int i=0; i < childList.getLength(); i++)
            {
                child = childList.item(i);
                if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE)
                {
                    writeNode(childList.item(i),
                              out,
                              encoding,
                              indentString,
                              indentStep);

                    break;
                }
            }

            NodeList childList2 = document.getChildNodes();

            for (int j=0; j < childList2.getLength(); j++)
            {
                child = childList2.item(j);
                if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE)
                {
                    writeNode(childList2.item(j),
                              out,
                              encoding,
                              indentString,
                              indentStep);
                }
            }
        }		
        else
        {
            return;
        }
	}

	/**
	 * Write the specified document fragment node (and all its children)
	 * to the Writer.
	 */
	protected static void writeDocumentFragmentNode(DocumentFragment fragment,
													Writer out,
													String encoding,
													String indentString,
													String indentStep)
		throws IOException
	{
                // A fragment is also written with its own XML declaration in front.
                out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");

                if (fragment.hasChildNodes())
        {
            NodeList childNodes = fragment.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                writeNode(childNodes.item(i), out, encoding, indentString, indentStep);
            };
        }
        else
        {
            return;
        }        
	}

	/**
	 * Write the specified document type node (name only).
	 */
	protected static void writeDocumentTypeNode(DocumentType doctype,
												Writer out,
												String encoding,
												String indentString,
												String indentStep)
		throws IOException
	{
		// Only the name is written; public and system identifiers and any internal subset are not
		// output.
		out.write("\n");
		out.write("<!DOCTYPE ");
		out.write(doctype.getName());
		out.write(">");
	}

	/**
	 * Write the specified comment node.
	 */
	protected static void writeCommentNode(Comment comment,
										   Writer out,
										   String encoding,
										   String indentString,
										   String indentStep)
		throws IOException
	{
		out.write("\n");
		out.write(indentString);
		out.write("<!--");
		out.write(comment.getData());
		out.write("-->");
	}

	/**
	 * Write the specified element and all its attributes and children to the writer.
	 */
	protected static void writeElementNode(Element element,
										   Writer out,
										   String encoding,
										   String indentString,
										   String indentStep)
		throws IOException
	{
		out.write("\n");
		out.write(indentString);
		out.write('<');
		out.write(element.getTagName());
		if (element.hasAttributes())
		{
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Attr attribute = (Attr)attributes.item(i);
				// Each attribute goes on its own line, one indent step deeper than the tag.
				out.write("\n");
				out.write(indentString);
				out.write(indentStep);
				out.write(attribute.getName());
				out.write("=\"");
				out.write(escapeXMLCharacters(attribute.getValue()));
				out.write("\"");
			}
		}

		// Children that are whitespace-only text are dropped. If nothing else remains, the element
		// is self-closed, so whitespace-only content does not survive a parse and write round
		// trip.
		if (hasNonIgnorableChildren(element))
		{
			out.write(">");
			Node child = null;
			NodeList childList = element.getChildNodes();
			for (int k = 0; k < childList.getLength(); k++)
			{
				child = childList.item(k);
				if (isIgnorableChild(child))
					continue;
				// Children are indented one step deeper. Text is written straight after '>' and
				// the closing tag starts on a new line. Example with a three-space step: <a x="1">
				// holding text "hi" is written as "\n<a\n   x=\"1\">hi\n</a>".
				writeNode(child, out, encoding, indentString + indentStep, indentStep);
			}
			out.write("\n");
			out.write(indentString);
			out.write("</");
			out.write(element.getTagName());
			out.write(">");
		}
		else
			out.write("/>");
	}

	/**
	 * Write the specified text node without its trailing white space.
	 */
	protected static void writeTextNode(Text text,
										Writer out,
										String encoding,
										String indentString,
										String indentStep)
		throws IOException
	{
		String data = text.getData();
		// Trailing whitespace is removed one character per pass while leading whitespace is kept.
		// Example: "ab \n" is written as "ab". All-whitespace text is written as "".
		for (; data.length() > 0; data = data.substring(0, data.length() - 1))
		{
			char lastChar = data.charAt(data.length() - 1);
			if (!Character.isWhitespace(lastChar))
				break;
		}
		out.write(escapeXMLCharacters(data));
	}

	/**
	 * Write the specified CDATA section node.
	 */
	protected static void writeCDATASectionNode(CDATASection cdataSection,
												Writer out,
												String encoding,
												String indentString,
												String indentStep)
		throws IOException
	{
		// No line break or indent goes before a CDATA section, so it stays inline with the text
		// around it.
		out.write("<![CDATA[");
		out.write(cdataSection.getData());
		out.write("]]>");
	}

	/**
	 * Write the specified processing instruction node.
	 */
	protected static void writeProcessingInstructionNode(ProcessingInstruction processingInstruction,
														 Writer out,
														 String encoding,
														 String indentString,
														 String indentStep)
		throws IOException
	{
		out.write("\n");
		out.write(indentString);
		out.write("<?");
		out.write(processingInstruction.getTarget());
		String data = processingInstruction.getData();
		// With null data only the target is written, e.g. "<?target?>".
		if (data != null)
		{
			out.write(' ');
			out.write(data);
		}
		out.write("?>");
	}

	//----------------------------------------------------------------------
	// ****** Helper methods ******
	//----------------------------------------------------------------------

	/**
	 * Returns true if the element has any children that will be
	 * printed out.  This method is needed to properly close an
	 * element.  For example, if it has a children but they are all
	 * white space then none printed.  Thus, the end of tag (i.e.,
	 * </tag>) will be omitted.
	 */
	protected static boolean hasNonIgnorableChildren(Element element)
	{
		boolean result = false;
		if (element.hasChildNodes())
		{
			NodeList childList = element.getChildNodes();
			// Stops at the first child that will be printed. Comments, processing instructions,
			// CDATA and elements all count as printable.
			for (int i = 0; i < childList.getLength() && !result; i++)
				result = !isIgnorableChild(childList.item(i));
		}
		return result;
	}

	/**
	 * Return true if the child is a text node and is all white space.
	 */
	protected static boolean isIgnorableChild(Node node)
	{
		boolean result = false;
	    // Only TEXT nodes can be ignored. A whitespace-only CDATA section is a different node type
	    // and is always written.
	    if (node.getNodeType() == Node.TEXT_NODE)
        {
			String data = ((Text)node).getData();
			result = (data.trim().length() == 0);
    	}		
		return result;
	}

	//======================================================================
	// Static methods for accessing data in document trees.
	//======================================================================

	/** Returns the value of the named attribute. If the named attribute is not specified
	 * or doesn't exist, then "" is returned.
	 * This method is meant to be used for Elements, but should work with other
	 * Node types.
	 */
	public static String getAttributeValue(Node node, String attributeName)
	{
		String Value = "";
		// Non-element nodes have a null attribute map and get "". A missing attribute and an empty
		// one both return "".
		NamedNodeMap atts = node.getAttributes();
		if (atts != null)
		{
			Node att = atts.getNamedItem(attributeName);

			if (att != null)
				Value = att.getNodeValue();
		}
		return Value;
	}

	/** Returns the value of the named attribute. If the named attribute is not specified
	 * or doesn't exist, then defaultValue is returned.
	 * This method is meant to be used for Elements, but should work with other
	 * Node types.
	 */
	public static String getAttributeValue(Node node, String attributeName, String defaultValue)
	{
		String Value = defaultValue;
		NamedNodeMap atts = node.getAttributes();
		if (atts != null)
		{
			Node att = atts.getNamedItem(attributeName);

			if (att != null)
				Value = att.getNodeValue();
		}
		return Value;
	}

    /**
     * Sets the named attribute, adding it if missing, and returns the
     * previous value ("" if there was none).
     */
    public static String setAttributeValue(Node node, String attributeName, String newValue)
    {
        String oldValue = "";
        // On a node with no attribute map nothing changes and "" is returned. The return value
        // cannot tell an absent attribute from an empty one.
        NamedNodeMap atts = node.getAttributes();
        if (atts != null) {
            Node att = atts.getNamedItem(attributeName);
			if (att == null) {
				addAttribute(node, attributeName, newValue);
			} else {
				oldValue = att.getNodeValue();
        		att.setNodeValue(newValue);
	        	atts.setNamedItem(att);
    	    }
        }
        return oldValue;
    }

	/** Adds an attribute
	 */
	public static void addAttribute(Node node, String name, String value)
	{
		// Expects an element owned by a document; the attribute is created in that owner document.
		Document document = node.getOwnerDocument();
		Attr a = document.createAttribute(name);
		a.setValue(value);
		node.getAttributes().setNamedItem(a);
	}

	/** Returns the attributes and values of a node.
	 * This method is meant to be used for Elements, but should work with other
	 * Node types.
	 */
	public static Hashtable getAttributes(Node node)
	{
		Hashtable Attributes = new Hashtable();
		NamedNodeMap atts = node.getAttributes();
		if (atts == null)
			return Attributes;

		Node att = null;
		int length = atts.getLength();

		for (int i=0; i < length; i++) {
			att = atts.item(i);
			if (att != null)
			{
				// Maps attribute name to value; later duplicates of a name would replace earlier
				// ones.
				Attributes.put(att.getNodeName(), att.getNodeValue());
			}
		}

		return Attributes;
	}

	/** Method returns first previous sibling element node. If does not
	 * find anything, returns null.
	 */
     public static Element getPreviousSiblingElement(Element elem) 
	{
		try 
		{
			Node dp = elem;
			do 
			{
				// Text, comment and other non-element siblings are skipped. A DOMException ends
				// the search with null.
				dp = dp.getPreviousSibling();
				if (dp != null && dp.getNodeType() == Node.ELEMENT_NODE)
					return (Element)dp;
			} while (dp != null);
		} 
		catch (DOMException e) {}
		return null;
	}

	/**
	 * Searches through a node's children elements and returns the first
	 * element with the given attribute.
	 */
	public static Element findChildElementByAttribute(Node parent, String att, String val)
	{
		if (parent==null) return null;
		NodeList nodes=parent.getChildNodes();
		int len=nodes.getLength();
		for (int i=0; i<len; i++) {
			Node n=nodes.item(i);
			if (n.getNodeType()==Node.ELEMENT_NODE) {
				// A missing attribute compares as "", so val = "" also matches child elements that
				// lack the attribute. A null val never matches.
				if (getAttributeValue(n, att).equals(val))
					return (Element)n;
			}
		}
		return null;
	}
	
	/**
	 * Method returns first next sibling element node. If does not
	 * find anything, returns null.
	 */
	public static Element getNextSiblingElement(Element elem)
	{
		try
		{
			Node dp = elem;
			do
			{
				// Same walk as getPreviousSiblingElement but forward; a DOMException also gives
				// null.
				dp = dp.getNextSibling();
				if (dp != null && dp.getNodeType() == Node.ELEMENT_NODE)
					return (Element)dp;
			}
			while (dp != null);
		}
		catch (DOMException e)
		{
			// Ignore so that null will be returned.
		}
		return null;
	}

	/**
	 * Returns the first Element child Node of the specified Node.
	 * If no Element Node is found, returns null.
	*/
	public static Node getFirstChildElementNode(Node parent)
	{
		NodeList nl;
		Node node;
		int i, numChildren;

		nl = parent.getChildNodes();
		if (nl == null)
			return null;
		numChildren = nl.getLength();
		for (i = 0; i < numChildren; i++ )
		{
			node = nl.item(i);
			// Only direct children are examined, never deeper descendants.
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
				return node;
		}
		return null;
	}

	/** 
	 * Returns a string that looks like the opening tag of the node you pass in
	 * with &gt;, &lt; signs, but does not recurse.  This method is
	 * useful for debugging the structure of a node.
	 *
	 * @param node the node to convert.
	 * @return the tag string, or <code>null</code> if node is null
	 */
    public static String node2XML(Node node) {
        return node2XML(true, node);
    }
    
	/** 
	 * Returns a string that looks like the node you pass in
	 * with &gt;, &lt; signs, but does not recurse.  This method is
	 * useful for debugging the structure of a node.
	 *
	 * You use <code>openTag</code> to decide if you want to print the 
	 * open tag or the close tag.
	 *
     * The output of this function would look like 
     * &lt;openTag key='value'&gt; if openTag is set to true, would
     * look like &lt;/closeTag&gt; if openTag is set to false.
     * An open tag of a node without children is closed with /&gt;.
     * A close tag of a node without children is the empty string.
     *
     * If the node has children, then the tag is printed 
     * but no child nodes are printed.
     * 
     * @param openTag true for the open tag with its attributes, false for the close tag
     * @param node the node to convert.
     * 
     * @return the tag string, or <code>null</code> if node is null
	 */

    public static String node2XML(boolean openTag, Node node) {

        if ( node == null )
            return null;

        // The close tag of a childless node is "", because its open tag was already self-closed
        // with "/>".
        if ( ( openTag == CLOSE_NODE ) && (!node.hasChildNodes() ) )
            return "";

        StringBuffer result = new StringBuffer(100);

        if ( openTag == CLOSE_NODE )
            result.append("</");
        else
            result.append("<");

        result.append(node.getNodeName());

        if ( openTag == OPEN_NODE ) {
            NamedNodeMap atts = node.getAttributes();
            
            if ( atts != null && atts.getLength() > 0 ) {
                result.append(" ");
                for ( int i=0; i < atts.getLength(); i++ ) {
                    Node att = atts.item(i);
                    String name = att.getNodeName();
                    String value = att.getNodeValue();
                    // Values go in single quotes exactly as stored. The trailing space after the
                    // last pair is removed below. Example: element a with x="1" and no children
                    // gives "<a x='1'/>"; with children it gives "<a x='1'>" and a close tag of
                    // "</a>".
                    result.append(name).append("='").append(value).append("' ");
                }

                result.setLength(result.length()-1);
            }
        }

        if ( openTag == OPEN_NODE && !node.hasChildNodes() ) {
            result.append("/>");
        }
        else
            result.append(">");

        return result.toString();
    }

	/** Return a string representation of the Node. This should only be
	 * used on the bottom layer of a Node tree where only text nodes exist as children.
	 * If this is used on a node in the middle of a tree, you will be ignoring
	 * the part of the tree that is below the Node in question since this method
	 * assumes only text nodes are the children.
	 * @param node - the Node whose text you want
	 * @return String representation of the Node passed in
	 */
	public static String getNodeText(Node node)
	{
		StringBuffer buf = new StringBuffer();

		if (node.hasChildNodes())
		{
			NodeList nl = node.getChildNodes();

			for (int i=0; i < nl.getLength(); i++)
			{
				// Recurses through every descendant and trims at each level. Example: <p> x
				// <b>y</b></p> gives "x" + "y" = "xy", with no separator between the pieces.
				buf.append(getNodeText(nl.item(i)));
			}
		}
		else // it's a leaf node
		{
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				// A CDATA section is also a Text, so the cast works for both leaf kinds.
				buf.append(((Text)node).getData());
			}
		}

		return buf.toString().trim();
	}


	/** Returns the data from all of the Text nodes that are children
	 * of this node.
	 * @param node - the Node whose text you want
	 * @return String representation of the Node passed in
	 */
	public static String getTextFromTextNodes(Node node)
	{
          StringBuffer buf = new StringBuffer("");

          // A null node prints a message to System.err and returns "".
          if (node == null){
	    System.err.println("DomUtils:getTextFromTextNodes argument is null");
            return buf.toString();
	  }

          if (node.hasChildNodes())
          {
                  NodeList nl = node.getChildNodes();
                  Node currentNode;
                  for (int i=0; i < nl.getLength(); i++)
                  {
                      currentNode = nl.item(i);
                      // Direct children only, concatenated without trimming; text inside child
                      // elements is not included.
                      if ((currentNode.getNodeType() == Node.TEXT_NODE) ||
                          (currentNode.getNodeType() == Node.CDATA_SECTION_NODE))
                          {
                          buf.append(((Text)currentNode).getData());
                      }
                  }
          }

          return buf.toString();
	}


	/**
	 * Returns the first element by the specified tag.  If no such element
	 * exists then null is returned
	 */
	public static Element getFirstElementByTagName(Node node, String tagName)
	{
		Element result = null;
		if (node == null)
			return result;

		NodeList list = null;
		// Only Element and Document nodes are searched; any other node gives null. The search
		// covers all descendants in document order but never the node itself.
		if (node instanceof Element)
		{
			Element element = (Element)node;
			list = element.getElementsByTagName(tagName);
		}
		else if (node instanceof Document)
		{
			Document document = (Document)node;
			list = document.getElementsByTagName(tagName);
		}

		if (list != null && list.getLength() > 0)
			result = (Element)list.item(0);

		return result;
	}

	public static Enumeration getChildrenWithTagName(Node node, String tagName)
	{
		Vector children = new Vector();

		if (node == null)
			return children.elements();

		int i = 0;
		NodeList list = node.getChildNodes();
		int childrenCount = list.getLength();

		for (i = 0; i < childrenCount; i++)
		{
			Node childNode = list.item(i);

			// Matches on node name for any node type, so "#text" selects text children. The
			// returned Enumeration walks a snapshot taken here.
			if (childNode != null && childNode.getNodeName().equals(tagName))
			{
				children.addElement(childNode);
			}
		}

		return children.elements();
	}

	/**
	 * Returns the first child element with the given tag name, or null
	 * if there is none.
	 */
	public static Element getFirstChildElementByTagName(Node node, String tagName)
	{
		Element result = null;
		if (node == null)
			return result;

		NodeList children = node.getChildNodes();
		if (children == null)
			return result;

		Node curr;
		int i, count;
		count = children.getLength();

		for (i = 0; i < count; i++)
		{
			curr = children.item(i);
			if (curr != null)
			{
				// Direct element children only, compared by qualified name.
				if (curr.getNodeType() == Node.ELEMENT_NODE &&
					tagName.equals(curr.getNodeName()))
				{
					return (Element)curr;
				}
			}
		}
	    return result;
	}


	/**
	 * Returns the top level parent of a node.  For example given any node in a document
	 * the document would be returned since this is the top level parent.
	 *
	 */
	public static Node getTopLevelAncestor(Node node)
	{
		Node parent = node;
		Node grandParent = node;
		// Walks up until there is no parent. An attached node gives its Document, a detached
		// subtree gives its own root, and an Attr, whose parent is always null, gives itself.
		while(grandParent != null)
		{
			parent = grandParent;
			grandParent = grandParent.getParentNode();
		}

		return parent;

	}


	/**
	 *  Take a nodelist and search for the named node.
	 *
	 *  @param nodeList The nodelist to search in
	 *  @param tagname The tagname on the node to look for
	 *
	 *  @return Node the node that matches the tagname
	 *
	 */
	public static Node getNamedNodeFromList(NodeList nodeList, String tagname)
	{
		Node node = null;

		if (nodeList == null || tagname == null)
			return node;

		int i = 0;
		int maxNodes = nodeList.getLength();

		while (i  < maxNodes)
		{

			node = nodeList.item(i);

			// Returns the first node in list order whose name matches exactly; null if none does.
			if (node != null && node.getNodeName().equals(tagname))
				return node;

			i++;
		}

		return null;
	}

	public static Node getNamedNodeFromList(NamedNodeMap nodeMap, String tagname)
	{
		Node node = null;

		if (nodeMap == null || tagname == null)
			return node;

		// Direct lookup by name; null if either argument is null or no item has that name.
		node = nodeMap.getNamedItem(tagname);
		return node;
	}




	/**
	 * Returns all children elements of a node.  Children of children are not
	 * returned
	 **/
	public static Vector getChildElements(Node parent)
	{
		Vector elements = new Vector();
		NodeList list = parent.getChildNodes();
		int numChildren = list.getLength();

		if (list == null || numChildren < 1)
			return elements;

		Node curr;
		int i;

		for (i = 0; i < numChildren; i++)
		{
			curr = list.item(i);
			// Only direct element children are kept, in document order.
			if (curr.getNodeType() == Node.ELEMENT_NODE)
				elements.addElement(curr);
		}

		return elements;
	}

	/**
	*
	* Transforms characters not allowed in the XML document to escaped XML entity references
	*
	**/
	public static String escapeXMLCharacters(String unEscapedString)
	{
	    if (unEscapedString == null)
	        return "";
	    String escapedString = unEscapedString;
	    // '&' must be escaped first; any later step would otherwise have its own '&' escaped
	    // again, so "<" would become "&amp;lt;" instead of "&lt;". A null input gives "".
	    escapedString = replace(escapedString, "&", "&amp;");
	    escapedString = replace(escapedString, "'", "&apos;");
	    escapedString = replace(escapedString, "<", "&lt;");
	    escapedString = replace(escapedString, ">", "&gt;");
	    escapedString = replace(escapedString, "\"", "&quot;");

	    return escapedString;
	}

	public static String replace(String target, String pattern, String replacement)
	{
	    String result = target;

	    if (pattern == null || replacement == null)
	        return result;

	    int len = replacement.length();
	    int start;

	    // Searching resumes at start + len, just past the inserted replacement, so text that the
	    // replacement itself contains is never matched again. Example: replace("a&b&c", "&",
	    // "&amp;") finds '&' at 1, gives "a&amp;b&c", resumes at 1 + 5 = 6 and finds the next '&'
	    // at 7, ending with "a&amp;b&amp;c". A null pattern or replacement returns the target
	    // unchanged.
	    for (start = target.indexOf(pattern);
	         start != -1;
	         start = result.indexOf(pattern, start + len) )
	        {
	                result = new String(result.substring(0, start) +
	                                    replacement +
	                                    result.substring(start + pattern.length()));
	        }

	    return result;

	}

	/**
	    *
	    * Transforms escaped XML entity references to characters not allowed in the XML document
	    *
	**/
	public static String unescapeXMLCharacters(String escapedString)
	{
	    if (escapedString == null)
	        return "";
	    String unescapedString = escapedString;
	    unescapedString = replace(unescapedString, "&apos;", "'");
	    unescapedString = replace(unescapedString, "&lt;", "<");
	    unescapedString = replace(unescapedString, "&gt;", ">");
	    unescapedString = replace(unescapedString, "&quot;", "\"");
	    // '&' last, so that an escaped entity reference is not unescaped twice
	    unescapedString = replace(unescapedString, "&amp;", "&");

	    return unescapedString;
	}

	/** Returns the value of the node identified by the tagName */
	public static String getTextFromTagName(Node node, String tagName)
	{
		String result = null;
		Node tagNode = getFirstElementByTagName(node, tagName);
		if (tagNode != null)
		{
			// Only the first child counts. Text split across several child nodes is returned in
			// part, and a first child that is an element yields that element's node value. The
			// result is null when there is no match or no children.
			Node textNode = tagNode.getFirstChild();
			if (textNode != null)
				result = textNode.getNodeValue();
		}
		return result;
	}


    /**
     * Logs each parser report under a message key with the source URL, line, column, message and
     * system id, or "?" when no URL was given. No method rethrows, so warnings and recoverable
     * errors, including validation errors, do not stop the parse.
     */
    private static class DefaultErrorHandler
		implements ErrorHandler
	{
	    private URL m_url;

	    public DefaultErrorHandler(URL url)
	    {
	        m_url = url;
	    }

		// ErrorHandler methods
		public void warning(SAXParseException exception)
            throws SAXException
        {
            // Warnings are logged at info level.
            s_logger.info("PARSE_WARNING",
                          m_url == null ? "?" : m_url.toExternalForm(),
                          Integer.toString(exception.getLineNumber()),
                          Integer.toString(exception.getColumnNumber()),
                          exception.getMessage(),
						  exception.getSystemId());
        }

		public void error(SAXParseException exception)
            throws SAXException
        {
            // Recoverable errors are logged at warn level and parsing goes on.
            s_logger.warn("PARSE_ERROR",
                          m_url == null ? "?" : m_url.toExternalForm(),
                          Integer.toString(exception.getLineNumber()),
                          Integer.toString(exception.getColumnNumber()),
                          exception.getMessage(),
						  exception.getSystemId());

        }

		public void fatalError(SAXParseException exception)
            throws SAXException
        {
            // Fatal errors are logged at error level; this handler does not rethrow them itself.
            s_logger.error("PARSE_FATAL",
                          m_url == null ? "?" : m_url.toExternalForm(),
                          Integer.toString(exception.getLineNumber()),
                          Integer.toString(exception.getColumnNumber()),
                          exception.getMessage(),
						  exception.getSystemId());
        }

    } // end DefaultErrorHandler


}
