package com.hp.mw.common.util.logging;

/**
 * Values of a log message: named values and positional arguments.
 */
public interface LogValues {
  Object getValue(String name);

  /** Sets a named value; null removes it. */
  void setValue(String name, Object value);

  /** Appends a positional argument. */
  void addValue(Object value);

  /** The number of named values and arguments together. */
  int getValueCount();

  /** The positional arguments in the order they were added. */
  Object[] getArguments();
}
