package com.hp.mwlabs.common.lang;

/**
 * An int holder that can be changed in place and used as a monitor. It takes no lock of its own;
 * callers synchronize on it.
 */
public class MutableInteger {
  private volatile int m_value;

  public MutableInteger(int value) {
    m_value = value;
  }

  public int intValue() {
    return m_value;
  }

  public int get() {
    return m_value;
  }

  /** Sets the value and returns the previous one. */
  public int set(int value) {
    final int previous = m_value;
    m_value = value;
    return previous;
  }
}
