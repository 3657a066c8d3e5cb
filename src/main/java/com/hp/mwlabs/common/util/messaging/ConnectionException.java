/*
 * A MessageException whose constructors pass one or two text arguments, together with a cause, to
 * the localized message.
 */
package com.hp.mwlabs.common.util.messaging;

/**
 * A connection could not be made or was lost.
 */
public class ConnectionException extends MessageException {

    public ConnectionException(String baseName, String key, Throwable cause,
        Object argument1) {
        super(baseName, key, cause, argument1);
    }

    public ConnectionException(String baseName, String key, Throwable cause,
        Object argument1, Object argument2) {
        super(baseName, key, cause, argument1, argument2);
    }
}
