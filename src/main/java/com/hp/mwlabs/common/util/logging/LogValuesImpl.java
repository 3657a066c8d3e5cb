package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.logging.LogValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values in a map and positional arguments in a list.
 */
public class LogValuesImpl implements LogValues {
  private final Map<String, Object> m_values = new HashMap<String, Object>();
  private final List<Object> m_arguments = new ArrayList<Object>();

  /** Starts with the given named values, if any. */
  public LogValuesImpl(Map values) {
    if (values != null) {
      m_values.putAll(values);
    }
  }

  /** Starts with a copy of the given values, if any. */
  public LogValuesImpl(LogValues values) {
    if (values instanceof LogValuesImpl) {
      m_values.putAll(((LogValuesImpl) values).m_values);
      m_arguments.addAll(((LogValuesImpl) values).m_arguments);
    }
  }

  public Object getValue(String name) {
    return m_values.get(name);
  }

  public void setValue(String name, Object value) {
    if (value == null) {
      m_values.remove(name);
    } else {
      m_values.put(name, value);
    }
  }

  public void addValue(Object value) {
    m_arguments.add(value);
  }

  public int getValueCount() {
    return m_values.size() + m_arguments.size();
  }

  public Object[] getArguments() {
    return m_arguments.toArray();
  }
}
