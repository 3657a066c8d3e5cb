package com.hp.mwlabs.common.io;

import java.io.IOException;

/**
 * Resolves objects as an AdaptableObjectInputStreamWithLoader reads them.
 */
public interface ObjectInputStreamAdapter {

    /**
     * Returns the object to hand on in place of the one read.
     */
    Object resolveObject(Object object) throws IOException;
}
