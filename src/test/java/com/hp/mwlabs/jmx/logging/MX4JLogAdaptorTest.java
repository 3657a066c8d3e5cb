/*
 * Checks that MX4J log calls, once redirected to MX4JLogAdaptor, reach a file handler and come out
 * under mapped level names: trace as FLOW, warn as WARNING and fatal as CRITICAL. The redirect and
 * the handler context property are reset in finally so that they do not leak into later tests.
 */
package com.hp.mwlabs.jmx.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LoggingTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import mx4j.log.Log;
import mx4j.log.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MX4JLogAdaptorTest {
  @Test
  void mx4jLogReachesTheOpenjmxChannelAtTheMappedLevels(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("log.txt");
    LoggingTest.useFileHandler(file, "flow");
    try {
      Log.redirectTo(new MX4JLogAdaptor());
      final Logger logger = Log.getLogger("test");
      // TRACE is the lowest MX4J priority, so every one of the six calls below passes the logger's
      // own filter.
      logger.setPriority(Logger.TRACE);
      logger.trace("t");
      logger.debug("d");
      logger.info("i");
      logger.warn("w");
      logger.error("e");
      logger.fatal("f");
    } finally {
      Log.redirectTo(null);
      ThreadContextManager.setContextProperty(LoggingTest.HANDLER, null);
    }
    final List<String> levels = Files.readAllLines(file).stream()
        .map(l -> l.substring(l.indexOf("] ") + 2)).collect(Collectors.toList());
    assertEquals(List.of("FLOW: t", "DEBUG: d", "INFO: i", "WARNING: w", "ERROR: e", "CRITICAL: f"), levels);
  }
}
