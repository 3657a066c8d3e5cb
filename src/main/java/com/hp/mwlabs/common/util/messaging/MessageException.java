/*
 * A checked messaging failure whose text comes from the key in the named bundle. Each constructor
 * passes a cause and up to two arguments to WrapperException.
 */
package com.hp.mwlabs.common.util.messaging;

import com.hp.mw.common.lang.WrapperException;

/**
 * Checked failure of the messaging layer, with a localized text.
 */
public class MessageException extends WrapperException {

    public MessageException(String baseName, String key, Throwable cause) {
        super(baseName, key, cause);
    }

    public MessageException(String baseName, String key, Object argument1) {
        // Casting null to Throwable selects the overload that takes a cause, and passes no cause.
        super(baseName, key, (Throwable) null, argument1);
    }

    public MessageException(String baseName, String key, Throwable cause,
        Object argument1) {
        super(baseName, key, cause, argument1);
    }

    public MessageException(String baseName, String key, Throwable cause,
        Object argument1, Object argument2) {
        super(baseName, key, cause, argument1, argument2);
    }
}
