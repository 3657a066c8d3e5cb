package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import java.io.Serializable;

/**
 * Base of the stubs: only the id travels; endpoint, skel and the master flag
 * stay on the side that made them.
 */
public abstract class BasicStub implements Stub, Serializable {

    private String m_id;
    private transient MessageEndpoint m_endpoint;
    private transient Object m_skel;
    private transient boolean m_master;

    /**
     * Constructs a master instance.
     */
    protected BasicStub(MessageEndpoint endpoint, String id, Object skel) {
        this(endpoint, id, skel, true);
    }

    protected BasicStub(MessageEndpoint endpoint, String id, Object skel,
        boolean master) {
        m_endpoint = endpoint;
        m_id = id;
        m_skel = skel;
        m_master = master;
    }

    public String getId() {
        return m_id;
    }

    public Object getSkel() {
        return m_skel;
    }

    /**
     * Returns the listener a NotificationListenerSkel wraps, else the skel.
     */
    public Object getTarget() {
        if (m_skel instanceof NotificationListenerSkel)
            return ((NotificationListenerSkel)m_skel).getTarget();
        return m_skel;
    }

    public MessageEndpoint getEndpoint() {
        return m_endpoint;
    }

    public void setEndpoint(MessageEndpoint endpoint) {
        m_endpoint = endpoint;
    }

    /**
     * Verifies the method is invoked on a remote (not a master) instance.
     */
    protected void checkRemote(String method) {
        if (m_master)
            throw new RuntimeException("Illegal remote invocation of method " +
                method + " of local stub " + this);
    }
}
