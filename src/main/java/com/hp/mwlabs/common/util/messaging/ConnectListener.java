package com.hp.mwlabs.common.util.messaging;

/**
 * Notified when a <code>MessageServer</code> accepts an endpoint.
 */
public interface ConnectListener {

    /**
     * Handles a new endpoint; the listener starts it.
     *
     * @param endpoint the accepted endpoint, not yet started.
     * @return true to keep the endpoint, false to shut it down.
     */
    boolean handleConnect(MessageEndpoint endpoint);
}
