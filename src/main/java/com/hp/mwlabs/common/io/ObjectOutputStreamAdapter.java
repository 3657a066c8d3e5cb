package com.hp.mwlabs.common.io;

import java.io.IOException;

/**
 * Replaces objects as an AdaptableObjectOutputStream writes them.
 */
public interface ObjectOutputStreamAdapter {

    /**
     * Returns the object to write in place of the given one.
     */
    Object replaceObject(Object object) throws IOException;
}
