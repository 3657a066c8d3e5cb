package com.hp.mw.common.xml;

import java.io.File;
import java.io.StringReader;
import java.net.URI;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The entity resolver that DomUtils gives every parse that names none. A document type definition
 * that is a file on this machine (a file: system id) is left to the parser to read; a missing one
 * resolves to empty input, as a remote one does, which is never fetched. It holds no state, so the
 * one instance serves all threads.
 */
public class DTDResolver
    implements EntityResolver
{
    private static final DTDResolver s_instance = new DTDResolver();

    public static EntityResolver getInstance()
    {
        return s_instance;
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        if (systemId.startsWith("file:") && new File(URI.create(systemId)).isFile())
            return null;
        InputSource source = new InputSource(new StringReader(""));
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
