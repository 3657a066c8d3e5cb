package com.hp.mwlabs.messaging;

/**
 * One side of a connection: requests and one-way messages are addressed to a name, under which
 * the other side registered its request handler or message listener.
 */
public interface MessageEndpoint
{
	public void registerRequestHandler(String name, RequestHandler handler);

	public void registerMessageListener(String name, MessageListener listener);

	/**
	 * Sends a request and blocks until its reply arrives. Throws once the endpoint is closed.
	 */
	public Message sendRequest(String name, Message request) throws Exception;

	/**
	 * Sends a message that gets no reply.
	 */
	public void sendMessage(String name, Message message) throws Exception;

	/**
	 * Closes the connection. Further calls do nothing.
	 */
	public void close();
}
