/*
 * These tests check that FileUtility.normalizeFile renames an old file by appending its
 * modification time, formatted with a SimpleDateFormat pattern, while it leaves a fresh file alone
 * and does not fail on a missing one. They also check that DateUnit and the week numbers in new
 * names both start the week on Monday, and that findSmallest ignores quoted letters.
 */
package com.syratec.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.softphone.pj.DateUnit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void normalizeFileRenamesOnlyAnOldFile() throws Exception
    {
        String pattern = "'.'yyyy-MM-dd'.old'";
        File old = tmp.newFile("old.log");
        // The old file is backdated three days, and the fresh one keeps its creation time.
        long time = System.currentTimeMillis() - 3 * 24L * 3600 * 1000;
        old.setLastModified(time);
        File fresh = tmp.newFile("fresh.log");
        File missing = new File(tmp.getRoot(), "missing.log");

        FileUtility.normalizeFile(pattern, old.getPath());
        FileUtility.normalizeFile(pattern, fresh.getPath());
        FileUtility.normalizeFile(pattern, missing.getPath());

        assertFalse(old.exists());
        // The expected name is the old path followed by the pattern applied to the same timestamp.
        assertTrue(new File(old.getPath() + new SimpleDateFormat(pattern).format(time)).isFile());
        assertTrue(fresh.isFile());
        // The directory should hold only the renamed file and fresh.log, so the call on the
        // missing path created nothing.
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void weekBeginsOnMondayInDateUnitAndInNewNamesAndQuotesAreSkipped() throws Exception
    {
        Locale locale = Locale.getDefault();
        // The US locale starts the week on Sunday, so a Monday start must come from the code under
        // test.
        Locale.setDefault(Locale.US);
        try
        {
            // Sunday 10 March 2024: its week began on Monday 4 March
            assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 4).getTime(),
                    DateUnit.WEEK_IN_YEAR.adjustOnBeginning(new GregorianCalendar(2024, Calendar.MARCH, 10, 15, 30).getTime()));
            // Sunday 6 and Saturday 12 December 2026 lie in two weeks that begin on Monday
            File sunday = tmp.newFile("sunday.log");
            // Under a Sunday-first week these two dates would share a week; with Monday first,
            // Sunday 6 closes week 49 and Saturday 12 falls in week 50.
            sunday.setLastModified(new GregorianCalendar(2026, Calendar.DECEMBER, 6, 12, 0).getTimeInMillis());
            File saturday = tmp.newFile("saturday.log");
            saturday.setLastModified(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 12, 0).getTimeInMillis());
            // The quoted ".w" is literal text, and ww is the two-digit week number.
            FileUtility.normalizeFile("'.w'ww", sunday.getPath());
            FileUtility.normalizeFile("'.w'ww", saturday.getPath());
            assertTrue(new File(sunday.getPath() + ".w49").isFile());
            assertTrue(new File(saturday.getPath() + ".w50").isFile());
        }
        finally
        {
            // Restoring the default locale keeps other tests from running under US settings.
            Locale.setDefault(locale);
        }
        // The quoted 'log' and '.txt' contain letters that are also format fields, so only
        // yyyy-MM-dd counts, and dd makes DAY the smallest unit.
        assertEquals(DateUnit.DAY, DateUnit.findSmallest("'log'yyyy-MM-dd'.txt'"));
    }
}
