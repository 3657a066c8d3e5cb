package com.hp.mw.common.util.logging;

import com.hp.mwlabs.common.util.logging.LogHandlerImpl;

/**
 * Gives log channels from LogHandlerFactory's handler. It never returns null and never throws:
 * when the handler fails, a channel of a handler of its own is given.
 */
public abstract class LogChannelFactory {
  public static final String CLASS = LogChannelFactory.class.getName();

  private static LogHandler s_fallback = null;

  public static LogChannel getChannel() {
    return getChannel("default");
  }

  public static LogChannel getChannel(String name) {
    LogChannel channel = null;
    try {
      final LogHandler handler = LogHandlerFactory.getHandler();
      if (handler != null) {
        channel = handler.getChannel(name);
      }
    } catch (RuntimeException | LinkageError e) {
      // fall back below
    }
    if (channel == null) {
      synchronized (CLASS) {
        if (s_fallback == null) {
          s_fallback = new LogHandlerImpl();
        }
      }
      channel = s_fallback.getChannel(name);
    }
    return channel;
  }
}
