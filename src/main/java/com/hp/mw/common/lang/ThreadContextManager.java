package com.hp.mw.common.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread context properties; a new thread starts with a copy of its parent's.
 */
public final class ThreadContextManager {
  public static final String CLASS = ThreadContextManager.class.getName();

  private static final InheritableThreadLocal<Map<String, Object>> s_properties =
      new InheritableThreadLocal<Map<String, Object>>() {
        protected Map<String, Object> initialValue() {
          return new HashMap<String, Object>();
        }

        protected Map<String, Object> childValue(Map<String, Object> parentValue) {
          return new HashMap<String, Object>(parentValue);
        }
      };

  private ThreadContextManager() {
  }

  public static Object getContextProperty(String name, Object defaultValue) {
    final Object value = s_properties.get().get(name);
    return value == null ? defaultValue : value;
  }

  /** Sets a property of the current thread's context; a null value removes it. */
  public static void setContextProperty(String name, Object value) {
    if (value == null) {
      s_properties.get().remove(name);
    } else {
      s_properties.get().put(name, value);
    }
  }
}
