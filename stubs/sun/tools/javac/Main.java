/*
 * Stand-in for the in-process compiler entry point sun.tools.javac.Main, which JDK 9 and later no
 * longer ship. It holds only the members InternalJavaCompiler calls and hands the work to the
 * JDK's javax.tools system compiler.
 */
package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main
{
  private OutputStream m_out;
  private String m_program;

  /**
   * @param out receives every compiler message
   * @param program the name messages are given under
   */
  public Main(OutputStream out, String program)
  {
    m_out = out;
    m_program = program;
  }

  /**
   * @param argv the compiler's options followed by the source files
   * @return true when the sources compiled
   */
  public boolean compile(String[] argv)
  {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null)
    {
      new PrintStream(m_out, true).println(m_program + ": this Java runtime has no compiler");
      return false;
    }
    return compiler.run(null, m_out, m_out, argv) == 0;
  }
}
