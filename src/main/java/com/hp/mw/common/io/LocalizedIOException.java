/*
 * An IOException whose text is looked up in a resource bundle by numeric key and filled in with
 * arguments when read, and which can carry the throwable that caused it.
 */
package com.hp.mw.common.io;

import com.hp.mw.common.util.ResourceMessage;

import java.io.IOException;

/**
 * IOException with a localized message, optionally wrapping its cause.
 */
public class LocalizedIOException extends IOException {
  public static final String CLASS = LocalizedIOException.class.getName();

  protected ResourceMessage m_resourceMessage;

  public LocalizedIOException(String baseName, int key, Object... arguments) {
    // The cast makes null the cause of the four-argument constructor instead of the first vararg.
    this(baseName, key, (Throwable) null, arguments);
  }

  public LocalizedIOException(String baseName, int key, Throwable cause, Object... arguments) {
    // super(cause) also sets the superclass message from the cause, but getMessage below overrides
    // it.
    super(cause);
    m_resourceMessage = new ResourceMessage(baseName, key, arguments);
  }

  public String getMessage() {
    return m_resourceMessage.toString();
  }
}
