package com.hp.mw.common.net;

import java.io.File;

/**
 * URL helpers.
 */
public final class URLUtils {
  public static final String CLASS = URLUtils.class.getName();

  private URLUtils() {
  }

  /** The file: URL text of a local path, made absolute; '!' and '/' are left as they are. */
  public static String getFileURL(String path) {
    final String absolute = new File(path).getAbsolutePath().replace(File.separatorChar, '/');
    return absolute.startsWith("/") ? "file:" + absolute : "file:/" + absolute;
  }
}
