/*
 * Tests ExternalJavaCompiler, which runs a javac executable as a separate process. compile takes
 * an options string and a source path and returns the exit code; getOut and getErr give what the
 * process wrote. The tests aim it at the running JDK's javac, or at a path that does not exist.
 */
package com.hp.mwlabs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The timeout covers the whole class, since each test may start a javac process.
 */
@Timeout(120)
class ExternalJavaCompilerTest
{
    private static String source(Path dir, String name, String text) throws IOException
    {
        // Returns the written path as a string, the form compile takes for its file argument.
        return Files.writeString(dir.resolve(name + ".java"), text).toString();
    }

    private static ExternalJavaCompiler compiler()
    {
        ExternalJavaCompiler compiler = new ExternalJavaCompiler();
        // This is the javac of the JDK that runs the tests, so the check does not depend on PATH.
        compiler.setExecutable(System.getProperty("java.home") + File.separator + "bin" + File.separator + "javac");
        return compiler;
    }

    @Test
    void goodSourceCompilesToAClassFile(@TempDir Path dir) throws IOException
    {
        String file = source(dir, "Good", "public class Good { }");
        // Exit code 0 means success, and the -d option makes javac write Good.class into dir.
        assertEquals(0, compiler().compile("-d " + dir, file));
        assertTrue(Files.exists(dir.resolve("Good.class")));
    }

    @Test
    void badSourceGivesNonZeroExitAndTheCompilerMessage(@TempDir Path dir) throws IOException
    {
        ExternalJavaCompiler compiler = compiler();
        String file = source(dir, "Bad", "public class Bad { int x = ; }");
        assertNotEquals(0, compiler.compile("-d " + dir, file));
        // The streams are joined so the test finds the diagnostic on either one.
        assertTrue((compiler.getErr() + compiler.getOut()).contains("Bad.java:1: error"));
    }

    @Test
    void missingExecutableThrowsIOException(@TempDir Path dir) throws IOException
    {
        ExternalJavaCompiler compiler = new ExternalJavaCompiler();
        compiler.setExecutable(dir.resolve("no-such-javac").toString());
        // Starting a program that does not exist fails with IOException before any output is
        // captured, so getOut stays null; a null options string is accepted.
        assertThrows(IOException.class, () -> compiler.compile(null, source(dir, "Good", "class Good { }")));
        assertNull(compiler.getOut());
    }
}
