/*
 * A message that a LogChannelImpl creates and that log() passes back to that channel for its level
 * check. It stores the base name and key as the named values "$BASENAME$" and "$KEY$", which
 * BundleLogMessageFormat reads. The throwable is kept apart from the values.
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogValues;

/**
 * A log message made by a LogChannelImpl, to which log() hands it back.
 */
public class LogMessageImpl extends LogValuesImpl implements LogMessage {
  private final LogChannelImpl m_channel;
  private final LogLevel m_level;
  private Throwable m_throwable;

  public LogMessageImpl(LogChannelImpl channel, LogLevel level, LogValues values) {
    super(values);
    m_channel = channel;
    m_level = level;
  }

  public LogLevel getLevel() {
    return m_level;
  }

  public void setBaseName(String baseName) {
    // Passing null removes the value, so the message loses its base name.
    setValue("$BASENAME$", baseName);
  }

  public void setKey(int key) {
    // For example, key 42 is stored as the string "42".
    setKey(Integer.toString(key));
  }

  public void setKey(String key) {
    setValue("$KEY$", key);
  }

  public void setThrowable(Throwable t) {
    m_throwable = t;
  }

  public Throwable getThrowable() {
    return m_throwable;
  }

  public boolean hasThrowable() {
    return m_throwable != null;
  }

  public void log() {
    m_channel.log(this);
  }
}
