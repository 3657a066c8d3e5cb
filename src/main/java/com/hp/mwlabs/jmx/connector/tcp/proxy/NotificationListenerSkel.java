package com.hp.mwlabs.jmx.connector.tcp.proxy;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Holds a local listener with its filter and handback; a remote
 * NotificationListenerStub delivers notifications to it.
 */
public class NotificationListenerSkel implements NotificationListener {

    private final NotificationListener m_listener;
    private final NotificationFilter m_filter;
    private final Object m_handback;

    public NotificationListenerSkel(NotificationListener listener,
        NotificationFilter filter, Object handback) {
        m_listener = listener;
        m_filter = filter;
        m_handback = handback;
    }

    public Object getTarget() {
        return m_listener;
    }

    /**
     * Passes the notification to the listener, with the handback held here,
     * if the filter enables it.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (m_filter == null || m_filter.isNotificationEnabled(notification))
            m_listener.handleNotification(notification, m_handback);
    }
}
