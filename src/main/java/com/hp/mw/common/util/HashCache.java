/*
 * Caches values with a fixed time-to-live counted from their last put. A read drops an expired
 * entry it finds, and a put also scans the whole map for expired entries, but only once the sweep
 * interval has passed since the last scan. Every public method is synchronized on the instance.
 */
package com.hp.mw.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A synchronized map whose entries expire a given time after they were put; expired entries are
 * swept out at most once per sweep interval.
 */
public class HashCache {
  private final Map<Object, Entry> m_entries;
  private final long m_lifetime;
  private final long m_sweepInterval;
  private long m_lastSweep = System.currentTimeMillis();

  public HashCache(int initialCapacity, float loadFactor, long lifetime, long sweepInterval) {
    m_entries = new HashMap<Object, Entry>(initialCapacity, loadFactor);
    m_lifetime = lifetime;
    m_sweepInterval = sweepInterval;
  }

  public synchronized boolean containsKey(Object key) {
    // A key mapped to null reads as absent, since get returns null for it too.
    return get(key) != null;
  }

  public synchronized Object get(Object key) {
    final Entry entry = m_entries.get(key);
    if (entry == null) {
      return null;
    }
    // Expiry is inclusive: with lifetime 1000, an entry put at t=5000 is gone from t=6000.
    if (entry.isExpired(System.currentTimeMillis())) {
      m_entries.remove(key);
      return null;
    }
    return entry.m_value;
  }

  public synchronized Object put(Object key, Object value) {
    final long now = System.currentTimeMillis();
    // With a sweep interval of 0, every put scans the whole map.
    if (now - m_lastSweep >= m_sweepInterval) {
      m_lastSweep = now;
      for (Iterator<Entry> i = m_entries.values().iterator(); i.hasNext();) {
        if (i.next().isExpired(now)) {
          i.remove();
        }
      }
    }
    final Entry previous = m_entries.put(key, new Entry(value, now));
    // Returns the old value even if it had expired but was not yet removed.
    return previous == null ? null : previous.m_value;
  }

  private final class Entry {
    final Object m_value;
    final long m_time;

    Entry(Object value, long time) {
      m_value = value;
      m_time = time;
    }

    boolean isExpired(long now) {
      return now - m_time >= m_lifetime;
    }
  }
}
