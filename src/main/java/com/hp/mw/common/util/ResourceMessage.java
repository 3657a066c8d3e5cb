package com.hp.mw.common.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A message held as a resource base name, a key and its arguments; the text is looked up through
 * ResourceManager when it is shown, in the locale asked for.
 */
public class ResourceMessage implements Serializable {
  public static final String CLASS = ResourceMessage.class.getName();

  private final String m_baseName;
  private final String m_key;
  private final Object[] m_arguments;

  public ResourceMessage(String baseName, String key, Object... arguments) {
    m_baseName = baseName;
    m_key = key;
    m_arguments = arguments;
  }

  public ResourceMessage(String baseName, int key, Object... arguments) {
    this(baseName, Integer.toString(key), arguments);
  }

  public String toString(Locale locale) {
    try {
      final String text = ResourceManager.formatString(m_baseName, locale, m_key, null, m_arguments);
      if (text != null) {
        return text;
      }
    } catch (IllegalArgumentException e) {
      return ResourceManager.getInvalidResourceString(m_baseName, locale, m_key, m_arguments);
    }
    return ResourceManager.getMissingResourceString(m_baseName, locale, m_key, m_arguments);
  }

  public String toString() {
    return toString(Locale.getDefault());
  }
}
