/*
 * Tests InternalJavaCompiler, which compiles in-process: it returns 0 for good source and -1 for
 * bad source, puts the diagnostics on getOut, and leaves getErr empty.
 */
package com.hp.mwlabs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalJavaCompilerTest
{
    @Test
    void compilesGoodSourceAndReportsBadSource(@TempDir Path dir) throws IOException
    {
        InternalJavaCompiler compiler = new InternalJavaCompiler();
        Path good = Files.writeString(dir.resolve("Good.java"), "public class Good { }");
        // The directory is quoted inside the options string, and the compiler must still take it
        // as the single argument to -d.
        assertEquals(0, compiler.compile("-d \"" + dir + "\"", good.toString()));
        assertTrue(Files.exists(dir.resolve("Good.class")));

        Path bad = Files.writeString(dir.resolve("Bad.java"), "public class Bad { int x = ; }");
        // Failure is reported as -1, not as javac's own non-zero status, and the same instance is
        // reused for the second run.
        assertEquals(-1, compiler.compile("-d \"" + dir + "\"", bad.toString()));
        assertTrue(compiler.getOut().contains("Bad.java:1: error"));
        assertEquals("", compiler.getErr());
    }
}
