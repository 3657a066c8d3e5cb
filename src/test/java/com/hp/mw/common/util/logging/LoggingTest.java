/*
 * Checks that a log channel writes through a file handler installed for the current thread, only
 * at or above the configured level, and resolves keyed messages from resource bundles. It also
 * checks that attaching and detaching writers and setting the process-wide handler throw on
 * misuse. useFileHandler passes the file and level to the handler through system properties that
 * the handler takes when it is built. The properties are then cleared, and dropHandler removes the
 * thread's handler after each test so that the next test starts without one.
 */
package com.hp.mw.common.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoggingTest {
  /**
   * The thread-context key under which the channel factory finds this thread's handler.
   */
  public static final String HANDLER = "com.hp.mw.common.util.logging.handler";

  /** Makes this thread's channels write to file from the given level, as the settings say. */
  public static void useFileHandler(Path file, String level) {
    System.setProperty(LogHandlerImpl.FILE_PROPERTY, file.toString());
    System.setProperty(LogHandlerImpl.LEVEL_PROPERTY, level);
    try {
      // The finally block clears both properties even if building the handler fails, so they don't
      // leak into later tests.
      ThreadContextManager.setContextProperty(HANDLER, new LogHandlerImpl());
    } finally {
      System.clearProperty(LogHandlerImpl.FILE_PROPERTY);
      System.clearProperty(LogHandlerImpl.LEVEL_PROPERTY);
    }
  }

  @AfterEach
  void dropHandler() {
    ThreadContextManager.setContextProperty(HANDLER, null);
  }

  @Test
  void channelWritesKeyedAndPlainMessagesAtOrAboveItsLevel(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("log.txt");
    useFileHandler(file, "info");
    final LogChannel channel = LogChannelFactory.getChannel();
    // Key 1 of the bundle named after AbstractApplication, with arguments 9 and 1.8, becomes the
    // version message in the form "[time] LEVEL source: text".
    channel.log(LogConstants.LOG_LEVEL_WARNING, "com.hp.mw.common.lang.AbstractApplication", 1, "9", "1.8");
    // A plain text with an exception puts the exception's text after the message on the same line,
    // and the exception again on the next line.
    channel.log(LogConstants.LOG_LEVEL_ERROR, "plain text", new IllegalStateException("boom"));
    // DEBUG is below the info threshold, so this message must not appear in the file.
    channel.log(LogConstants.LOG_LEVEL_DEBUG, "hidden", null);
    // The logger's info call formats key 3 of the same bundle at INFO level.
    channel.getLogger("com.hp.mw.common.lang.AbstractApplication").info("3", null, null, null, null, null);

    final List<String> lines = Files.readAllLines(file);
    assertTrue(lines.get(0).matches("\\[.+\\] WARNING com.hp.mw.common.lang.AbstractApplication: "
        + "This application needs Java version 9 or later, but the running version is 1.8."), lines.get(0));
    assertTrue(lines.get(1).endsWith("] ERROR: plain text java.lang.IllegalStateException: boom"), lines.get(1));
    assertEquals("java.lang.IllegalStateException: boom", lines.get(2));
    // The lines are joined and matched at the end because the exception's further output comes
    // between the first lines and this one.
    assertTrue(String.join("\n", lines).endsWith("INFO com.hp.mw.common.lang.AbstractApplication: "
        + "A required class descriptor is null."));
    assertTrue(lines.stream().noneMatch(l -> l.contains("hidden")));
  }

  @Test
  void writersAndHandlerFailAsTheCodeSays(@TempDir Path dir) throws Exception {
    useFileHandler(dir.resolve("log.txt"), "warning");
    // Attaching the same writer twice throws with its own message, attaching an unknown writer
    // name throws, and removing a writer that is no longer attached throws.
    final MutableLogChannel channel = (MutableLogChannel) LogChannelFactory.getChannel("writers");
    channel.addWriter("stderr");
    assertEquals("The writer stderr is already attached to this channel.",
        assertThrows(LogException.class, () -> channel.addWriter("stderr")).getMessage());
    assertThrows(LogException.class, () -> channel.addWriter("none"));
    channel.removeWriter("stderr");
    assertThrows(LogException.class, () -> channel.removeWriter("stderr"));

    // A null handler is rejected with an illegal-argument exception.
    assertThrows(LocalizedIllegalArgumentException.class, () -> LogHandlerFactory.setHandler(null));
    try {
      // The first set may succeed or meet a handler already made in this process; either way the
      // next call must fail with the message below.
      LogHandlerFactory.setHandler(new LogHandlerImpl());
    } catch (IllegalStateException e) {
      // the process-wide handler was already made
    }
    assertEquals("The log handler is already set.", assertThrows(LocalizedIllegalStateException.class,
        () -> LogHandlerFactory.setHandler(new LogHandlerImpl())).getMessage());

    // A handler that returns null for every name still leaves getChannel returning a channel.
    ThreadContextManager.setContextProperty(HANDLER, (LogHandler) name -> null);
    assertNotNull(LogChannelFactory.getChannel("x"));
  }
}
