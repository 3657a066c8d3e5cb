package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import javax.security.auth.Subject;

/**
 * Stands for a Subject held on the other side of the endpoint.
 */
public class SubjectStub extends BasicStub {

    /**
     * Constructs the master instance for a local Subject.
     */
    public SubjectStub(MessageEndpoint endpoint, Object subject) {
        super(endpoint, endpoint.createId(), subject);
    }

    /**
     * Constructs the instance for a remote Subject, with its local handle.
     */
    public SubjectStub(MessageEndpoint endpoint, String id, Subject subject) {
        super(endpoint, id, subject, false);
    }
}
