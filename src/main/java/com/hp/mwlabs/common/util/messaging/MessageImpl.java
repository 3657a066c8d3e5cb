/*
 * A message that can be reused. initialize fills the message and resets its wait state, and
 * destroy clears it. send() registers the message as its own listener, so the transport's
 * callbacks end a later waitForReply. The waiting thread and the callback threads share m_done,
 * m_reply and m_exception under the object's monitor.
 */
package com.hp.mwlabs.common.util.messaging;

import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Reusable message of a <code>MessageTransport</code>. <code>send()</code>
 * registers the message as its own delivery and reply listener, so that
 * <code>waitForReply</code> ends on the reply, on a failure, or when the
 * message is abandoned.
 */
public class MessageImpl implements Message, DeliveryListener, ReplyListener {

    private static final String CLASS = MessageImpl.class.getName();

    private final MessageTransport m_transport;
    private byte m_type;
    private String m_id;
    private Properties m_headers;
    private byte[] m_body;
    private String m_sourceId;
    private Subject m_subject;

    /**
     * Together with m_reply and m_exception, this records the first outcome of a send().
     */
    private boolean m_done; // a reply, a failure or the abandonment has arrived
    private Message m_reply;
    private MessageException m_exception;

    public MessageImpl(MessageTransport transport) {
        m_transport = transport;
    }

    public synchronized void initialize(byte type, String id, Properties headers,
        byte[] body, String sourceId, Subject subject) {
        m_type = type;
        m_id = id;
        m_headers = headers;
        m_body = body;
        m_sourceId = sourceId;
        m_subject = subject;
        // Resetting the outcome is needed so that a reused message does not return the reply from
        // its previous use.
        m_done = false;
        m_reply = null;
        m_exception = null;
    }

    public synchronized void destroy() {
        initialize((byte) 0, null, null, null, null, null);
    }

    public byte getType() {
        return m_type;
    }

    public String getId() {
        return m_id;
    }

    public String getSourceId() {
        return m_sourceId;
    }

    public Subject getSubject() {
        return m_subject;
    }

    public Properties getHeaders() {
        return m_headers;
    }

    public byte[] getBody() {
        return m_body;
    }

    public void send() {
        // Only this overload makes waitForReply able to end. Other listeners passed to send(d, r)
        // are never told to wake it.
        m_transport.sendMessage(this, this, this);
    }

    public void send(DeliveryListener deliveryListener, ReplyListener replyListener) {
        m_transport.sendMessage(this, deliveryListener, replyListener);
    }

    public synchronized Message waitForReply(long timeout) throws MessageException {
        // With timeout 0 the deadline is already past, but the timeout > 0 test keeps the loop
        // calling wait(0). With timeout 500, a wake after 200 ms leaves 300 ms for the next wait.
        long end = System.currentTimeMillis() + timeout;
        while (!m_done) {
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                throw new TimeoutException(CLASS, "REPLY_TIMEOUT", Long.valueOf(timeout));
            }
            try {
                // wait releases the monitor, so handleReply can enter and set m_done. The loop
                // re-checks the flag after interrupts and early wakes.
                wait(timeout > 0 ? left : 0);
            } catch (InterruptedException ignore) {
                // keep waiting
            }
        }
        if (m_exception != null) throw m_exception;
        // An outcome with neither a reply nor a failure is an abandonment, and it is reported as
        // NO_REPLY.
        if (m_reply == null) throw new MessageException(CLASS, "NO_REPLY", m_id);
        return m_reply;
    }

    public Message acquireReply(Properties headers, byte[] body) {
        // The reply's source id is this message's id, and it has no subject.
        return m_transport.acquireMessage(headers, body, getId(), null);
    }

    public void release() {
        m_transport.releaseMessage(this);
    }

    /**
     * An acknowledgement (<code>e == null</code>) keeps the wait going; a failure ends it.
     */
    public synchronized void handleDelivery(String messageId, MessageException e) {
        // This goes through handleReply, so a delivery failure and a reply share one first-outcome
        // rule.
        if (e != null) handleReply(messageId, null, e);
    }

    public synchronized void handleReply(String messageId, Message reply, MessageException e) {
        // Only the first outcome counts; any reply or failure that arrives after it is dropped.
        if (!m_done) {
            m_done = true;
            m_reply = reply;
            m_exception = e;
            notifyAll();
        }
    }

    public String toString() {
        return "Message[type=" + m_type + ", id=" + m_id + ", sid=" + m_sourceId + "]";
    }
}
