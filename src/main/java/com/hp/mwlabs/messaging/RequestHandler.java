package com.hp.mwlabs.messaging;

/**
 * Answers the requests sent to the name it is registered under.
 */
public interface RequestHandler
{
	public Message handleRequest(Message request);
}
