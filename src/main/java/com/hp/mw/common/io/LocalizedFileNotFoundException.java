/*
 * Carries a bundle base name, a numeric key and arguments, and turns them into the exception's
 * message each time it is read.
 */
package com.hp.mw.common.io;

import com.hp.mw.common.util.ResourceMessage;

/**
 * java.io.FileNotFoundException with a localized message.
 */
public class LocalizedFileNotFoundException extends java.io.FileNotFoundException {
  public static final String CLASS = LocalizedFileNotFoundException.class.getName();

  protected ResourceMessage m_resourceMessage;

  /**
   * The superclass gets no detail message, so all text comes from getMessage.
   */
  public LocalizedFileNotFoundException(String baseName, int key, Object... arguments) {
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
