/*
 * A ClassNotFoundException whose text comes from a resource bundle, found by numeric key and
 * formatted with the given arguments each time the message is read.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceMessage;

/**
 * ClassNotFoundException with a localized message.
 */
public class LocalizedClassNotFoundException extends ClassNotFoundException {
  public static final String CLASS = LocalizedClassNotFoundException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public LocalizedClassNotFoundException(String baseName, int key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  /**
   * A missing bundle or key yields a "baseName#key" text rather than null.
   */
  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
