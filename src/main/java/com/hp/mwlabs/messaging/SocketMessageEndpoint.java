/*
 * Multiplexes request/reply and one-way messages over one pair of message streams. sendRequest
 * numbers each request, parks a future in m_pending and blocks on it. The reader thread completes
 * that future when the reply with the same id arrives and hands every other message to the
 * dispatcher, which calls the registered handler or listener. close() runs when the reader ends or
 * when called from outside, and fails each parked future before telling the disconnect listeners.
 */
package com.hp.mwlabs.messaging;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The endpoint of one socket connection. A reader thread hands replies to the waiting
 * sendRequest calls; requests and one-way messages run in order on a dispatcher thread, so a
 * handler or listener may itself send requests. Both threads are daemons.
 */
public class SocketMessageEndpoint implements MessageEndpoint, Runnable
{
	private MessageInputStream m_in;
	private MessageOutputStream m_out;
	private Hashtable<String, RequestHandler> m_handlers = new Hashtable<>();
	private Hashtable<String, MessageListener> m_listeners = new Hashtable<>();
	/**
	 * Futures of sent requests keyed by id; an entry lives only while its sendRequest call waits.
	 */
	private Hashtable<Long, CompletableFuture<Message>> m_pending = new Hashtable<>();
	/**
	 * Kept in the order added; adding a listener again keeps its place but replaces its handback.
	 */
	private Map<EndpointDisconnectListener, Object> m_disconnectListeners = new LinkedHashMap<>();
	private ExecutorService m_dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SocketMessageEndpoint dispatcher");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Guarded by this; the first request gets id 1, and one-way messages use 0.
	 */
	private long m_lastId;
	private boolean m_closed;

	/**
	 * Nothing is read before start(), so handlers can be registered first.
	 */
	public SocketMessageEndpoint(MessageInputStream in, MessageOutputStream out) {
		m_in = in;
		m_out = out;
	}

	public void start() {
		Thread reader = new Thread(this, "SocketMessageEndpoint reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void registerRequestHandler(String name, RequestHandler handler) {
		m_handlers.put(name, handler);
	}

	public void registerMessageListener(String name, MessageListener listener) {
		m_listeners.put(name, listener);
	}

	public synchronized void addEndpointDisconnectListener(EndpointDisconnectListener listener, Object handback) {
		m_disconnectListeners.put(listener, handback);
	}

	public Message sendRequest(String name, Message request) throws Exception {
		CompletableFuture<Message> reply = new CompletableFuture<>();
		long id;
		synchronized (this) {
			if (m_closed) {
				throw new IOException("The endpoint is disconnected");
			}
			// Registered before writing, so a reply that arrives before reply.get() still finds
			// its future.
			id = ++m_lastId;
			m_pending.put(id, reply);
		}
		request.setHeader(Message.REQUEST, id, name);
		try {
			m_out.writeMessage(request);
			return reply.get();
		} catch (ExecutionException e) {
			// Unwraps the IOException that close() stored in the future.
			throw (Exception)e.getCause();
		} finally {
			// Runs on reply, failure or interruption alike, so a finished request leaves no entry
			// behind.
			m_pending.remove(id);
		}
	}

	public void sendMessage(String name, Message message) throws Exception {
		message.setHeader(Message.ONE_WAY, 0, name);
		m_out.writeMessage(message);
	}

	public void run() {
		try {
			while (true) {
				final Message message = m_in.readMessage();
				if (message.m_kind == Message.REPLY) {
					// A reply with no pending entry, for example one whose caller already left, is
					// dropped.
					CompletableFuture<Message> reply = m_pending.get(message.m_id);
					if (reply != null) {
						reply.complete(message);
					}
				} else {
					// Handed off so the reader keeps reading replies while a handler itself blocks
					// in sendRequest.
					m_dispatcher.execute(new Runnable() {
						public void run() {
							dispatch(message);
						}
					});
				}
			}
		} catch (Exception e) {
			// end of stream, or the connection was closed
		} finally {
			close();
		}
	}

	private void dispatch(Message message) {
		if (message.m_kind == Message.ONE_WAY) {
			MessageListener listener = m_listeners.get(message.m_name);
			try {
				if (listener != null) {
					listener.handleMessage(message);
				}
			} catch (RuntimeException e) {
				e.printStackTrace(System.out);
			}
			return;
		}
		RequestHandler handler = m_handlers.get(message.m_name);
		Message reply = null;
		try {
			if (handler == null) {
				throw new IllegalStateException("No request handler is registered under " + message.m_name);
			}
			reply = handler.handleRequest(message);
		} catch (RuntimeException e) {
			reply = new Message();
			// The exception travels back as the reply's Throwable value.
			reply.setValue("Throwable", e);
		}
		// The reply carries the request's id, which is how the peer's reader finds the waiting
		// future.
		reply.setHeader(Message.REPLY, message.m_id, message.m_name);
		try {
			m_out.writeMessage(reply);
		} catch (IOException e) {
			// A broken connection ends the reader, which closes the endpoint.
		}
	}

	/**
	 * Closes the streams, fails the requests still waiting and tells each disconnect listener
	 * once. Later calls do nothing.
	 */
	public void close() {
		Map<EndpointDisconnectListener, Object> listeners;
		synchronized (this) {
			if (m_closed) {
				return;
			}
			m_closed = true;
			// Copied under the lock so the listeners run outside it and may call back into the
			// endpoint.
			listeners = new LinkedHashMap<>(m_disconnectListeners);
		}
		try {
			m_in.close();
			m_out.close();
		} catch (IOException e) {
			// already closed
		}
		// Wakes each blocked sendRequest with an IOException.
		for (CompletableFuture<Message> reply : m_pending.values()) {
			reply.completeExceptionally(new IOException("The endpoint is disconnected"));
		}
		m_dispatcher.shutdown();
		for (Map.Entry<EndpointDisconnectListener, Object> entry : listeners.entrySet()) {
			entry.getKey().disconnect(entry.getValue());
		}
	}
}
