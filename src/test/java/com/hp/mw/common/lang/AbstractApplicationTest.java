/*
 * Checks that the application base class parses its options while it is being constructed, and
 * that it turns each kind of startup failure into an ApplicationException with a fixed message. It
 * also checks that running the class by itself prints one entry line. App supplies its options,
 * required version and required class descriptors through hooks that read the static fields. Each
 * step therefore sets a field, builds an App, and restores the field in a finally block so that
 * later steps see the defaults again.
 */
package com.hp.mw.common.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.RequiredClassDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AbstractApplicationTest {
  // The hooks run inside the super constructor, so the test settings are static.
  static String s_version = "1.3";
  /**
   * With null, construction succeeds, as the first constructions in the test show.
   */
  static RequiredClassDescriptor[] s_required = null;

  static class App extends AbstractApplication {
    App(String... args) throws ApplicationException {
      super(args);
    }

    protected Argument[] getArguments() {
      // The usage text below shows help and verbose in brackets as optional flags, and directory
      // without brackets as a required option that takes a value.
      return new Argument[] {new Argument("help", false), new Argument("verbose", false),
          new Argument("directory", true, true, true)};
    }

    protected String getRequiredVersion() {
      return s_version;
    }

    public RequiredClassDescriptor[] getRequiredClassDescriptors() {
      return s_required;
    }

    public void execute() {
    }
  }

  /**
   * Returns only the message, so each check can match the text of the failure.
   */
  private static String failure(String... args) {
    return assertThrows(ApplicationException.class, () -> new App(args)).getMessage();
  }

  @Test
  void parsesOptionsAndReportsEachFailureWithItsText() throws Exception {
    final App app = new App("-verbose", "-directory", "src");
    assertTrue(app.getArgumentProcessor().hasArgument("verbose"));
    assertEquals("src", app.getArgumentProcessor().getArgumentValue("directory"));

    // A missing value, an unknown option, a missing required option and a stray positional
    // argument each give their own text; -help also fails, and its message starts with the usage
    // line.
    assertTrue(failure("-directory").contains("could not be parsed: Option -directory requires a value"));
    assertTrue(failure("-directory", "x", "-nope").contains("Unknown option -nope"));
    assertTrue(failure("-verbose").contains("Option -directory is required"));
    assertTrue(failure("x.txt", "-directory", "x").contains("Unexpected argument x.txt"));
    assertTrue(failure("-help").startsWith("Usage: java " + App.class.getName()
        + " [-help] [-verbose] -directory <value>"));

    // Version 99 makes construction fail with the version message, while the same arguments with
    // version 9 are expected to construct without throwing.
    s_version = "99";
    try {
      assertTrue(failure("-directory", "x").contains("needs Java version 99 or later"));
      s_version = "9";
      new App("-directory", "x");
    } finally {
      s_version = "1.3";
    }

    s_required = new RequiredClassDescriptor[] {
        new RequiredClassDescriptor("no.such", "Thing", "the thing", null)};
    try {
      // The message names the package, the class and its description, and shows <unknown> where
      // the fourth descriptor argument is null; the root cause is the ClassNotFoundException from
      // loading no.such.Thing.
      final ApplicationException e = assertThrows(ApplicationException.class, () -> new App("-directory", "x"));
      assertEquals("The required class Thing in package no.such could not be loaded (the thing)."
          + " It can be had from: <unknown>", e.getMessage());
      assertInstanceOf(ClassNotFoundException.class, e.getRootCause());
      // A null entry in the array gives its own message instead of a NullPointerException.
      s_required = new RequiredClassDescriptor[] {null};
      assertEquals("A required class descriptor is null.", failure("-directory", "x"));
    } finally {
      s_required = null;
    }
  }

  @Test
  @Timeout(60)
  void mainPrintsItsEntryLine() throws Exception {
    // Starts a new JVM with the same java executable and class path, merges stderr into stdout,
    // and expects exit code 0 and exactly the one entry line.
    final Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
        + File.separator + "java", "-cp", System.getProperty("java.class.path"),
        AbstractApplication.class.getName()).redirectErrorStream(true).start();
    final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor());
    assertEquals("com.hp.mwlabs.common.lang.AbstractApplication#main(String[] args)", out.trim());
  }
}
