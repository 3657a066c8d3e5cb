/*
 * Delegates the replacement of each object being serialized to an ObjectOutputStreamAdapter given
 * at construction.
 */
package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An ObjectOutputStream whose object replacement is done by an adapter.
 */
public class AdaptableObjectOutputStream extends ObjectOutputStream {

    private final ObjectOutputStreamAdapter m_adapter;

    public AdaptableObjectOutputStream(OutputStream out,
        ObjectOutputStreamAdapter adapter) throws IOException {
        super(out);
        m_adapter = adapter;
        // Without this, ObjectOutputStream never calls replaceObject and the adapter would go
        // unused.
        enableReplaceObject(true);
    }

    protected Object replaceObject(Object object) throws IOException {
        // The adapter's return is written instead.
        return m_adapter.replaceObject(object);
    }
}
