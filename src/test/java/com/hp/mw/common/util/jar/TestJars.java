package com.hp.mw.common.util.jar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Writes small archives for the tests. */
public final class TestJars
{
    /** Writes a jar of the given entry names and contents (String or byte[]). */
    public static File write(File file, Object... namesAndContents) throws IOException
    {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                Object content = namesAndContents[i + 1];
                out.putNextEntry(new JarEntry((String)namesAndContents[i]));
                out.write(content instanceof String
                    ? ((String)content).getBytes(StandardCharsets.UTF_8) : (byte[])content);
            }
        }
        return file;
    }
}
