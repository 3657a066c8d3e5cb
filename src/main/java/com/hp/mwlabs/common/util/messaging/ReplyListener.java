package com.hp.mwlabs.common.util.messaging;

/**
 * Notified of the reply to a sent message, or of its failure or abandonment.
 */
public interface ReplyListener {

    /**
     * @param messageId id of the sent message.
     * @param reply the reply, or <code>null</code>.
     * @param e the failure, or <code>null</code>.
     */
    void handleReply(String messageId, Message reply, MessageException e);
}
