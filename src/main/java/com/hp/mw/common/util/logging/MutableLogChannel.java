package com.hp.mw.common.util.logging;

/**
 * A channel whose level and writers can be changed.
 */
public interface MutableLogChannel extends LogChannel {
  void setLevel(LogLevel level);

  /** Attaches the handler's writer of that name. */
  void addWriter(String name) throws LogException;

  void removeWriter(String name) throws LogException;
}
