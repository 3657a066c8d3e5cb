package com.hp.mw.jmx;

import com.hp.mwlabs.messaging.EndpointFactory;
import com.hp.mwlabs.messaging.MessageEndpoint;
import com.hp.mwlabs.messaging.MessageInputStream;
import com.hp.mwlabs.messaging.MessageOutputStream;
import com.hp.mwlabs.messaging.SocketMessageEndpoint;
import com.hp.mwlabs.messaging.SocketMessageServer;

import java.net.InetAddress;

import javax.management.MBeanServer;

public class MBeanServerSkel
{
	/** Object to connect the client and server together */
	private MBeanServerConnector m_beanServerConnector;

	/** A reference to the instance of the local MBeanServer */
	private MBeanServer m_beanServer;

	/** The IP Address of the server socket */
	private InetAddress m_socketAddress;

	/** The port number of the server socket */
	private int m_socketPort;

	/** The queue length of the server socket */
	private int m_socketQueue;

	/** Reference to the Server side socket manager */
	SocketMessageServer m_messageServer;

	/** The proxy that will send and receive the messages */
	SocketMessageEndpoint m_endpoint;

	private Object m_lock = new Object();

	/**
	 * Creates a new skeleton for the MBeanServer and prepares the server socket to receive connections.
	 * @param beanServer	A reference to the local instance of the MBeanServer
	 * @param address		The IP Address of the server socket
	 * @param port			The port number of the server socket
	 * @param queue			The queue length of the server socket
	 */
	public MBeanServerSkel(MBeanServer beanServer, InetAddress address, int port, int queue) {
		m_beanServer = beanServer;
		m_socketAddress = address;
		m_socketPort = port;
		m_socketQueue = queue;

		// SkeletonEndpointFactory will create and start the MessageEndpoint
		m_messageServer = new SocketMessageServer(m_socketAddress, m_socketPort, m_socketQueue, new SkeletonEndpointFactory());
	}

	/**
	 * Start the internal skeleton thread to
	 * process incoming client requests.
	 */
	public void start() {
		m_messageServer.start();
	}

	/**
	 * Stop the internal skeleton thread from
	 * processing any more client requests
	 */
	public void stop() {
		m_messageServer.stopExecution();
	}


	// accepts the incoming connection and starts the new proxy
	class SkeletonEndpointFactory implements EndpointFactory {
		public MessageEndpoint startEndpoint(MessageInputStream in, MessageOutputStream out) {
			// initialize the endpoint
			m_endpoint = new SocketMessageEndpoint(in, out);
			synchronized (m_lock) {
				m_beanServerConnector = new MBeanServerConnector(m_endpoint, m_beanServer);
				m_lock.notify();
			}
			m_endpoint.start();

			return m_endpoint;
		}
	}

	/**
	 * Serves the project's own MBean server on this host's port 1373 until the process is stopped.
	 */
	public static void main (String [] argv) throws Exception {
		new MBeanServerSkel(ExtendedMBeanServerFactory.getMBeanServer(), InetAddress.getLocalHost(), 1373, 50).start();
	}

}
