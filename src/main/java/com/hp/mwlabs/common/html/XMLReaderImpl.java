/*
 * Parses markup text from a character source into SAX events, tolerating malformed markup
 * according to two extra boolean features. parse turns the InputSource into a Reader and wraps it
 * in a LocatorImpl. parseImpl then loops over the locator, handing each construct to a handler
 * chosen by its leading characters. Each handler reads up to the construct's terminator, reports
 * it, then consumes the rest of the buffered token so the loop resumes after it. For malformed
 * constructs, validation throws first; otherwise the fix and ignore features decide whether a
 * repaired event, nothing, or the raw text as characters is reported.
 */
package com.hp.mwlabs.common.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XMLReaderImpl implements XMLReader
{
    // Feature/property names from the XML standards
    public static final String FEATURE_EXTERNAL_GENERAL_ENTITIES =
        "http://xml.org/sax/features/external-general-entities";
    public static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES =
        "http://xml.org/sax/features/external-parameter-entities";
    public static final String FEATURE_IS_STANDALONE =
        "http://xml.org/sax/features/is-standalone";
    public static final String FEATURE_LEXICAL_HANDLER_PARAMETER_ENTITIES =
        "http://xml.org/sax/features/lexical-handler/parameter-entities";
    public static final String FEATURE_NAMESPACES =
        "http://xml.org/sax/features/namespaces";
    public static final String FEATURE_NAMESPACE_PREFIXES =
        "http://xml.org/sax/features/namespace-prefixes";
    public static final String FEATURE_RESOLVE_DTD_URIS =
        "http://xml.org/sax/features/resolve-dtd-uris";
    public static final String FEATURE_STRING_INTERNING =
        "http://xml.org/sax/features/string-interning";
    public static final String FEATURE_USE_ATTRIBUTES2 =
        "http://xml.org/sax/features/use-attributes2";
    public static final String FEATURE_USE_LOCATOR2 =
        "http://xml.org/sax/features/use-locator2";
    public static final String FEATURE_USE_ENTITY_RESOLVER2 =
        "http://xml.org/sax/features/use-entity-resolver2";
    public static final String FEATURE_VALIDATION =
        "http://xml.org/sax/features/validation";

    // feature/property names for markup fixes in this implementation
    public static final String FEATURE_FIX_BAD_MARKUP =
        "http://www.hp.com/sax/features/fix-bad-markup";
    public static final String FEATURE_IGNORE_BAD_MARKUP =
        "http://www.hp.com/sax/features/ignore-bad-markup";

    public static final String PROPERTY_DECLARATION_HANDLER =
        "http://xml.org/sax/properties/declaration-handler";
    public static final String PROPERTY_DOM_NODE =
        "http://xml.org/sax/properties/dom-node";
    public static final String PROPERTY_LEXICAL_HANDLER =
        "http://xml.org/sax/properties/lexical-handler";
    public static final String PROPERTY_XML_STRING =
        "http://xml.org/sax/properties/xml-string";

    // Maps of the recognized feature and property names,
    // the values are the value classes if supported, otherwise null
    private static HashMap s_features = new HashMap();
    /**
     * Same scheme for properties, but the non-null value is the handler interface a property value
     * must implement, which setProperty checks with isAssignableFrom.
     */
    private static HashMap s_properties = new HashMap();
    static
    {
        s_features.put(FEATURE_EXTERNAL_GENERAL_ENTITIES, null);
        s_features.put(FEATURE_EXTERNAL_PARAMETER_ENTITIES, null);
        s_features.put(FEATURE_IS_STANDALONE, Boolean.class);
        s_features.put(FEATURE_LEXICAL_HANDLER_PARAMETER_ENTITIES, null);
        s_features.put(FEATURE_NAMESPACES, null);
        s_features.put(FEATURE_NAMESPACE_PREFIXES, null);
        s_features.put(FEATURE_RESOLVE_DTD_URIS, null);
        s_features.put(FEATURE_STRING_INTERNING, null);
        s_features.put(FEATURE_USE_ATTRIBUTES2, null);
        s_features.put(FEATURE_USE_LOCATOR2, null);
        s_features.put(FEATURE_USE_ENTITY_RESOLVER2, null);
        s_features.put(FEATURE_VALIDATION, Boolean.class);
        s_features.put(FEATURE_FIX_BAD_MARKUP, Boolean.class);
        s_features.put(FEATURE_IGNORE_BAD_MARKUP, Boolean.class);

        s_properties.put(PROPERTY_DECLARATION_HANDLER, DeclHandler.class);
        s_properties.put(PROPERTY_DOM_NODE, null);
        s_properties.put(PROPERTY_LEXICAL_HANDLER, LexicalHandler.class);
        s_properties.put(PROPERTY_XML_STRING, null);
    }

    // Call-back handlers
    private ContentHandler m_contentHandler;
    private DTDHandler m_dtdHandler;
    private EntityResolver m_entityResolver;
    private ErrorHandler m_errorHandler;

    // Maps of the features/properties that are currently set
    private HashMap m_features = new HashMap();
    /**
     * Holds only supported properties that were set to non-null values; setting null removes the
     * entry, so getProperty then returns null.
     */
    private HashMap m_properties;

    // Standard constructor
    public XMLReaderImpl()
    {
        // Default values for non-null property values
        m_features.put(FEATURE_VALIDATION, Boolean.FALSE);

        // Create empty properties map
        m_properties = new HashMap();
    }

    public ContentHandler getContentHandler()
    {
        return m_contentHandler;
    }

    public DTDHandler getDTDHandler()
    {
        return m_dtdHandler;
    }

    public EntityResolver getEntityResolver()
    {
        return m_entityResolver;
    }

    public ErrorHandler getErrorHandler()
    {
        return m_errorHandler;
    }

    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Three outcomes: an unknown name throws SAXNotRecognizedException, a recognized name with
        // a null type such as the namespaces feature throws SAXNotSupportedException, and a
        // supported name returns its stored value or false when never set.
        if (s_features.containsKey(name))
        {
            Class type = (Class)s_features.get(name);
            if (type != null)
            {
				Boolean b = (Boolean)m_features.get(name);
				return (b != null ? b.booleanValue() : false);
            }
            else
            {
                throw new SAXNotSupportedException(name);
            }
        }
        else
        {
            throw new SAXNotRecognizedException(name);
        }
    }

    /**
     * Unlike getFeature, this skips the recognition checks and simply reports false for any name
     * with no stored Boolean, which is how the parse methods test their modes.
     */
    protected boolean isFeatureOn(String name)
    {
		Boolean b = (Boolean)m_features.get(name);
		return (b != null ? b.booleanValue() : false);
    }

    protected boolean isValidating()
    {
        return isFeatureOn(FEATURE_VALIDATION);
    }

    protected boolean shouldFixBadMarkup()
    {
        return isFeatureOn(FEATURE_FIX_BAD_MARKUP);
    }

    protected boolean shouldIgnoreBadMarkup()
    {
        return isFeatureOn(FEATURE_IGNORE_BAD_MARKUP);
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Follows the same three-way check as getFeature; a supported but unset property, such as
        // the lexical handler before any setProperty, returns null rather than throwing.
        if (s_properties.containsKey(name))
        {
            Class type = (Class)s_properties.get(name);
            if (type != null)
            {
                return m_properties.get(name);
            }
            else
            {
                throw new SAXNotSupportedException(name);
            }
        }
        else
        {
            throw new SAXNotRecognizedException(name);
        }
    }

    public void parse(InputSource input) throws IOException, SAXException
    {
        // Getting the document to parse
        Reader characterInput = input.getCharacterStream();
        InputStream byteInput = input.getByteStream();
        String systemId = input.getSystemId();
        String publicId = input.getPublicId();
        // A stream opened here from the system id is closed here after the parse
        Reader opened = null;
        // The character stream wins when present; a byte stream is decoded with the platform
        // default charset; only when both are absent is the system id opened as a URL.
        if (characterInput == null)
        {
            if (byteInput != null)
            {
                characterInput = new InputStreamReader(byteInput);
            }
            else
            {
                if (systemId != null)
                {
                    // We're going to force the issue
                    URL url;
                    try
                    {
                        url = new URL(systemId);
                    }
                    catch (MalformedURLException ex)
                    {
                        // A malformed system id is wrapped in a SAXException, so callers see a SAX
                        // failure rather than an IOException.
                        throw new SAXException(ex);
                    }
                    characterInput = opened = new InputStreamReader(url.openStream());
                }
                else
                {
                    // Incomplete input source
                    throw new SAXException(new NullPointerException("stream"));
                }
            }
        }
        // Wrap up everything
        LocatorImpl locator = new LocatorImpl(characterInput, systemId, publicId);
        // Parse the document
        try
        {
            parseImpl(locator);
        }
        finally
        {
            // Only the reader opened from the URL is closed; a caller-supplied character or byte
            // stream, including the reader wrapped around it, stays open for the caller.
            if (opened != null)
                opened.close();
        }
    }

    public void parse(String systemId) throws IOException, SAXException
    {
        // The string is treated purely as a system id, so it must be a well-formed URL for the
        // parse to open anything.
        InputSource inputSource = new InputSource(systemId);
        parse(inputSource);
    }

    protected void parseImpl(LocatorImpl locator)
        throws IOException, SAXException
    {
        // Parse the document
        setDocumentLocator(locator);
        // The locator is passed to the content handler before startDocument, so it is available
        // for every later event, including errors raised as SAXParseException with the same
        // locator.
        startDocument();
        while (!locator.isDone())
        {
            if (locator.isNextCharacter('<'))
            {
                // The tests run from longest prefix to shortest: "<!--" must come before "<!", or
                // every comment would be handled as a declaration; anything else starting with '<'
                // is taken as a start tag.
                if (locator.areNextCharacters("<!--"))
                {
                    parseComment(locator);
                }
                else if (locator.areNextCharacters("<!"))
                {
                    parseDeclaration(locator);
                }
                else if (locator.areNextCharacters("<?"))
                {
                    parsePI(locator);
                }
                else if (locator.areNextCharacters("</"))
                {
                    parseEndElement(locator);
                }
                else
                {
                    parseStartElement(locator);
                }
            }
            else
            {
                parseCharacters(locator);
            }
        }
        endDocument();
    }

    protected void parseComment(LocatorImpl locator)
        throws IOException, SAXException
    {
        // The returned count is what the arithmetic below works from: count - 7 strips the four
        // characters of "<!--" and the three of "-->", so for "<!-- hi -->" with a count of 11 the
        // comment text is the four characters " hi ".
        int count = locator.read("-->", 7, false);
        // Skip over the opening delimiter
        locator.consume(4);
        if (locator.endsWith("-->"))
        {
            comment(locator.nextToken(count - 7));
        }
        else
        {
            if (isValidating())
            {
                throw new SAXParseException("Undelimited comment encountered", locator);
            }
            else
            {
                if (shouldFixBadMarkup())
                {
                    // With no closing delimiter only the four opening characters are subtracted,
                    // so the fixed comment runs to the end of what was read.
                    comment(locator.nextToken(count - 4));
                }
                else if (!shouldIgnoreBadMarkup())
                {
                    // The consumed opening delimiter is put back in front so the passed-through
                    // text matches the source.
                    characters("<!--" + locator.nextToken(count - 4));
                }
            }
        }
        // Discards whatever is left of the token so the main loop restarts after this construct;
        // every parse method ends this way.
        locator.consume(locator.getRemaining());
    }

    protected void parseDeclaration(LocatorImpl locator)
        throws IOException, SAXException
    {
        // Declarations are never reported as events: a well-delimited one is consumed silently,
        // and a malformed one is dropped under either markup feature.
        locator.read(">");
        locator.consume(2);
        if (!locator.endsWith(">"))
        {
            if (isValidating())
            {
                throw new SAXParseException("Undelimited declaration encountered", locator);
            }
            else if (!shouldFixBadMarkup() && !shouldIgnoreBadMarkup())
            {
                // Only in the lenient default mode, with neither feature on, does a malformed
                // declaration reach the content handler, as its raw text prefixed with "<!".
                characters("<!" + locator.nextToken(locator.getRemaining()));
            }
        }
        locator.consume(locator.getRemaining());
    }

    protected void parsePI(LocatorImpl locator)
        throws IOException, SAXException
    {
        // After the two characters of "<?" are consumed, the first token is the target and the
        // rest is the data; the trailing two characters of "?>" are excluded from the data, and
        // data is empty when nothing but the delimiter remains.
        int count = locator.read("?>", 4);
        // Skip over any prefixes
        locator.consume(2);
        if (locator.endsWith("?>"))
        {
            String target = locator.nextToken();
            String data = (locator.getRemaining() > 2
                ? locator.nextToken(locator.getRemaining() - 2) : "");
            processingInstruction(target, data);
        }
        else
        {
            if (isValidating())
            {
                throw new SAXParseException("Undelimited processing instruction encountered", locator);
            }
            else if (shouldFixBadMarkup())
            {
                // With no "?>", all text after "<?" becomes the target and the data is empty.
                processingInstruction(locator.nextToken(count - 2), "");
            }
            else if (!shouldIgnoreBadMarkup())
            {
                characters("<?" + locator.nextToken(count - 2));
            }
        }
        locator.consume(locator.getRemaining());
    }

    protected void parseEndElement(LocatorImpl locator)
        throws IOException, SAXException
    {
        // The two characters of "</" are skipped; the element name is then read up to '>' and
        // reported with empty namespace and local names, since no namespace processing takes
        // place.
        locator.read(">");
        // No name spaces at the moment
        locator.consume(2);
        if (locator.endsWith(">"))
        {
            // Whitespace directly after "</" counts as bad markup; fixing it still reports an end
            // element named by the text up to '>'.
            if (!locator.isWhitespace(0))
            {
                String element = locator.nextToken(">");
                endElement("", "", element);
            }
            else
            {
                if (isValidating())
                {
                    throw new SAXParseException("Unexpected whitespace in end element encountered", locator);
                }
                else if (shouldFixBadMarkup())
                {
                    endElement("", "", locator.nextToken(">"));
                }
                else if (!shouldIgnoreBadMarkup())
                {
                    characters("</" + locator.nextToken(locator.getRemaining()));
                }
            }
        }
        else
        {
            if (isValidating())
            {
                throw new SAXParseException("Undelimited end element encountered", locator);
            }
            else if (shouldFixBadMarkup())
            {
                // Without a closing '>', the fix takes the next token as the name, with no
                // delimiter set given.
                endElement("", "", locator.nextToken());
            }
            else if (!shouldIgnoreBadMarkup())
            {
                // Both malformed end-tag cases fall back to passing the raw text through as
                // characters, prefixed with "</".
                characters("</" + locator.nextToken(locator.getRemaining()));
            }
        }
        locator.consume(locator.getRemaining());
    }

    protected void parseStartElement(LocatorImpl locator)
        throws IOException, SAXException
    {
        // Only the single '<' is skipped. The name ends at '/', '>' or '=', and the attributes are
        // read from the text that follows.
        locator.read(">");
        // No name spaces at the moment
        locator.consume(1);
        if (locator.endsWith(">"))
        {
            if (!locator.isWhitespace(0))
            {
                String element = locator.nextToken("/>=");
                startElement("", "", element, parseAttributes(locator));
                // A token ending in "/>" is an empty element, so endElement follows at once with
                // the same name; for "<br/>" the handler sees startElement then endElement for
                // "br".
                if (locator.endsWith("/>"))
                {
                    endElement("", "", element);
                }
            }
            else
            {
                // Unlike the other constructs, a malformed start tag is never passed through as
                // text: without fix-bad-markup it is simply dropped, whether or not
                // ignore-bad-markup is set.
                if (isValidating())
                {
                    throw new SAXParseException("Unexpected whitespace in start element encountered", locator);
                }
                else if (shouldFixBadMarkup())
                {
                    String element = locator.nextToken("/>=");
                    startElement("", "", element, parseAttributes(locator));
                    if (locator.endsWith("/>"))
                    {
                        endElement("", "", element);
                    }
                }
            }
        }
        else
        {
            if (isValidating())
            {
                throw new SAXParseException("Undelimited start element encountered", locator);
            }
            else if (shouldFixBadMarkup())
            {
                String element = locator.nextToken("/>=");
                startElement("", "", element, parseAttributes(locator));
                if (locator.endsWith("/>"))
                {
                    endElement("", "", element);
                }
            }
        }
        locator.consume(locator.getRemaining());
    }

    /**
     * Reads name, optional '=' value pairs until nextToken returns an empty name, so a tag with no
     * attributes yields an empty AttributesImpl. All entries get empty namespace, local-name and
     * type strings.
     */
    protected AttributesImpl parseAttributes(LocatorImpl locator)
        throws SAXException
    {
        // Process the attributes
        AttributesImpl attributes = new AttributesImpl();
        String name;
        do
        {
            // Read the attribute text
            name = locator.nextToken("/>=");
            if (name.length() > 0)
            {
                // At least an attribute name
                if ((attributes.getIndex(name) != -1) && isValidating())
                {
                	throw new SAXParseException("Duplicate attribute in start element encountered", locator);
                }
                else
                {
                    String value;
                    if (locator.isChar(0, '='))
                    {
                        locator.consume(1);
                        // The value runs to the next '>'; the extra true argument changes how that
                        // token is read, and quotes are dealt with afterwards rather than by the
                        // tokenizer.
                        value = locator.nextToken(">", true);
                        // Deal with any quoted attributes
                        if (value.startsWith("\'") || value.startsWith("\""))
                        {
                            // Surrounding quotes are stripped only when the first character is
                            // repeated at the end: "\"abc\"" becomes abc, while a lone quote of
                            // length 1 is not treated as delimited.
                            if (value.length() > 1 && value.endsWith(value.substring(0, 1)))
                            {
                                value = value.substring(1, value.length() - 1);
                            }
                            else if (isValidating())
                            {
                                throw new SAXParseException("Undelimited quoted value in attribute encountered", locator);
                            }
                            else if (shouldFixBadMarkup())
                            {
                                // A value with an opening quote but no matching close loses just
                                // the opening quote, so 'abc becomes abc; with neither validation
                                // nor fix, the quote is kept.
                                value = value.substring(1);
                            }
                        }
                    }
                    else
                    {
                        // Assume it's a NOTATION attribute
                        value = name.toLowerCase();
                    }
                    attributes.addAttribute("", "", name, "", value);
                }
            }
        } while (name.length() > 0);
        return attributes;
    }

    protected void parseCharacters(LocatorImpl locator)
        throws IOException, SAXException
    {
        int count = locator.read(null);
        // A zero count means nothing was read, and no empty characters event is sent.
        if (count > 0)
        {
            characters(locator.nextToken(count));
        }
    }

    /**
     * These protected helpers are the only path to the content handler; each one drops the event
     * when no handler is registered, so parsing can run without one.
     */
    protected void setDocumentLocator(Locator locator)
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.setDocumentLocator(locator);
        }
    }

    protected void startDocument()
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.startDocument();
        }
    }

    protected void startElement(String namespaceURI, String localname, String name, Attributes attributes)
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.startElement(namespaceURI, localname, name, attributes);
        }
    }

    protected void endElement(String namespaceURI, String localname, String name)
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.endElement(namespaceURI, localname, name);
        }
    }

    protected void processingInstruction(String target, String data)
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.processingInstruction(target, data);
        }
    }

    protected void characters(String string)
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            // The whole string is copied to a new array and passed as one chunk starting at offset
            // zero.
            m_contentHandler.characters(string.toCharArray(), 0, string.length());
        }
    }

    protected void endDocument()
        throws SAXException
    {
        if (m_contentHandler != null)
        {
            m_contentHandler.endDocument();
        }
    }

    protected void comment(String string)
        throws SAXException
    {
        // The lexical handler is looked up on every call, so a handler set between comments takes
        // effect at once; without one, comments are discarded.
        LexicalHandler lexicalHandler = (LexicalHandler)getProperty(PROPERTY_LEXICAL_HANDLER);
        if (lexicalHandler != null)
        {
            lexicalHandler.comment(string.toCharArray(), 0, string.length());
        }
    }

    protected void attributeDecl(String eName, String aName, String type, String mode, String value)
        throws SAXException
    {
        // Declaration events go to the handler stored as the declaration-handler property and are
        // dropped when it is unset, the same pattern as comment.
        DeclHandler declarationHandler = (DeclHandler)getProperty(PROPERTY_DECLARATION_HANDLER);
        if (declarationHandler != null)
        {
            declarationHandler.attributeDecl(eName, aName, type, mode, value);
        }
    }

    protected void externalEntityDecl(String name, String publicId, String systemId)
        throws SAXException
    {
        DeclHandler declarationHandler = (DeclHandler)getProperty(PROPERTY_DECLARATION_HANDLER);
        if (declarationHandler != null)
        {
            declarationHandler.externalEntityDecl(name, publicId, systemId);
        }
    }

    protected void elementDecl(String name, String model)
        throws SAXException
    {
        DeclHandler declarationHandler = (DeclHandler)getProperty(PROPERTY_DECLARATION_HANDLER);
        if (declarationHandler != null)
        {
            declarationHandler.elementDecl(name, model);
        }
    }

    public void setContentHandler(ContentHandler handler)
    {
        m_contentHandler = handler;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        m_dtdHandler = handler;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        m_entityResolver = resolver;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        m_errorHandler = handler;
    }

    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        if (s_features.containsKey(name))
        {
            Class type = (Class)s_features.get(name);
            if (type != null)
            {                
                // Only the four features mapped to Boolean.class can be set; the rest throw
                // exactly as getFeature does, so a value can never be stored for an unsupported
                // name.
                m_features.put(name, value ? Boolean.TRUE : Boolean.FALSE);
            }
            else
            {
                throw new SAXNotSupportedException(name);
            }
        }
        else
        {
            throw new SAXNotRecognizedException(name);
        }
    }

    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        if (s_properties.containsKey(name))
        {
            Class type = (Class)s_properties.get(name);
            if (type != null)
            {
                if (value != null)
                {
                    // Type mismatches throw IllegalArgumentException, not a SAX exception, naming
                    // the class that was passed.
                    if (type.isAssignableFrom(value.getClass()))
                    {
                        m_properties.put(name, value);
                    }
                    else
                    {
                        throw new IllegalArgumentException(value.getClass().getName());
                    }
                }
                else
                {                    
                    // Passing null unregisters the handler rather than storing null, so later
                    // lookups fall back to skipping those events.
                    m_properties.remove(name);
                }
            }
            else
            {
                throw new SAXNotSupportedException(name);
            }
        }
        else
        {
            throw new SAXNotRecognizedException(name);
        }
    }
}
