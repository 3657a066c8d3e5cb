package com.hp.mwlabs.common.util.messaging;

import com.hp.mw.common.util.ExecutionContext;

import java.util.Properties;

/**
 * A message acquired from a message endpoint; release it when done.
 */
public interface Message extends ExecutionContext {

    byte getType();

    String getId();

    /**
     * @return id of the message this one replies to, or <code>null</code>.
     */
    String getSourceId();

    Properties getHeaders();

    byte[] getBody();

    /**
     * Sends this message so that <code>waitForReply</code> can wait for its reply.
     */
    void send();

    /**
     * Sends this message; either listener may be <code>null</code>.
     */
    void send(DeliveryListener deliveryListener, ReplyListener replyListener);

    /**
     * Waits for the reply to this message, sent by <code>send()</code>.
     *
     * @param timeout milliseconds, 0 waits for ever.
     * @return the reply; release it when done.
     * @throws MessageException if delivery failed, the peer failed
     *         (<code>RemoteException</code>), the wait timed out
     *         (<code>TimeoutException</code>) or the message was abandoned.
     */
    Message waitForReply(long timeout) throws MessageException;

    /**
     * Acquires a reply to this message.
     */
    Message acquireReply(Properties headers, byte[] body);

    void release();
}
