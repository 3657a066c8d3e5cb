package com.hp.mwlabs.messaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Accepts connections on a port of the given address (all addresses when it is null), and has
 * the factory start an endpoint for each of them until stopExecution is called.
 */
public class SocketMessageServer extends Thread
{
	private ServerSocket m_serverSocket;
	private EndpointFactory m_factory;
	private Vector<MessageEndpoint> m_endpoints = new Vector<>();

	/**
	 * Binds the server socket at once; a port that cannot be bound gives an UncheckedIOException.
	 */
	public SocketMessageServer(InetAddress address, int port, int queue, EndpointFactory factory) {
		super("SocketMessageServer " + port);
		m_factory = factory;
		try {
			m_serverSocket = new ServerSocket(port, queue, address);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void run() {
		while (!m_serverSocket.isClosed()) {
			Socket socket = null;
			try {
				socket = m_serverSocket.accept();
				// The output stream first: its header is what the peer's input stream waits for.
				MessageOutputStream out = new MessageOutputStream(socket.getOutputStream());
				MessageInputStream in = new MessageInputStream(new BufferedInputStream(socket.getInputStream()));
				m_endpoints.add(m_factory.startEndpoint(in, out));
			} catch (IOException e) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
						// already closed
					}
				}
			}
		}
	}

	/**
	 * Closes the server socket and every connection it accepted.
	 */
	public void stopExecution() {
		try {
			m_serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		for (MessageEndpoint endpoint : m_endpoints.toArray(new MessageEndpoint[0])) {
			endpoint.close();
		}
	}
}
