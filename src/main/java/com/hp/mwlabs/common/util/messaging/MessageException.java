package com.hp.mwlabs.common.util.messaging;

import com.hp.mw.common.util.ResourceMessage;

/**
 * Checked failure of the messaging layer, with a localized text.
 */
public class MessageException extends Exception {

    /** The resource message. */
    protected ResourceMessage m_resourceMessage;

    public MessageException(String baseName, String key, Throwable cause) {
        super(cause);
        m_resourceMessage = new ResourceMessage(baseName, key);
    }

    public MessageException(String baseName, String key, Object argument1) {
        m_resourceMessage = new ResourceMessage(baseName, key, argument1);
    }

    public MessageException(String baseName, String key, Throwable cause,
        Object argument1) {
        super(cause);
        m_resourceMessage = new ResourceMessage(baseName, key, argument1);
    }

    public MessageException(String baseName, String key, Throwable cause,
        Object argument1, Object argument2) {
        super(cause);
        m_resourceMessage = new ResourceMessage(baseName, key, argument1, argument2);
    }

    public String getMessage() {
        return m_resourceMessage.toString();
    }
}
