package com.hp.mwlabs.jmx.connector.tcp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds a local InputStream that a remote InputStreamStub reads.
 */
public class InputStreamSkel {

    private final InputStream m_target;
    private final ProxyRegistry m_registry;

    public InputStreamSkel(InputStream target, ProxyRegistry registry) {
        m_target = target;
        m_registry = registry;
    }

    public Object getTarget() {
        return m_target;
    }

    public int read() throws IOException {
        return m_target.read();
    }

    /**
     * Reads up to len bytes; returns the bytes read, or null at the end.
     */
    public byte[] read(int len) throws IOException {
        byte[] buffer = new byte[len];
        int count = m_target.read(buffer, 0, len);
        return count < 0 ? null : Arrays.copyOf(buffer, count);
    }

    public long skip(long n) throws IOException {
        return m_target.skip(n);
    }

    public int available() throws IOException {
        return m_target.available();
    }

    /**
     * Closes the stream and drops it from the registry.
     */
    public void close() throws IOException {
        m_target.close();
        m_registry.deregisterSkel(this);
    }

    public void mark(int readLimit) {
        m_target.mark(readLimit);
    }

    public void reset() throws IOException {
        m_target.reset();
    }

    public boolean markSupported() {
        return m_target.markSupported();
    }
}
