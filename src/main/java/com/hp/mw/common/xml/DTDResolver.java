package com.hp.mw.common.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The entity resolver that DomUtils gives every parse that names none. A document type definition
 * is never fetched: each external entity resolves to empty input, so a parse reads only the given
 * document. It holds no state, so the one instance serves all threads.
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
        InputSource source = new InputSource(new StringReader(""));
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
