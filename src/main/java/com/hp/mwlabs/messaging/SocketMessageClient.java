package com.hp.mwlabs.messaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to a SocketMessageServer on its own daemon thread and has the factory start the
 * endpoint. A connection that fails just ends the thread.
 */
public class SocketMessageClient extends Thread
{
	private InetAddress m_address;
	private int m_port;
	private EndpointFactory m_factory;
	private Socket m_socket;
	private MessageEndpoint m_endpoint;
	private boolean m_disconnected;

	public SocketMessageClient(InetAddress address, int port, EndpointFactory factory) {
		super("SocketMessageClient " + address + ":" + port);
		setDaemon(true);
		m_address = address;
		m_port = port;
		m_factory = factory;
	}

	public void run() {
		try {
			Socket socket = new Socket(m_address, m_port);
			synchronized (this) {
				m_socket = socket;
				if (m_disconnected) {
					socket.close();
					return;
				}
			}
			// The output stream first: its header is what the peer's input stream waits for.
			MessageOutputStream out = new MessageOutputStream(socket.getOutputStream());
			MessageInputStream in = new MessageInputStream(new BufferedInputStream(socket.getInputStream()));
			MessageEndpoint endpoint = m_factory.startEndpoint(in, out);
			synchronized (this) {
				m_endpoint = endpoint;
			}
		} catch (IOException e) {
			// refused or dropped: the caller sees no endpoint
		}
	}

	/**
	 * Closes the endpoint and the socket. Safe before the connection exists, repeated, or from
	 * the endpoint's own disconnect listeners.
	 */
	public void disconnect() {
		MessageEndpoint endpoint;
		Socket socket;
		synchronized (this) {
			m_disconnected = true;
			endpoint = m_endpoint;
			socket = m_socket;
		}
		if (endpoint != null) {
			endpoint.close();
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
