package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Used to compile java classes. It compiles the classes using 
 * an outside process.
 * 
 * @see JavaCompiler
 * @see InternalJavaCompiler
 */
public class ExternalJavaCompiler extends AbstractJavaCompiler
{
  /**
   * Class name
   */
  public static final String CLASS = ExternalJavaCompiler.class.getName();

  /**
   * 0 means not set; see getOutBufferSize and getErrBufferSize.
   */
  private int m_outBufferSize = 0;
  private int m_errBufferSize = 0;
  /**
   * Null or empty means not set; see getExecutable.
   */
  private String m_executable = null;

  private String m_out = null;
  private String m_err = null;

  /**
   * Sets the out buffer size
   * 
   * @param size the out buffer size to be used
   */
  public void setOutBufferSize(int size)
  {
    m_outBufferSize = size;
  }

  /**
   * Sets the err buffer size
   * 
   * @param size the errr buffer size to be used
   */
  public void setErrBufferSize(int size)
  {
    m_errBufferSize = size;
  }

  /**
   * Sets the executable to be used when compiling
   * 
   * @param execute the executable to be used 
   *          ( full path of the java compiler to be used )
   */
  public void setExecutable(String execute)
  {
    m_executable = execute;
  }

  /**
   * Compiles the given java classes within the give directory.
   * 
   * @param options options for the compilation
   * @param files the java files to compile
   * @return the result of the compiler process
   * @throws IOException when there is a problem
   */
  public int compile(String options, String files) throws IOException
  {
    int result;
    // Cleared first so that if launch throws, getOut and getErr return null rather than the output
    // of an earlier call.
    m_out = null;
    m_err = null;

    // The sizes are only initial capacities; the streams grow, so longer output is not cut off.
    ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(getOutBufferSize());
    ByteArrayOutputStream errByteStream = new ByteArrayOutputStream(getErrBufferSize());
    PrintStream outPrintStream = new PrintStream(outByteStream);
    PrintStream errPrintStream = new PrintStream(errByteStream);
    ProcessLauncher processLauncher = new ProcessLauncher(outPrintStream, errPrintStream);

    // Compile command
    result = processLauncher.launch(getCommand(options, files));

    // Closing a ByteArrayOutputStream has no effect; toByteArray still returns the collected
    // bytes.
    outByteStream.close();

    // Bytes are decoded with the platform default charset.
    m_out = new String(outByteStream.toByteArray());

    errByteStream.close();
    
    m_err = new String(errByteStream.toByteArray());

    return result;
  }

  /**
   * Returns the command that was executed.
   * 
   * @param options options to pass to the compile command
   * @param files java files to pass to the compile command
   * @return the full command
   */
  public String getCommand( String options, String files ){
    
    // Example: executable "javac", options "-d out" and files "A.java B.java" give "javac -d out
    // A.java B.java"; null options give "javac A.java B.java".
    return getExecutable() + // executable
    ( options!=null ? " " + options + " " : " " ) + // options
    files;
  }

  /**
   * Returns the out value for the compile
   * 
   * @return out of the compile process
   */
  public String getOut()
  {
    return m_out;
  }

  /**
   * Returns the error output of the compile
   * 
   * @return error output
   */
  public String getErr()
  {
    return m_err;
  }

  /**
   * Returns a Out buffer size.
   * If a Out buffer size has not been set, it returns a values for the
   * resource "compiler.out.buffer.size" of this class.
   * 
   * @return out buffer size
   */
  protected int getOutBufferSize()
  {
    int defaultValue = 0x1000;
    int bufferSize = m_outBufferSize;

    // Zero or negative means unset. The resource value is used next, and 0x1000 (4096) if the
    // resource is also not positive.
    if (bufferSize <= 0)
    {
      // None was set manually
      bufferSize = ResourceManager.getInteger(CLASS, "compiler.out.buffer.size", defaultValue);

      if (bufferSize <= 0) // Sanity check
        bufferSize = defaultValue;
    }

    return bufferSize;
  }

  /**
   * Returns a Err buffer size.
   * If a Err buffer size has not been set, it returns a values for the
   * resource "compiler.err.buffer.size" of this class.
   * 
   * @return err buffer size
   */
  protected int getErrBufferSize()
  {
    int defaultValue = 0x1000;
    int bufferSize = m_errBufferSize;

    // Same fallback as getOutBufferSize, using "compiler.err.buffer.size".
    if (bufferSize <= 0)
    {
      // None was set manually
      bufferSize = ResourceManager.getInteger(CLASS, "compiler.err.buffer.size", defaultValue);

      if (bufferSize <= 0) // Sanity check
        bufferSize = defaultValue;
    }

    return bufferSize;
  }

  /**
   * Returns the compile executable to be used.
   * If a compile executable has not been set, it returns a values 
   * for the resource "compiler.executable" of this class.
   * 
   * @return name of the executable to use
   */
  protected String getExecutable()
  {
    String defaultExecutable = "javac";
    String executable = m_executable;

    // Null or empty means unset. Falls back to the "compiler.executable" resource, then to
    // "javac".
    if ((executable == null) || (executable.length() == 0))
    {
      // None was set manually        
      executable = ResourceManager.getString(CLASS, "compiler.executable", defaultExecutable);

      if ((executable == null) || (executable.length() == 0)) // Sanity check
        executable = defaultExecutable;
    }

    return executable;
  }

  /**
   * Returns the class name 
   * 
   * @return class name
   */
  public String toString()
  {
    return getClass().getName();
  }
}
