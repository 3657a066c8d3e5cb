package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

/**
 * A reference to an object on the other side of a MessageEndpoint. The side
 * that holds the object (the skel) keeps the master instance; the copy that
 * travels invokes the skel remotely.
 */
public interface Stub {

    /**
     * Returns the id under which both sides know the object.
     */
    String getId();

    /**
     * Returns the skel this stub stands for, or null on the remote side.
     */
    Object getSkel();

    /**
     * Returns the object the skel wraps, or the skel itself.
     */
    Object getTarget();

    /**
     * Attaches the endpoint over which the stub invokes its skel.
     */
    void setEndpoint(MessageEndpoint endpoint);
}
