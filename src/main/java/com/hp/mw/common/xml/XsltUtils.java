/*
 * Runs an XSLT stylesheet over an XML source and writes the result. The URL forms open both inputs
 * as streams, wrap the output in a StreamResult and delegate to the StreamSource form, which
 * builds a fresh Transformer on each call.
 */
package com.hp.mw.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Utilities for manipulating XML via XSLT.
 */
public class XsltUtils
{
    public static void translate(StreamSource source, StreamSource sheet, Map params, StreamResult result) throws TransformerFactoryConfigurationError, TransformerException
    {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer(sheet);
        // Set in code, this overrides the stylesheet's own output settings, so the result never
        // starts with an XML declaration.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // A null map sets no parameters; otherwise each key must be a String, since it is cast to
        // one.
        if (params != null)
        {
            Set entrySet = params.entrySet();
            for (Iterator iter = entrySet.iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                transformer.setParameter((String)entry.getKey(), entry.getValue());
            }
        }
        transformer.transform(source, result);
    }

    public static void translate(URL source, URL sheet, Map params, OutputStream out) throws TransformerFactoryConfigurationError, TransformerException, IOException
    {
        translate(source, sheet, params, new StreamResult(out));
    }

    /**
     * Unlike the OutputStream form, this one takes the sheet first and the source second, then
     * passes them on in source-then-sheet order.
     */
    public static void translate(URL sheet, URL source, Map params, Writer writer) throws TransformerFactoryConfigurationError, TransformerException, IOException
    {
        translate(source, sheet, params, new StreamResult(writer));
    }

    /**
     * Opens the source and then the sheet, and closes both streams when the transform ends or fails.
     */
    private static void translate(URL source, URL sheet, Map params, StreamResult result) throws TransformerFactoryConfigurationError, TransformerException, IOException
    {
        // The source is opened before the try, so a failure here leaves nothing open, while a
        // failure opening the sheet still closes the source in the finally block.
        InputStream in = source.openStream();
        InputStream style = null;
        try
        {
            style = sheet.openStream();
            translate(new StreamSource(in), new StreamSource(style), params, result);
        }
        finally
        {
            in.close();
            if (style != null)
                style.close();
        }
    }
}
