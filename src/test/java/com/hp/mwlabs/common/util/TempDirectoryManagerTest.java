/*
 * Tests TempDirectoryManager.setupTempDirs, which builds its directories from system properties.
 * The instance and group temp directories sit under java.io.tmpdir and the user name, named after
 * the jmxport and group settings, and the work directory sits under user.home. The test points
 * these properties into a temporary directory, checks each path and that it exists, runs setup
 * again, and then restores the properties.
 */
package com.hp.mwlabs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempDirectoryManagerTest
{
    @Test
    void createsDirectoriesWhereTheSettingsSay(@TempDir File dir) throws Exception
    {
        // Traced: tmpdir dir/tmp, user name bob, port 2100 and group g1 give
        // dir/tmp/bob/hpmd_temp_2100, dir/tmp/bob/hpmd_temp_g1 and dir/home/hpmd_work/2100.
        Map<String, String> settings = Map.of("java.io.tmpdir", new File(dir, "tmp").getPath(),
            "user.home", new File(dir, "home").getPath(), "user.name", "bob",
            "com.hp.cmdline.jmxport", "2100", "com.hp.cmdline.group", "g1");
        Map<String, String> saved = new HashMap<>();
        // setProperty returns the previous value, or null when the property was unset, and that
        // value is kept for restoring later.
        settings.forEach((key, value) -> saved.put(key, System.setProperty(key, value)));
        try
        {
            TempDirectoryManager.setupTempDirs();
            File instance = new File(dir, "tmp/bob/hpmd_temp_2100");
            File group = new File(dir, "tmp/bob/hpmd_temp_g1");
            assertEquals(instance.getPath(), TempDirectoryManager.getInstanceTempDirPath());
            assertEquals(group.getPath(), TempDirectoryManager.getGroupTempDirPath());
            // The general temp directory is the instance directory.
            assertEquals(instance.getPath(), TempDirectoryManager.getTempDirPath());
            File work = new File(dir, "home/hpmd_work/2100");
            assertEquals(work.getPath(), TempDirectoryManager.getWorkDirPath());
            assertTrue(instance.isDirectory() && group.isDirectory() && work.isDirectory());

            // A new setup empties the instance directory and keeps the group's files.
            File instanceFile = new File(instance, "a");
            File groupFile = new File(group, "b");
            assertTrue(instanceFile.createNewFile() && groupFile.createNewFile());
            // Running setup again must empty the instance directory while the group directory
            // keeps its files.
            TempDirectoryManager.setupTempDirs();
            assertFalse(instanceFile.exists());
            assertTrue(groupFile.exists());
        }
        finally
        {
            saved.forEach((key, value) -> {
                // A property that was unset before is cleared rather than set, since
                // System.setProperty rejects a null value.
                if (value == null) System.clearProperty(key); else System.setProperty(key, value);
            });
        }
    }
}
