package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public abstract class InputStreamUtils
{
    /**
     * Reads the stream to its end and returns all its bytes. The stream is left open.
     */
    public static byte[] readByteArray(InputStream in)
        throws IOException
    {
        return in.readAllBytes();
    }
}
