/*
 * An IllegalArgumentException whose message is resolved from a resource bundle by key, with
 * arguments filled in, on each read.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceMessage;

/**
 * IllegalArgumentException with a localized message.
 */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {
  public static final String CLASS = LocalizedIllegalArgumentException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public LocalizedIllegalArgumentException(String baseName, int key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /**
   * String-key form for bundles whose keys are not numbers; the int form turns its key into a
   * decimal string.
   */
  public LocalizedIllegalArgumentException(String baseName, String key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /**
   * Formatted in the default locale at each call, so the text follows locale changes made after
   * construction.
   */
  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
