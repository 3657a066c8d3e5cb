package com.hp.mwlabs.common.util.messaging;

/**
 * Carries back to the sender what the peer threw while handling a message;
 * <code>getRootCause()</code> gives that throwable.
 */
public class RemoteException extends MessageException {

    private static final String CLASS = RemoteException.class.getName();

    public RemoteException(Throwable cause) {
        super(CLASS, "REMOTE_FAILURE", cause, String.valueOf(cause));
    }
}
