package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogWriter;
import com.hp.mw.common.util.logging.MutableLogHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The default log handler. It owns the writer "stderr", and "file" when the system property
 * com.hp.mw.common.util.logging.file names a file (appended to). Its channels write to "file" if
 * there is one, else to "stderr", from the level the system property
 * com.hp.mw.common.util.logging.level names (a level name such as DEBUG; WARNING by default).
 * The writers format with the class com.hp.mw.common.util.logging.format names (a
 * BundleLogMessageFormat by default).
 */
public class LogHandlerImpl implements MutableLogHandler {
  public static final String CLASS = LogHandlerImpl.class.getName();
  public static final String FILE_PROPERTY = "com.hp.mw.common.util.logging.file";
  public static final String LEVEL_PROPERTY = "com.hp.mw.common.util.logging.level";
  public static final String FORMAT_PROPERTY = "com.hp.mw.common.util.logging.format";

  private final Map<String, LogWriter> m_writers = new HashMap<String, LogWriter>();
  private final Map<String, LogChannel> m_channels = new HashMap<String, LogChannel>();
  private final String m_level = System.getProperty(LEVEL_PROPERTY);
  private final String m_writer;

  public LogHandlerImpl() {
    BundleLogMessageFormat format = new BundleLogMessageFormat();
    try {
      format = (BundleLogMessageFormat) ClassUtils.loadClass(BundleLogMessageFormat.class,
          System.getProperty(FORMAT_PROPERTY, BundleLogMessageFormat.class.getName())).newInstance();
    } catch (Exception e) {
      // an unknown class keeps BundleLogMessageFormat
    }
    m_writers.put("stderr", new StreamLogWriter("stderr", System.err, format));
    final String file = System.getProperty(FILE_PROPERTY);
    if (file != null) {
      try {
        m_writers.put("file", new StreamLogWriter(file,
            new PrintStream(new FileOutputStream(file, true), true), format));
      } catch (IOException e) {
        System.err.println("Cannot open log file " + file + ": " + e);
      }
    }
    m_writer = m_writers.containsKey("file") ? "file" : "stderr";
  }

  public synchronized LogChannel getChannel(String name) {
    LogChannel channel = m_channels.get(name);
    if (channel == null) {
      final LogChannelImpl created = new LogChannelImpl(this, null, name, LogConstants.LOG_LEVEL_WARNING);
      try {
        if (m_level != null) {
          created.setLevelName(m_level);
        }
      } catch (IllegalArgumentException e) {
        // an unknown level name keeps WARNING
      }
      try {
        created.addWriter(m_writer);
      } catch (LogException e) {
        // the writer is this handler's own, so it is always there
      }
      channel = created;
      m_channels.put(name, channel);
    }
    return channel;
  }

  public synchronized boolean hasWriter(String name) {
    return m_writers.containsKey(name);
  }

  public synchronized LogWriter getWriter(String name) {
    return m_writers.get(name);
  }
}
