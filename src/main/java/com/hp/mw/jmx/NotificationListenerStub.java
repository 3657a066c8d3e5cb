package com.hp.mw.jmx;

import java.io.Serializable;

/**
 * Stands for a client's notification listener on the way to the server, which swaps it for a
 * NotificationListenerProxy with the same ID.
 */
public class NotificationListenerStub implements Serializable
{
	private String m_listenerId;

	public NotificationListenerStub(String listenerId) {
		m_listenerId = listenerId;
	}

	public String getListenerId() {
		return m_listenerId;
	}
}
