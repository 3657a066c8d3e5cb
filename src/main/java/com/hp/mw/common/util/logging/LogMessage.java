package com.hp.mw.common.util.logging;

/**
 * A message built by a channel. The base name and key name its text in a resource bundle; they are
 * held as the values "$BASENAME$" and "$KEY$" (a String).
 */
public interface LogMessage extends LogValues {
  LogLevel getLevel();

  void setBaseName(String baseName);

  void setKey(int key);

  void setKey(String key);

  void setThrowable(Throwable t);

  Throwable getThrowable();

  boolean hasThrowable();

  /** Hands the message to the channel that made it. */
  void log();
}
