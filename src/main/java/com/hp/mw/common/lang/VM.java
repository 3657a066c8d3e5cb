package com.hp.mw.common.lang;

/**
 * Facts about the running virtual machine.
 */
public final class VM {
  public static final String CLASS = VM.class.getName();

  private VM() {
  }

  /** The running Java version, or "?.?.?" when it cannot be read. */
  public static String getRuntimeVersion() {
    try {
      final String version = System.getProperty("java.version");
      return version == null ? "?.?.?" : version;
    } catch (SecurityException e) {
      return "?.?.?";
    }
  }
}
