/*
 * Binds a channel to one source, so callers give only a key and five arguments; each method
 * forwards them unchanged to the channel's method of the same name.
 */
package com.hp.mw.common.util.logging;

/**
 * Logs keyed messages of one source (a resource base name) to a channel.
 */
public class Logger {
  private final LogChannel m_channel;
  private final String m_source;

  /**
   * Neither argument is checked; a null channel fails only when a logging method runs.
   */
  public Logger(LogChannel channel, String source) {
    m_channel = channel;
    m_source = source;
  }

  public void info(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
    m_channel.info(m_source, key, arg1, arg2, arg3, arg4, arg5);
  }

  public void warn(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
    m_channel.warn(m_source, key, arg1, arg2, arg3, arg4, arg5);
  }

  public void error(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
    m_channel.error(m_source, key, arg1, arg2, arg3, arg4, arg5);
  }
}
