package com.hp.mw.common.util;

/**
 * Names a class that an application needs, with a description and where it can be had.
 */
public class RequiredClassDescriptor {
  private final String m_packageName;
  private final String m_className;
  private final String m_description;
  private final String m_location;

  public RequiredClassDescriptor(String packageName, String className, String description,
      String location) {
    m_packageName = packageName;
    m_className = className;
    m_description = description;
    m_location = location;
  }

  public String getPackageName() {
    return m_packageName;
  }

  public String getClassName() {
    return m_className;
  }

  public String getDescription() {
    return m_description;
  }

  public String getLocation() {
    return m_location;
  }
}
