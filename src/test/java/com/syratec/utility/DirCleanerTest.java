/*
 * These tests check DirCleaner's two cleanup modes in a temporary folder. Each file's modification
 * time is set a number of days back, and each test removes the files whose names match a regex,
 * then compares the sorted set of names that remain.
 */
package com.syratec.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirCleanerTest
{
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void file(String name, int daysOld) throws Exception
    {
        // The product is computed as a long, and 0 days means now.
        tmp.newFile(name).setLastModified(System.currentTimeMillis() - daysOld * DAY);
    }

    private TreeSet<String> left()
    {
        return new TreeSet<>(Arrays.asList(tmp.getRoot().list()));
    }

    @Test
    public void olderThanDeletesMatchingFilesBeforeTheCutoff() throws Exception
    {
        file("app.log.1", 5);
        file("app.log.2", 0);
        file("other.txt", 5);
        // the sign is dropped: -3 is 3 days back
        DirCleaner.olderThan(tmp.getRoot().getPath(), "app\\.log\\..*", -3).clean();
        // Only app.log.1 is removed, because it matches and is older than three days; other.txt is
        // just as old but does not match.
        assertEquals(new TreeSet<>(Arrays.asList("app.log.2", "other.txt")), left());
    }

    @Test
    public void lastNumberOfFilesKeepsTheNewest() throws Exception
    {
        file("app.log.a", 1);
        file("app.log.b", 4);
        file("app.log.c", 2);
        file("app.log.d", 3);
        file("other.txt", 9);
        DirCleaner.lastNumberOfFiles(tmp.getRoot().getPath(), "app\\.log\\..*", 2).clean();
        // By age, the matching files run a, c, d, b, so the two newest, a and c, stay; other.txt
        // is the oldest but does not match.
        assertEquals(new TreeSet<>(Arrays.asList("app.log.a", "app.log.c", "other.txt")), left());
    }
}
