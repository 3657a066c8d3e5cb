package com.hp.mw.common.util.logging;

/**
 * A handler that owns named writers, which its channels attach.
 */
public interface MutableLogHandler extends LogHandler {
  boolean hasWriter(String name);

  LogWriter getWriter(String name);
}
