package com.hp.mwlabs.common.util.messaging;

import java.util.Properties;

/**
 * Accepts message endpoints and hands them to a <code>ConnectListener</code>.
 */
public interface MessageServer {

    void startup(Properties properties, ConnectListener connectListener)
        throws ConnectionException;

    void shutdown();
}
