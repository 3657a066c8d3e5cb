package com.hp.mw.common.util.logging;

/**
 * Writes log messages to an output.
 */
public interface LogWriter {
  void write(LogMessage message);
}
