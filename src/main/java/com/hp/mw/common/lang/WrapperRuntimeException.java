package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceMessage;

/**
 * An unchecked exception with a localized message, wrapping a throwable that the calling method
 * may not declare.
 */
public class WrapperRuntimeException extends RuntimeException {
  public static final String CLASS = WrapperRuntimeException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public WrapperRuntimeException(String baseName, String key, Throwable cause) {
    super(cause);
    m_resourceMessage = new ResourceMessage(baseName, key);
  }

  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
