package com.hp.mw.jmx;

import com.hp.mwlabs.messaging.Message;
import com.hp.mwlabs.messaging.MessageEndpoint;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * The server's listener for one client listener: each notification goes back over the
 * connection as a one-way message, with the listener's ID and the handback.
 */
public class NotificationListenerProxy
	implements NotificationListener,
			   ConnectorConstants
{
	private String m_listenerId;
	private MessageEndpoint m_endpoint;

	public NotificationListenerProxy(String listenerId, MessageEndpoint endpoint) {
		m_listenerId = listenerId;
		m_endpoint = endpoint;
	}

	public void handleNotification(Notification notification, Object handback) {
		Message message = new Message();
		message.setValue(NOTIFICATION, notification);
		message.setValue(NOTIFICATION_ID, m_listenerId);
		message.setValue(HAND_BACK, handback);
		try {
			m_endpoint.sendMessage(MBEAN_SERVER, message);
		} catch (Exception e) {
			// The broadcaster is not told: the client is gone or the value cannot be sent.
			e.printStackTrace(System.out);
		}
	}
}
