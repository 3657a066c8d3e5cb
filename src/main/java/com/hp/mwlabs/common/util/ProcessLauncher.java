package com.hp.mwlabs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;

/**
 * Runs a command in a child process, copying the child's output and error streams to the given
 * streams while it runs.
 *
 * @see ExternalJavaCompiler
 */
public class ProcessLauncher
{
  private PrintStream m_out;
  private PrintStream m_err;

  public ProcessLauncher(PrintStream out, PrintStream err)
  {
    m_out = out;
    m_err = err;
  }

  /**
   * Runs the command, split on whitespace, and waits for it to end.
   *
   * @param command the command line
   * @return the exit code of the child process
   * @throws IOException when the command cannot be started
   */
  public int launch(String command) throws IOException
  {
    final Process process = Runtime.getRuntime().exec(command);
    process.getOutputStream().close();
    // Both streams are drained at once, so a child that fills one of them cannot block.
    Thread errCopier = new Thread(new Runnable()
    {
      public void run()
      {
        copy(process.getErrorStream(), m_err);
      }
    });
    errCopier.start();
    copy(process.getInputStream(), m_out);
    try
    {
      errCopier.join();
      return process.waitFor();
    }
    catch (InterruptedException e)
    {
      process.destroy();
      throw new InterruptedIOException(command);
    }
    finally
    {
      m_out.flush();
      m_err.flush();
    }
  }

  private static void copy(InputStream in, PrintStream out)
  {
    try (in)
    {
      in.transferTo(out);
    }
    catch (IOException e)
    {
      // The pipe broke; what was copied so far stays.
    }
  }
}
