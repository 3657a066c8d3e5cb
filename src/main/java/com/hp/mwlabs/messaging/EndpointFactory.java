package com.hp.mwlabs.messaging;

/**
 * Builds and starts the endpoint for each connected socket.
 */
public interface EndpointFactory
{
	public MessageEndpoint startEndpoint(MessageInputStream in, MessageOutputStream out);
}
