/*
 * Checks lookups in the bundle whose base name is this test class's name: formatted texts, integer
 * and boolean settings with defaults, and fallbacks that return text instead of throwing. A
 * localized MBean exception formats its message from the same bundle and keeps that message
 * through serialization.
 */
package com.hp.mw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hp.mw.jmx.LocalizedMBeanException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {
  private static final String BASE = ResourceManagerTest.class.getName();

  @Test
  void readsTextsAndSettingsAndFallsBackWithoutThrowing() {
    assertEquals("Hello Ann, it's 3", ResourceManager.formatString(BASE, "1", "Ann", 3));
    assertEquals(42, ResourceManager.getInteger(BASE, "count", 7));
    // The value under "bad" isn't a valid integer or boolean, so the given default comes back each
    // time.
    assertEquals(7, ResourceManager.getInteger(BASE, "bad", 7));
    assertEquals(true, ResourceManager.getBoolean(BASE, "flag", false));
    assertEquals(true, ResourceManager.getBoolean(BASE, "bad", true));
    assertEquals("dflt", ResourceManager.getString(BASE, "missing", "dflt"));
    assertEquals("dflt", ResourceManager.getString("no.such.Bundle", "count", "dflt"));
    // A missing bundle yields base#key followed by the arguments in brackets; a pattern that can't
    // be formatted yields the same form prefixed with "Invalid resource".
    assertEquals("no.such.Bundle#k [a]", ResourceManager.formatString("no.such.Bundle", "k", "a"));
    assertEquals("Invalid resource " + BASE + "#broken [a]", ResourceManager.formatString(BASE, "broken", "a"));
    // When the key is missing, this overload formats the given fallback pattern, so "T {0}" with x
    // gives "T x".
    assertEquals("T x", ResourceManager.formatString(BASE, Locale.ROOT, "missing", "T {0}", new Object[] {"x"}));
  }

  @Test
  void exceptionsShowTheirTextsAndCarryThemAcrossTheWire() throws Exception {
    final Exception cause = new Exception("inner");
    // Key "1" with arguments Bo and now is formatted like the text above, and the cause is kept as
    // given.
    final LocalizedMBeanException mbean = new LocalizedMBeanException(BASE, "1", cause, "Bo", "now");
    assertEquals("Hello Bo, it's now", mbean.getMessage());
    assertSame(cause, mbean.getCause());

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(mbean);
    }
    // Serializing and reading the exception back through object streams must leave the formatted
    // message unchanged.
    final Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("Hello Bo, it's now", ((Exception) copy).getMessage());
  }
}
