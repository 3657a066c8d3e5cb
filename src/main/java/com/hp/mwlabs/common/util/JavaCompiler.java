package com.hp.mwlabs.common.util;

import java.io.IOException;

/**
 * A Java compiler: compiles source files and keeps the output of the last compile.
 *
 * @see AbstractJavaCompiler
 */
public interface JavaCompiler
{
  /**
   * Compiles the given java files with the given options.
   *
   * @param options options for the compilation
   * @param files the java files to compile, separated by spaces
   * @return 0 for success
   * @throws IOException when the compiler cannot be run
   */
  int compile(String options, String files) throws IOException;

  /**
   * @return the output of the last compile
   */
  String getOut();

  /**
   * @return the error output of the last compile
   */
  String getErr();
}
