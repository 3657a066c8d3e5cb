package com.hp.mw.common.util.logging;

/**
 * Supplies the log channels.
 */
public interface LogHandler {
  LogChannel getChannel(String name);
}
