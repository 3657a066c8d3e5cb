package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that loads classes through a given class loader and
 * whose object resolution is done by an adapter. Classes the loader does not
 * know, primitive classes among them, are resolved the default way.
 */
public class AdaptableObjectInputStreamWithLoader extends ObjectInputStream {

    private final ClassLoader m_loader;
    private final ObjectInputStreamAdapter m_adapter;

    public AdaptableObjectInputStreamWithLoader(InputStream in,
        ClassLoader loader, ObjectInputStreamAdapter adapter)
        throws IOException {
        super(in);
        m_loader = loader;
        m_adapter = adapter;
        enableResolveObject(true);
    }

    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
        if (m_loader != null) {
            try {
                return Class.forName(desc.getName(), false, m_loader);
            } catch (ClassNotFoundException e) {
                // Fall back to the default resolution below.
            }
        }
        return super.resolveClass(desc);
    }

    protected Object resolveObject(Object object) throws IOException {
        return m_adapter.resolveObject(object);
    }
}
