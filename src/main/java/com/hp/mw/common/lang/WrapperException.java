package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceMessage;

/**
 * A checked exception with a localized message that may wrap the throwable that caused it.
 */
public class WrapperException extends Exception {
  public static final String CLASS = WrapperException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public WrapperException(String baseName, int key, Throwable cause, Object... arguments) {
    this(baseName, Integer.toString(key), cause, arguments);
  }

  public WrapperException(String baseName, String key, Throwable cause, Object... arguments) {
    super(cause);
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /** The wrapped throwable, or null when there is none. */
  public Throwable getRootCause() {
    return getCause();
  }

  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
