/*
 * Listens on a TCP port and turns each accepted socket into a TcpMessageEndpoint, which it offers
 * to the ConnectListener given at startup. startup opens the server socket from the "port"
 * property and starts a daemon Acceptor thread, which reads the server's socket, properties and
 * active flag directly. Accepted endpoints are kept in m_endpoints, which is also the lock and
 * wait monitor shared by handleConnect, handleDisconnect and shutdown. The server passes itself as
 * each endpoint's disconnect listener, so shutdown can stop every endpoint and then block until
 * each one has reported its disconnect.
 */
package com.hp.mwlabs.common.util.messaging.tcp;

import com.hp.mwlabs.common.util.messaging.ConnectListener;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.DisconnectListener;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;
import com.hp.mwlabs.common.util.messaging.MessageServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class TcpMessageServer implements MessageServer, DisconnectListener {
    private static final String CLASS = TcpMessageServer.class.getName();
    private static final boolean TEST =
        Boolean.getBoolean(CLASS + ".test");
    private static final boolean DEBUG =
        Boolean.getBoolean(CLASS + ".debug");

    /**
     * Set before the acceptor starts and cleared before the socket closes, so the acceptor can
     * tell a shutdown close from a real socket error.
     */
    private boolean m_active;
    private Properties m_properties;
    private ConnectListener m_connectListener;
    private Acceptor m_acceptor;
    /**
     * Null while stopped; it is both the endpoint registry and the monitor that shutdown waits on.
     */
    private ArrayList m_endpoints;
    private ServerSocket m_socket;

    /**
     * Construct an instance.
     */
    public TcpMessageServer() {
    }

    /**
     * Starts this message server.
     */
    public synchronized void startup(
        Properties properties, ConnectListener connectListener)
        throws ConnectionException {

        // A second startup while running returns at once, so its properties and listener are not
        // applied.
        if (m_active) {
            // Already running.
            return;
        }

        try {
            // A missing or non-numeric port makes parseInt throw; that, like a bind failure, is
            // wrapped as STARTUP_FAILED with the port and the addr property, or * when addr is
            // absent.
            m_socket = new ServerSocket(
                Integer.parseInt(properties.getProperty("port")));
            m_properties = properties;
            m_connectListener = connectListener;
            m_endpoints = new ArrayList();
            m_acceptor = new Acceptor(this);

            // Every field is assigned before start, so the new thread sees them, and m_active is
            // already true if the first accept fails.
            m_active = true;
            m_acceptor.start();
        } catch (Throwable t) {
            throw new ConnectionException(CLASS, "STARTUP_FAILED",
                t, properties.getProperty("addr", "*"), properties.getProperty("port"));
        }
    }

    /**
     * Shuts down this message server.
     */
    public synchronized void shutdown() {
        if (!m_active) {
            // Already shutdown.
            return;
        }

        // Cleared before the socket is closed so that the acceptor treats its SocketException as
        // an expected shutdown and prints no trace.
        m_active = false;

        // Close the server socket to shutdown the acceptor thread.
        try {
            m_socket.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Wait for the acceptor thread to terminate.
        try {
            // An interrupt ends the join early and is swallowed.
            m_acceptor.join();
        } catch (InterruptedException e) {}

        // Shutdown all endpoints and wait for them to disconnect.
        synchronized (m_endpoints) {
            for (Iterator i = m_endpoints.iterator(); i.hasNext();)
                ((MessageEndpoint) i.next()).shutdown();
            // wait releases the m_endpoints lock so handleDisconnect can remove entries;
            // interrupts are ignored and the loop ends only when the list is empty.
            while (m_endpoints.size() > 0)
                try { m_endpoints.wait(); } catch (InterruptedException e) {}
        }

        // Dropping the references lets a later startup build fresh state.
        m_socket = null;
        m_properties = null;
        m_connectListener = null;
        m_endpoints.clear();
        m_endpoints = null;
        m_acceptor = null;
    }

    /**
     * Handle an inbound endpoint connection.
     */
    public void handleConnect(MessageEndpoint endpoint) {
        boolean success = false;
        
        if (DEBUG) System.out.println("Server-Connect: ep=" +
            endpoint.getProperties());

        // Process the connect request.
        success = m_connectListener != null ?
            m_connectListener.handleConnect(endpoint) : false;

        // With no listener, success stays false and the endpoint is shut down. Checking
        // isConnected under the same lock that handleDisconnect takes keeps an endpoint that has
        // already gone out of the list, where shutdown would otherwise wait on it.
        if (success) {
            // Register the new endpoint, unless it has already disconnected.
            synchronized (m_endpoints) { if (endpoint.isConnected()) m_endpoints.add(endpoint); }

        } else {
            // Not accepted.
            endpoint.shutdown();
        }
    }

    /**
     * Handles a disconnect from an endpoint.
     */
    public void handleDisconnect(MessageEndpoint endpoint,
        ConnectionException cause) {

        if (DEBUG) System.out.println("Server-Disconnect: ep=" +
            endpoint.getProperties() + ", ec=" + cause);

        // notify wakes the shutdown loop, which re-checks the size; the only wait on this monitor
        // is in shutdown.
        synchronized (m_endpoints) {
            m_endpoints.remove(endpoint);
            m_endpoints.notify();
        }
    }

    /**
     * Acceptor thread.
     */
    private static class Acceptor extends Thread {
        private final TcpMessageServer server;

        public Acceptor(TcpMessageServer server) {
            this.server = server;
            setName(Acceptor.class.getName());
            // Daemon, so a running acceptor does not keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            while (true) {
                Socket socket;

                try {
                    // shutdown's close unblocks accept with a SocketException that ends the loop;
                    // ThreadDeath is rethrown so a stopped thread still dies, and any other error
                    // also stops accepting.
                    socket = server.m_socket.accept();
                } catch (SocketException e) {
                    // Check for caught shutdown.
                    if (server.m_active) e.printStackTrace();
                    break;
                } catch (ThreadDeath death) {
                    // Rethrow.
                    throw death;
                } catch (Throwable t) {
                    // Break on unexpected errors.
                    t.printStackTrace();
                    break;
                }

                // A failure while building or handing off one endpoint closes only that socket,
                // and the loop keeps accepting.
                try {
                    // Create the endpoint for the accepted socket.
                    MessageEndpoint endpoint = new TcpMessageEndpoint(
                        server.m_properties, socket, server);

                    // Handle connect.
                    server.handleConnect(endpoint);
                } catch (ThreadDeath death) {
                    // Rethrow.
                    throw death;
                } catch (Throwable t) {
                    // Drop this connection and go on accepting.
                    t.printStackTrace();
                    try { socket.close(); } catch (IOException e) {}
                }
            }
        }
    }
}
