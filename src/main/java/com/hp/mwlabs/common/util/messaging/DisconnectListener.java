package com.hp.mwlabs.common.util.messaging;

/**
 * Notified when a message endpoint is disconnected.
 */
public interface DisconnectListener {

    /**
     * @param endpoint the disconnected endpoint.
     * @param cause <code>null</code> on a clean close, else the failure.
     */
    void handleDisconnect(MessageEndpoint endpoint, ConnectionException cause);
}
