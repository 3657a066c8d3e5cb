package com.hp.mwlabs.jmx.connector.tcp;

import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.tcp.TcpMessageEndpoint;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Connects to a ConnectorServer and hands back the remote MBeanServer.
 */
public class ConnectorClient {

    private ConnectorEndpoint m_endpoint;

    /**
     * Connects to the server at host and port.
     */
    public SecureMBeanServer connect(String host, int port)
        throws IOException, ConnectionException {
        m_endpoint = new ConnectorEndpoint(new TcpMessageEndpoint(
            new Properties(), new Socket(host, port), null), null, null);
        m_endpoint.startup();
        return m_endpoint.getMBeanServerStub();
    }

    /**
     * Closes the connection.
     */
    public void close() {
        m_endpoint.shutdown();
    }
}
