package com.hp.mw.common.util.logging;

/**
 * A log level. Each level has a name, a code and a bit; a level used as a threshold enables its
 * own bit and those of all more severe levels (its mask).
 */
public final class LogLevel {
  private static final LogLevel[] s_levels = new LogLevel[7];
  private static int s_count = 0;

  static final LogLevel FLOW = new LogLevel("FLOW", 0);
  static final LogLevel DEBUG = new LogLevel("DEBUG", 10);
  static final LogLevel INFO = new LogLevel("INFO", 20);
  static final LogLevel STATUS = new LogLevel("STATUS", 25);
  static final LogLevel WARNING = new LogLevel("WARNING", 30);
  static final LogLevel ERROR = new LogLevel("ERROR", 40);
  static final LogLevel CRITICAL = new LogLevel("CRITICAL", 50);

  private final String m_name;
  private final int m_code;
  private final int m_bit;

  private LogLevel(String name, int code) {
    m_name = name;
    m_code = code;
    m_bit = 1 << s_count;
    s_levels[s_count++] = this;
  }

  /** True when level is at or above threshold. */
  public static boolean isEnabled(LogLevel level, LogLevel threshold) {
    return (threshold.getMask() & level.m_bit) != 0;
  }

  /** The level of that name (any case), or null. */
  public static LogLevel getByName(String name) {
    for (int i = 0; i < s_levels.length; i++) {
      if (s_levels[i].m_name.equalsIgnoreCase(name)) {
        return s_levels[i];
      }
    }
    return null;
  }

  /** The level whose code is that decimal number, or null. */
  public static LogLevel getByCode(String code) {
    for (int i = 0; i < s_levels.length; i++) {
      if (Integer.toString(s_levels[i].m_code).equals(code)) {
        return s_levels[i];
      }
    }
    return null;
  }

  /** The level whose mask is that decimal number, or null. */
  public static LogLevel getByMask(String mask) {
    for (int i = 0; i < s_levels.length; i++) {
      if (Integer.toString(s_levels[i].getMask()).equals(mask)) {
        return s_levels[i];
      }
    }
    return null;
  }

  public String getName() {
    return m_name;
  }

  private int getMask() {
    return (1 << s_levels.length) - m_bit;
  }

  public String toString() {
    return m_name;
  }
}
