package com.hp.mwlabs.common.util.messaging;

/**
 * Carries back to the sender what the peer threw while handling a message.
 */
public class RemoteException extends MessageException {

    private static final String CLASS = RemoteException.class.getName();

    public RemoteException(Throwable cause) {
        super(CLASS, "REMOTE_FAILURE", cause, String.valueOf(cause));
    }

    /**
     * @return the throwable given to the constructor.
     */
    public Throwable getRootCause() {
        return getCause();
    }
}
