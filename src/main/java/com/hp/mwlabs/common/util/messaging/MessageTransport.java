/*
 * The extra endpoint calls that MessageImpl works through to send its messages and to acquire and
 * release them.
 */
package com.hp.mwlabs.common.util.messaging;

import java.util.Properties;

import javax.security.auth.Subject;

/**
 * The endpoint side that <code>MessageImpl</code> works through.
 */
public interface MessageTransport extends MessageEndpoint {

    void sendMessage(Message message, DeliveryListener deliveryListener, ReplyListener replyListener);

    Message acquireMessage(Properties headers, byte[] body, String sourceId, Subject subject);

    void releaseMessage(Message message);
}
