/*
 * Writes each message as one line of formatted text to a print stream and flushes after every
 * message.
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogWriter;

import java.io.PrintStream;

/**
 * Writes each message as formatted by a BundleLogMessageFormat to a stream, and flushes it.
 */
public class StreamLogWriter implements LogWriter {
  private final String m_name;
  private final PrintStream m_stream;
  private final BundleLogMessageFormat m_format;

  public StreamLogWriter(String name, PrintStream stream, BundleLogMessageFormat format) {
    m_name = name;
    m_stream = stream;
    m_format = format;
  }

  public void write(LogMessage message) {
    // Formatting happens outside the lock, and the null locale makes the formatter use the default
    // locale.
    final String text = m_format.format(message, null);
    // Writers that lock the same stream cannot interleave their lines.
    synchronized (m_stream) {
      m_stream.println(text);
      m_stream.flush();
    }
  }

  public String toString() {
    return m_name;
  }
}
