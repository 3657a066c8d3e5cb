/*
 * Builds LogMessageImpl messages for this channel and passes each one at or above the channel's
 * level to every writer attached to it. The convenience methods fill a message's base name, key,
 * arguments and throwable first, and then all of them funnel into log(LogMessage).
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.logging.AbstractLogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogValues;
import com.hp.mw.common.util.logging.LogWriter;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.util.logging.MutableLogChannel;
import com.hp.mw.common.util.logging.MutableLogHandler;

import java.util.Enumeration;
import java.util.Map;

/**
 * The channel of LogHandlerImpl: builds LogMessageImpl messages and hands those at or above its
 * level to each attached writer.
 */
public class LogChannelImpl extends AbstractLogChannel {
  public LogChannelImpl(MutableLogHandler handler, MutableLogChannel parent, String name,
      LogLevel level) {
    super(handler, parent, name, level);
  }

  public LogValues getValues(Map values) {
    return new LogValuesImpl(values);
  }

  /**
   * The id is not used; the message copies the given values only when they are a LogValuesImpl.
   */
  public LogMessage getMessage(LogLevel level, String id, LogValues values) {
    return new LogMessageImpl(this, level, values);
  }

  public void log(LogMessage message) {
    // A message below the channel's level reaches no writer.
    if (LogLevel.isEnabled(message.getLevel(), getLevel())) {
      for (Enumeration e = writers(); e.hasMoreElements();) {
        ((LogWriter) e.nextElement()).write(message);
      }
    }
  }

  public void log(LogLevel level, String source, LogValues values) {
    final LogMessage message = getMessage(level, null, values);
    // The "$DEFAULT$" source, like null, leaves the message without a base name, so the formatter
    // prints its arguments instead of bundle text.
    if (source != null && !source.equals("$DEFAULT$")) {
      message.setBaseName(source);
    }
    log(message);
  }

  /**
   * argc says how many of arg1 to arg10 become arguments, from 0 to 10; for example, argc 2 adds
   * only arg1 and arg2.
   */
  protected void logImpl(int argc, LogLevel level, String source, String key, Throwable t,
      Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7,
      Object arg8, Object arg9, Object arg10) {
    final LogMessage message = getMessage(level, null, null);
    // The key is set only together with a base name, because the formatter uses bundle text only
    // when both are present.
    if (source != null && !source.equals("$DEFAULT$")) {
      message.setBaseName(source);
      message.setKey(key);
    }
    final Object[] arguments = {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10};
    for (int i = 0; i < argc; i++) {
      message.addValue(arguments[i]);
    }
    message.setThrowable(t);
    log(message);
  }

  /** Logs a FLOW message whose arguments are the marker, the source, the key and the result. */
  protected void flowImpl(String source, String key, Object result, String type) {
    // The message has no base name, so its text is the non-null arguments joined by spaces: type
    // "$EXIT$", source "Foo", key "run" and result 7 give "$EXIT$ Foo run 7". The type must not be
    // null.
    final LogMessage message = getMessage(LogConstants.LOG_LEVEL_FLOW, null, null);
    message.addValue(type);
    message.addValue(source);
    message.addValue(key);
    if (type.equals("$EXIT$")) {
      message.addValue(result);
    }
    log(message);
  }

  /**
   * The logger is built on this channel and carries the channel's own name.
   */
  public Logger getLogger() {
    return new Logger(this, getName());
  }

  public Logger getLogger(String channel) {
    return new Logger(this, channel);
  }
}
