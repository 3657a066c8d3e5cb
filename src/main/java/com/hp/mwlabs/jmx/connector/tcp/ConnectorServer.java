package com.hp.mwlabs.jmx.connector.tcp;

import com.hp.mwlabs.common.util.messaging.ConnectListener;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;
import com.hp.mwlabs.common.util.messaging.tcp.TcpMessageServer;

import java.util.Properties;

import javax.management.MBeanServer;

/**
 * Serves an MBeanServer over TCP: each accepted connection gets a
 * ConnectorEndpoint that runs the client's calls against the server.
 */
public class ConnectorServer implements ConnectListener {

    private final MBeanServer m_mbeanServer;
    private TcpMessageServer m_server;

    public ConnectorServer(MBeanServer mbeanServer) {
        m_mbeanServer = mbeanServer;
    }

    /**
     * Starts listening; the properties give the "port" (required) and may
     * give a "name".
     */
    public void startup(Properties properties) throws ConnectionException {
        m_server = new TcpMessageServer();
        m_server.startup(properties, this);
    }

    /**
     * Closes the listening socket and every connection.
     */
    public void shutdown() {
        m_server.shutdown();
    }

    public boolean handleConnect(MessageEndpoint endpoint) {
        try {
            new ConnectorEndpoint(endpoint, null, m_mbeanServer).startup();
            return true;
        } catch (ConnectionException e) {
            // The endpoint has already disconnected itself.
            return false;
        }
    }
}
