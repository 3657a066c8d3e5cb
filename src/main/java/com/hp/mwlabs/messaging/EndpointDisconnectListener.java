package com.hp.mwlabs.messaging;

/**
 * Told once, with the handback it was added with, when an endpoint's connection ends.
 */
public interface EndpointDisconnectListener
{
	public void disconnect(Object handback);
}
