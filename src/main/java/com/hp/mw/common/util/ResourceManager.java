package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up texts and settings in the per-class .properties bundles (base name = the class name).
 * A missing bundle or key gives the default; nothing here throws for a missing resource.
 */
public final class ResourceManager {
  public static final String CLASS = ResourceManager.class.getName();

  private static final ResourceBundle.Control PROPERTIES =
      ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  private ResourceManager() {
  }

  public static String getString(String baseName, String key, String defaultValue) {
    final String value = lookup(baseName, Locale.getDefault(), key);
    return value == null ? defaultValue : value;
  }

  public static boolean getBoolean(String baseName, String key, boolean defaultValue) {
    final String value = lookup(baseName, Locale.getDefault(), key);
    if (value == null || !(value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
      return defaultValue;
    }
    return Boolean.parseBoolean(value.trim());
  }

  public static int getInteger(String baseName, String key, int defaultValue) {
    final String value = lookup(baseName, Locale.getDefault(), key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The text for key with the arguments put in, or the missing-resource text; never null. */
  public static String formatString(String baseName, String key, Object... arguments) {
    return new ResourceMessage(baseName, key, arguments).toString();
  }

  /**
   * Formats the bundle text for key, or template when there is none, with MessageFormat. Returns
   * null when there is no text; throws IllegalArgumentException for a bad pattern or argument.
   */
  public static String formatString(String baseName, Locale locale, String key, String template,
      Object[] arguments) {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    String text = lookup(baseName, locale, key);
    if (text == null) {
      text = template;
    }
    if (text == null) {
      return null;
    }
    return new MessageFormat(text, locale).format(arguments == null ? new Object[0] : arguments);
  }

  public static String getInvalidResourceString(String baseName, Locale locale, String key,
      Object[] arguments) {
    return "Invalid resource " + getMissingResourceString(baseName, locale, key, arguments);
  }

  public static String getMissingResourceString(String baseName, Locale locale, String key,
      Object[] arguments) {
    final String text = baseName + "#" + key;
    return arguments == null || arguments.length == 0 ? text : text + " " + Arrays.asList(arguments);
  }

  private static String lookup(String baseName, Locale locale, String key) {
    if (baseName == null || key == null) {
      return null;
    }
    final ClassLoader context = Thread.currentThread().getContextClassLoader();
    final ClassLoader[] loaders = {context, ResourceManager.class.getClassLoader()};
    for (int i = 0; i < loaders.length; i++) {
      if (loaders[i] == null || (i > 0 && loaders[i] == context)) {
        continue;
      }
      try {
        final ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, loaders[i], PROPERTIES);
        return bundle.containsKey(key) ? bundle.getString(key) : null;
      } catch (MissingResourceException e) {
        // try the next loader
      }
    }
    return null;
  }
}
