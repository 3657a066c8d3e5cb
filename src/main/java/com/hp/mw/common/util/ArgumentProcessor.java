/*
 * Checks a command line against a fixed list of declared options in one pass and records each
 * option given, with its value, in a map that the query methods read afterwards. parseArguments
 * must run before hasArgument, hasArgumentValue or getArgumentValue report anything, while
 * getUsage needs only the constructor's data. Non-option elements are only counted, not kept.
 */
package com.hp.mw.common.util;

import com.hp.mw.common.lang.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses "-name value" command-line options against an application's Argument list. Other
 * elements are file operands. Errors throw IllegalArgumentException; "-help" makes parseArguments
 * return false so that the usage is shown.
 */
public class ArgumentProcessor {
  private final String[] m_args;
  private final Application m_application;
  private final Argument[] m_arguments;
  private final boolean m_acceptsFiles;
  private final boolean m_requiresFiles;
  /**
   * Keyed by the option name without its dash; a present key with a null value means the option
   * was given without a value, and a repeated option keeps its last value.
   */
  private final Map<String, String> m_values = new HashMap<String, String>();

  public ArgumentProcessor(String[] args, Application application, Argument[] arguments,
      boolean acceptsFiles, boolean requiresFiles) {
    // Null arrays become empty so the loops below need no null checks.
    m_args = args == null ? new String[0] : args;
    m_application = application;
    m_arguments = arguments == null ? new Argument[0] : arguments;
    m_acceptsFiles = acceptsFiles;
    m_requiresFiles = requiresFiles;
  }

  public boolean parseArguments() {
    int files = 0;
    for (int i = 0; i < m_args.length; i++) {
      final String arg = m_args[i];
      // A lone "-" is not an option; it is counted as a file operand or rejected.
      if (arg.startsWith("-") && arg.length() > 1) {
        final Argument argument = getArgument(arg.substring(1));
        if (argument == null) {
          throw new IllegalArgumentException("Unknown option " + arg);
        }
        String value = null;
        // An element starting with "-" is never taken as a value, so in "-out -v" the option -out
        // gets none; for "-level 3" the ++i consumes "3" so it is not read again as an operand.
        if (argument.hasValue() && i + 1 < m_args.length && !m_args[i + 1].startsWith("-")) {
          value = m_args[++i];
        } else if (argument.isValueRequired()) {
          throw new IllegalArgumentException("Option " + arg + " requires a value");
        }
        m_values.put(argument.getName(), value);
      } else if (m_acceptsFiles) {
        files++;
      } else {
        throw new IllegalArgumentException("Unexpected argument " + arg);
      }
    }
    // -help works only if it is declared, since an undeclared one already failed as unknown;
    // checking it before required options lets help show even when those are missing.
    if (hasArgument("help")) {
      return false;
    }
    for (int i = 0; i < m_arguments.length; i++) {
      if (m_arguments[i].isRequired() && !hasArgument(m_arguments[i].getName())) {
        throw new IllegalArgumentException("Option -" + m_arguments[i].getName() + " is required");
      }
    }
    if (m_requiresFiles && files == 0) {
      throw new IllegalArgumentException("No file given");
    }
    return true;
  }

  public String getUsage() {
    final StringBuffer buffer = new StringBuffer("Usage: java ");
    buffer.append(m_application == null ? "<application>" : m_application.getClass().getName());
    for (int i = 0; i < m_arguments.length; i++) {
      String option = "-" + m_arguments[i].getName();
      if (m_arguments[i].hasValue()) {
        option += m_arguments[i].isValueRequired() ? " <value>" : " [<value>]";
      }
      buffer.append(m_arguments[i].isRequired() ? " " + option : " [" + option + "]");
    }
    if (m_acceptsFiles) {
      buffer.append(m_requiresFiles ? " <file>..." : " [<file>...]");
    }
    return buffer.toString();
  }

  public boolean hasArgument(String name) {
    return m_values.containsKey(name);
  }

  /**
   * False both when the option is absent and when it was given with no value.
   */
  public boolean hasArgumentValue(String name) {
    return m_values.get(name) != null;
  }

  public String getArgumentValue(String name) {
    return m_values.get(name);
  }

  /**
   * Linear, case-sensitive search by exact name.
   */
  private Argument getArgument(String name) {
    for (int i = 0; i < m_arguments.length; i++) {
      if (m_arguments[i].getName().equals(name)) {
        return m_arguments[i];
      }
    }
    return null;
  }
}
