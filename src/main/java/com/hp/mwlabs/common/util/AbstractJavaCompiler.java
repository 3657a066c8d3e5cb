package com.hp.mwlabs.common.util;

import java.io.IOException;

/**
 * Abstract class for Java Compilers
 *
 * @see JavaCompiler
 * @see ExternalJavaCompiler
 * @see InternalJavaCompiler
 */
public abstract class AbstractJavaCompiler implements JavaCompiler
{
  /**
   * Class name
   */
  public static final String CLASS = AbstractJavaCompiler.class.getName();

  /**
   * Compiles the given java classes within the give directory.
   * 
   * @param options options for the compilation
   * @param files the java files to compile
   * @return 0 for success and -1 for failure
   * @throws IOException when there is a problem
   */
  public abstract int compile(String options, String files) throws IOException;

  /**
   * Returns the last command output
   * 
   * @return last out value
   */
  public abstract String getOut();

  /**
   * Returns the last command error output
   * 
   * @return last err value
   */
  public abstract String getErr();

  /**
   * Returns the class name 
   * 
   * @return class name
   */
  public String toString()
  {
    // Reports the runtime class, so subclasses show their own name.
    return getClass().getName();
  }

  /**
   * Returns the command that was executed.
   * 
   * @param options options passed to the compile command
   * @param files java files given to the compile command
   * @return the full command
   */
  public abstract String getCommand(String options, String files);
}
