/*
 * Declares what a log channel offers: building a message tagged with a level for the caller to
 * fill and send, and logging keyed entries with a fixed number of arguments, either at a given
 * level or as info, warning or error.
 */
package com.hp.mw.common.util.logging;

/**
 * A named log channel; messages under its level threshold are dropped.
 */
public interface LogChannel {
  /**
   * The caller fills the returned message and calls its log() to hand it back to this channel.
   */
  LogMessage getMessage(LogLevel level);

  void log(LogLevel level, String source, int key, Object arg1);

  void log(LogLevel level, String source, int key, Object arg1, Object arg2);

  void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4);

  void log(LogLevel level, Object arg1, Object arg2);

  void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);

  void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);

  void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);

  Logger getLogger(String channel);
}
