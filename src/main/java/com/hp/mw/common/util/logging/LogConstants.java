/*
 * Interface constants that expose the package-private LogLevel instances, from least severe FLOW
 * to most severe CRITICAL, to code outside the package.
 */
package com.hp.mw.common.util.logging;

/**
 * The standard log levels.
 */
public interface LogConstants {
  LogLevel LOG_LEVEL_FLOW = LogLevel.FLOW;
  LogLevel LOG_LEVEL_DEBUG = LogLevel.DEBUG;
  LogLevel LOG_LEVEL_INFO = LogLevel.INFO;
  LogLevel LOG_LEVEL_STATUS = LogLevel.STATUS;
  LogLevel LOG_LEVEL_WARNING = LogLevel.WARNING;
  LogLevel LOG_LEVEL_ERROR = LogLevel.ERROR;
  LogLevel LOG_LEVEL_CRITICAL = LogLevel.CRITICAL;
}
