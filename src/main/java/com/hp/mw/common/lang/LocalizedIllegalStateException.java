/*
 * An IllegalStateException holding a bundle base name, key and arguments, turned into message text
 * only when it is asked for.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceMessage;

/**
 * IllegalStateException with a localized message.
 */
public class LocalizedIllegalStateException extends IllegalStateException {
  public static final String CLASS = LocalizedIllegalStateException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public LocalizedIllegalStateException(String baseName, int key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /**
   * Use this form when the bundle key is a name rather than a number.
   */
  public LocalizedIllegalStateException(String baseName, String key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /**
   * Never null: a bad pattern or a missing key yields a fallback text naming the base name and
   * key.
   */
  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
