package com.hp.mw.common.util.logging;

import com.hp.mw.common.lang.WrapperException;

/**
 * A failure to change a log channel's writers.
 */
public class LogException extends WrapperException {
  public static final String CLASS = LogException.class.getName();

  public LogException(String baseName, int key, Object... arguments) {
    super(baseName, key, (Throwable) null, arguments);
  }
}
