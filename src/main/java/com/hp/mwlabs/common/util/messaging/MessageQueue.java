package com.hp.mwlabs.common.util.messaging;

import java.util.LinkedList;

/**
 * Synchronized FIFO of messages. <code>dequeue</code> waits while the queue
 * is active and empty, and returns <code>null</code> once it is deactivated.
 */
public class MessageQueue {

    private final LinkedList m_messages = new LinkedList();
    private boolean m_active;

    public synchronized void activate() {
        m_active = true;
    }

    public synchronized void deactivate() {
        m_active = false;
        notifyAll();
    }

    public synchronized void enqueue(Message message) {
        m_messages.addLast(message);
        notifyAll();
    }

    public synchronized Message dequeue() {
        while (m_active && m_messages.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ignore) {
                // keep waiting until a message arrives or the queue is deactivated
            }
        }
        return m_active ? (Message) m_messages.removeFirst() : null;
    }

    public synchronized int size() {
        return m_messages.size();
    }
}
