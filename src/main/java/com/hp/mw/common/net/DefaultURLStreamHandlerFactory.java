package com.hp.mw.common.net;

import com.hp.mw.common.util.ClassUtils;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the handler com.hp.mwlabs.common.net.&lt;protocol&gt;.Handler for a protocol, or null when
 * there is none, so that the JDK's own handlers serve the other protocols.
 */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {
  public static final String CLASS = DefaultURLStreamHandlerFactory.class.getName();

  private final Map<String, URLStreamHandler> m_handlers = new HashMap<String, URLStreamHandler>();

  public synchronized URLStreamHandler createURLStreamHandler(String protocol) {
    if (!m_handlers.containsKey(protocol)) {
      URLStreamHandler handler = null;
      try {
        handler = (URLStreamHandler) ClassUtils.loadClass(URLStreamHandler.class,
            "com.hp.mwlabs.common.net." + protocol + ".Handler").getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        // no handler of our own for this protocol
      }
      m_handlers.put(protocol, handler);
    }
    return m_handlers.get(protocol);
  }
}
