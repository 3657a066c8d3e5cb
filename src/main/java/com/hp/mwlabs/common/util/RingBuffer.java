package com.hp.mwlabs.common.util;

import java.util.ArrayDeque;

/**
 * Unsynchronized FIFO that grows as needed; callers synchronize on it.
 */
public class RingBuffer {

    private final ArrayDeque m_items = new ArrayDeque();

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    /**
     * @return the oldest item, or <code>null</code> when empty.
     */
    public Object dequeue() {
        return m_items.pollFirst();
    }

    public void enqueue(Object item) {
        m_items.addLast(item);
    }

    public void clear() {
        m_items.clear();
    }
}
