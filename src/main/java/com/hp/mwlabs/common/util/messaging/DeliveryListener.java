package com.hp.mwlabs.common.util.messaging;

/**
 * Notified once a sent message has been delivered, or could not be.
 */
public interface DeliveryListener {

    /**
     * @param messageId id of the sent message.
     * @param e <code>null</code> when delivered, else the failure.
     */
    void handleDelivery(String messageId, MessageException e);
}
