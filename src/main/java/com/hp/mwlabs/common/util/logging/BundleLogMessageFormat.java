package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.ResourceMessage;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats a log message as "[date] LEVEL base: text". A message with a base name and a key takes
 * its text from the base's resource bundle; other messages show their arguments. Stack traces of
 * the message's throwable and of throwable arguments follow.
 */
public class BundleLogMessageFormat {
  private final List<StringBuffer> m_buffers = new ArrayList<StringBuffer>();

  public BundleLogMessageFormat() {
  }

  public String format(LogMessage message, Locale locale) {
    if (locale == null) {
      locale = getLocale();
    }
    final String baseName = (String) message.getValue("$BASENAME$");
    final String key = (String) message.getValue("$KEY$");
    final Object[] arguments = message.getArguments();
    final StringBuffer sb = getBuffer();
    sb.append('[').append(getDateFormat(locale).format(new Date())).append("] ");
    sb.append(message.getLevel().getName());
    if (baseName != null) {
      sb.append(' ').append(baseName);
    }
    sb.append(": ");
    if (baseName != null && key != null) {
      sb.append(new ResourceMessage(baseName, key, arguments).toString(locale));
    } else {
      String separator = "";
      for (int i = 0; i < arguments.length; i++) {
        if (arguments[i] != null) {
          sb.append(separator).append(arguments[i]);
          separator = " ";
        }
      }
    }
    appendThrowables(sb, message.getLevel(), message, locale);
    final String result = sb.toString();
    putBuffer(sb);
    return result;
  }

  protected Locale getLocale() {
    return Locale.getDefault();
  }

  /** An empty buffer, from the pool when it has one. */
  protected synchronized StringBuffer getBuffer() {
    return m_buffers.isEmpty() ? new StringBuffer() : m_buffers.remove(m_buffers.size() - 1);
  }

  /** Empties the buffer and returns it to the pool. */
  protected synchronized void putBuffer(StringBuffer buffer) {
    buffer.setLength(0);
    m_buffers.add(buffer);
  }

  protected DateFormat getDateFormat(Locale locale) {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
  }

  /** Appends the stack trace of the message's throwable and of each throwable argument. */
  protected void appendThrowables(StringBuffer sb, LogLevel level, LogMessage message,
      Locale locale) {
    final Object[] arguments = message.getArguments();
    final List<Object> throwables = new ArrayList<Object>();
    throwables.add(message.getThrowable());
    throwables.addAll(Arrays.asList(arguments));
    for (Object t : throwables) {
      if (t instanceof Throwable) {
        final StringWriter trace = new StringWriter();
        ((Throwable) t).printStackTrace(new PrintWriter(trace));
        sb.append(System.lineSeparator()).append(trace.toString().trim());
      }
    }
  }
}
