/*
 * Tests AuditLogMessageFormat on its own and through a log channel whose file handler is built
 * while the format system property names that class. A formatted line has a bracketed prefix, then
 * the caller, the externalinfo context property in angle brackets, the primary principal's name in
 * angle brackets, and the text that the resource base name and key give with the message's values.
 */
package com.hp.mwlabs.security.auditing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LoggingTest;
import com.hp.mw.security.PrimaryPrincipal;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedAction;
import java.util.Locale;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLogMessageFormatTest {
  @Test
  void formatsCallerExternalInfoPrincipalAndText() {
    final Subject subject = new Subject();
    subject.getPrincipals().add(new PrimaryPrincipal(() -> "alice"));
    final LogMessage message = LogChannelFactory.getChannel().getMessage(LogConstants.LOG_LEVEL_INFO);
    message.setBaseName("com.hp.mw.common.lang.AbstractApplication");
    // Key 1 of the AbstractApplication resources, with the values 9 and 1.8, gives the Java
    // version sentence that the assertion expects.
    message.setKey(1);
    message.addValue("9");
    message.addValue("1.8");
    // The caller value is printed right after the closing bracket of the prefix.
    message.setValue("$CALLER$", "caller");
    message.setValue("subject", subject);
    // The format reads externalinfo from the thread context; the finally block clears it so that
    // it does not leak into other tests.
    ThreadContextManager.setContextProperty("externalinfo", "ext");
    try {
      final String line = new AuditLogMessageFormat().format(message, Locale.ENGLISH);
      assertTrue(line.matches("\\[.+\\]caller<ext><alice>: This application needs Java version 9 or later,"
          + " but the running version is 1.8."), line);

      final LogMessage plain = LogChannelFactory.getChannel().getMessage(LogConstants.LOG_LEVEL_INFO);
      plain.addValue("hello");
      plain.setValue("subject", subject);
      final String plainLine = new AuditLogMessageFormat().format(plain, Locale.ENGLISH);
      // With no base name or caller, the line ends with the level name, the raw value and then the
      // principal.
      assertTrue(plainLine.endsWith("] INFO: hello<alice>"), plainLine);
    } finally {
      ThreadContextManager.setContextProperty("externalinfo", null);
    }
  }

  @Test
  void channelWritesAuditLinesWhenTheFormatSettingNamesIt(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("audit.log");
    // The property is needed only while the handler is being built and is cleared straight
    // afterwards.
    System.setProperty(LogHandlerImpl.FORMAT_PROPERTY, AuditLogMessageFormat.CLASS);
    try {
      LoggingTest.useFileHandler(file, "info");
    } finally {
      System.clearProperty(LogHandlerImpl.FORMAT_PROPERTY);
    }
    final Subject subject = new Subject();
    subject.getPrincipals().add(new PrimaryPrincipal(() -> "alice"));
    try {
      // Here the Subject reaches the formatter only through doAs, not as a message value.
      Subject.doAs(subject, (PrivilegedAction<Object>) () -> {
        LogChannelFactory.getChannel().log(LogConstants.LOG_LEVEL_WARNING,
            "com.hp.mw.common.lang.AbstractApplication", 1, "9", "1.8");
        return null;
      });
    } finally {
      ThreadContextManager.setContextProperty(LoggingTest.HANDLER, null);
    }
    final String line = Files.readString(file);
    // An empty caller and an empty externalinfo leave just "<>", and the line ends with a line
    // terminator.
    assertTrue(line.matches("\\[.+\\]<><alice>: This application needs Java version 9 or later,"
        + " but the running version is 1.8.\\R"), line);
  }
}
