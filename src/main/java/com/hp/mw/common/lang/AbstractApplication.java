package com.hp.mw.common.lang;

import com.hp.mw.common.net.DefaultURLStreamHandlerFactory;
import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.util.RequiredClassDescriptor;

import java.net.URL;
import java.util.Arrays;

/**
 *
 * <p>Parses the command line arguments and provides access to them.</p>
 *
 * 
 */
public abstract class AbstractApplication implements Application {
  // Constants
  protected static final String CLASS = AbstractApplication.class.getName();
  // Static and instance variables
  private String[] m_args;
  private ArgumentProcessor m_argumentProcessor;

  // Static methods
  /**
   * Main method - prints the entry point and exits (to be overriden)
   */
  public static void main(String[] args) {
    System.out
        .println("com.hp.mwlabs.common.lang.AbstractApplication#main(String[] args)");
    System.exit(0);
  }

  static {
    // This block changes process-wide state once, when the class is initialized. The JVM accepts
    // setURLStreamHandlerFactory only once, so if a factory was already set this throws an Error
    // and initialization of this class fails.
    URL.setURLStreamHandlerFactory(new DefaultURLStreamHandlerFactory());
    System.setProperty("java.naming.factory.initial",
        "com.hp.mwlabs.common.naming.spi.GenericDirContextFactory");
    System.setProperty("java.naming.factory.url.pkgs",
        "com.hp.mwlabs.common.naming.spi.url");
    // Only the thread that triggers class initialization gets this context class loader.
    Thread.currentThread().setContextClassLoader(
        ClassUtils.getClassLoader(AbstractApplication.class));
  }

  // Constructor(s)
  /**
   * For constructing from an application bootstrap
   */
  public AbstractApplication(final String[] args) throws ApplicationException {
    // Save the args as a string array
    m_args = args;
    // Check the VM's version number
    final String expectedVersion = getRequiredVersion();
    // Versions are compared number by number, so "17.0.15" passes against "9" or "1.3".
    if (expectedVersion != null && expectedVersion.length() > 0) {
      // Check version of vm
      final String actualVersion = VM.getRuntimeVersion();
      // The string "?.?.?" means the version could not be read; it fails with error 1 instead of
      // being compared.
      if (actualVersion.equals("?.?.?")) {
        // version of the VM cannot be determined
        throw new ApplicationException(CLASS,
            1, expectedVersion,
            "unknown");
      }
      // Check that actual >= expected, one number at a time: dots (or any other non-digits)
      // separate the numbers, and a missing one counts as 0
      final String[] actual = actualVersion.split("\\D+");
      final String[] expected = expectedVersion.split("\\D+");
      int difference = 0;
      for (int i = 0; difference == 0 && i < expected.length; i++) {
        difference = (i < actual.length ? Integer.parseInt(actual[i]) : 0)
            - Integer.parseInt(expected[i]);
      }
      if (difference < 0) {
        // we have an invalid VM version
        throw new ApplicationException(CLASS,
            1, expectedVersion,
            actualVersion);
      }
    }
    // Verify that all classes declared as containing required functionality
    // can be loaded
    final RequiredClassDescriptor[] rcDescriptors = getRequiredClassDescriptors();
    // A null or empty array skips the check, but a null entry fails with error 3.
    if (rcDescriptors != null && rcDescriptors.length > 0) {
      for (int i = 0; i < rcDescriptors.length; i++) {
        // Check that the class descriptor is valid first
        if (rcDescriptors[i] == null) {
          // The array of class descriptors must not contain null
          throw new ApplicationException(
              CLASS,
              3,
              new NullPointerException("Class descriptor[" + i + "] is null"));
        }
        final String packageName = rcDescriptors[i].getPackageName();
        final String className = rcDescriptors[i].getClassName();
        // Attempt to load it
        try {
          // Loads and initializes each class with the loader ClassUtils returns for this object.
          // Any Throwable, including one from a static initializer, becomes error 2.
          Class.forName(packageName + "." + className, true, ClassUtils
              .getClassLoader(this));
        } catch (Throwable t) {
          final String description = rcDescriptors[i].getDescription();
          String location = rcDescriptors[i].getLocation();
          if (location == null) {
            location = "<unknown>";
          }
          // Throw an exception with all of the substitution parameters
          throw new ApplicationException(
              CLASS,
              2,
              new ClassNotFoundException("The class '" + packageName + "."
                  + className + " could not be loaded"), className,
              packageName, description, location);
        }
      }
    }
    // Parse the command line arguments
    try {
      // Construct an ArgumentProcessor
      m_argumentProcessor = new ArgumentProcessor(args, this, getArguments(),
          getAcceptsFiles(), getRequiresFiles());
      // Now parse the arguments
      final boolean parsedOK = m_argumentProcessor.parseArguments();
      if (!parsedOK) {
        // can't parse arguments exception
        throw new ApplicationException(CLASS,
            4,
            m_argumentProcessor.getUsage());
      }
    } catch (IllegalArgumentException e) {
      // Exception parsing the arguments - incorporate text for usage message,
      // if possible
      String additionalText = "[Fatal error parsing arguments]";
      // Null here means the ArgumentProcessor constructor itself threw, so there is no usage text.
      if (m_argumentProcessor != null) {
        additionalText = m_argumentProcessor.getUsage();
      }
      throw new ApplicationException(CLASS,
          5, e, e
              .getMessage(), additionalText);
    }
  }

  // Public methods
  protected Argument[] getArguments() {
    // To be overriden
    return new Argument[] {};
  }

  protected boolean getAcceptsFiles() {
    // To be overriden
    return false;
  }

  protected boolean getRequiresFiles() {
    // To be overriden
    return false;
  }

  /**
   * Called from the constructor, as are the other hooks, before subclass fields are initialized;
   * overrides must not rely on subclass state. Return null or empty to skip the VM check.
   */
  protected String getRequiredVersion() {
    // To be overriden
    return "1.3";
  }

  public String[] getCommandLineArguments() {
    return m_args;
  }

  public ArgumentProcessor getArgumentProcessor() {
    return m_argumentProcessor;
  }

  public RequiredClassDescriptor[] getRequiredClassDescriptors() {
    // To be overriden as required
    return null;
  }

  public abstract void execute() throws ApplicationException;

  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(this.getClass().getName());
    buffer.append("[args=");
    buffer.append(Arrays.toString(m_args));
    buffer.append("]");
    return buffer.toString();
  }
}
