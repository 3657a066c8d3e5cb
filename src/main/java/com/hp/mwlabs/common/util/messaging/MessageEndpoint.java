package com.hp.mwlabs.common.util.messaging;

import java.util.Properties;

/**
 * One end of a connection that carries messages.
 */
public interface MessageEndpoint extends Serializer {

    String getId();

    Properties getProperties();

    /**
     * @return the peer's properties, <code>null</code> before startup completes.
     */
    Properties getRemoteProperties();

    void startup(DisconnectListener listener, MessageListener dispatcher, Serializer serializer)
        throws ConnectionException;

    void shutdown();

    boolean isConnected();

    String createId();

    Message acquireMessage(Properties headers, byte[] body);
}
