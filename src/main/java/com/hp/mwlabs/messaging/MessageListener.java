package com.hp.mwlabs.messaging;

/**
 * Receives the one-way messages sent to the name it is registered under.
 */
public interface MessageListener
{
	public void handleMessage(Message message);
}
