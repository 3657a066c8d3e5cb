package com.hp.mwlabs.common.util.messaging;

/**
 * Receives the messages that are not replies. A throwable it throws goes
 * back to the sender as a <code>RemoteException</code>.
 */
public interface MessageListener {

    void handleMessage(Message message) throws Throwable;
}
