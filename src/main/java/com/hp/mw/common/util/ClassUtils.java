package com.hp.mw.common.util;

/**
 * Class loader look-ups and class loading by name. Logs nothing: the logging set-up uses it.
 */
public final class ClassUtils {
  public static final String CLASS = ClassUtils.class.getName();

  private ClassUtils() {
  }

  /** The loader of type, else the context class loader, else the system class loader. */
  public static ClassLoader getClassLoader(Class type) {
    ClassLoader loader = type.getClassLoader();
    if (loader == null) {
      loader = Thread.currentThread().getContextClassLoader();
    }
    return loader == null ? ClassLoader.getSystemClassLoader() : loader;
  }

  public static ClassLoader getClassLoader(Object object) {
    return getClassLoader(object.getClass());
  }

  public static Class loadClass(Class type, String name) throws ClassNotFoundException {
    return loadClass(type, name, null);
  }

  /**
   * Loads the class name through loader (the context class loader when null), else through
   * type's loader; the class must be a type.
   */
  public static Class loadClass(Class type, String name, ClassLoader loader)
      throws ClassNotFoundException {
    if (loader == null) {
      loader = Thread.currentThread().getContextClassLoader();
    }
    Class result = null;
    if (loader != null) {
      try {
        result = Class.forName(name, true, loader);
      } catch (ClassNotFoundException e) {
        // try type's loader
      }
    }
    if (result == null) {
      result = Class.forName(name, true, getClassLoader(type));
    }
    if (!type.isAssignableFrom(result)) {
      throw new ClassCastException(name + " is not a " + type.getName());
    }
    return result;
  }
}
