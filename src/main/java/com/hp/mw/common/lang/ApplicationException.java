package com.hp.mw.common.lang;

/**
 * Thrown when an application cannot start or run; the key is a message number in the base's bundle.
 */
public class ApplicationException extends WrapperException {
  public static final String CLASS = ApplicationException.class.getName();

  public ApplicationException(String baseName, int key, Object... arguments) {
    super(baseName, key, (Throwable) null, arguments);
  }

  public ApplicationException(String baseName, int key, Throwable cause, Object... arguments) {
    super(baseName, key, cause, arguments);
  }
}
