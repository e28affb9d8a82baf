/*
 * Calendar units from minute to year, each tied to its SimpleDateFormat pattern letter, that can
 * truncate a Date to the start of the enclosing unit. Truncation is a chain: each unit calls a
 * smaller unit's adjustOnBeginning, then clears one more field, and weeks and months both build on
 * DAY. findSmallest depends on the constants being declared from smallest to largest.
 */
package com.syratec.softphone.pj;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public enum DateUnit
{
    MIN('m')
    {
        @Override
        public String toString()
        {
            return "mm";
        }

        // Clears seconds and milliseconds in the default time zone; for example, 14:37:52.123
        // becomes 14:37:00.000.
        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }
    },
    HOUR('H')
    {
        @Override
        public String toString()
        {
            return "HH";
        }

        // Minute truncation plus minute zero: 14:37:52.123 becomes 14:00:00.000.
        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(MIN.adjustOnBeginning(date));
            c.set(Calendar.MINUTE, 0);
            return c.getTime();
        }
    },
    DAY('d')
    {
        @Override
        public String toString()
        {
            return "dd";
        }

        // Hour truncation plus hour zero gives midnight of the same day.
        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(HOUR.adjustOnBeginning(date));
            c.set(Calendar.HOUR_OF_DAY, 0);
            return c.getTime();
        }
    },
    WEEK_IN_YEAR('w')
    {
        @Override
        public String toString()
        {
            return "ww";
        }

        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setTime(DAY.adjustOnBeginning(date));
            // Weeks start on Monday here, so the date moves back to the Monday on or before it,
            // whatever the locale's first day of the week.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            return c.getTime();

        }
    },
    MONTH('M')
    {
        @Override
        public String toString()
        {
            return "MM";
        }

        // Truncates to midnight, then moves to day 1 of the same month.
        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(DAY.adjustOnBeginning(date));
            c.set(Calendar.DAY_OF_MONTH, 1);
            return c.getTime();
        }
    },
    YEAR('y')
    {
        @Override
        public String toString()
        {
            return "yyyy";
        }

        // Month truncation, then month 0 (January), giving midnight of the first day of the year.
        @Override
        public Date adjustOnBeginning(Date date)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(MONTH.adjustOnBeginning(date));
            c.set(Calendar.MONTH, 0);
            return c.getTime();
        }
    };

    public abstract Date adjustOnBeginning(Date date);

    private final char patternLetter;

    DateUnit(char patternLetter)
    {
        this.patternLetter = patternLetter;
    }

    public char getPatternLetter()
    {
        return patternLetter;
    }

    /**
     * Linear search over all units. Returns null when no unit uses the letter, for example 's'.
     */
    public static DateUnit fromPatternLetter(char patternLetter)
    {
        for (DateUnit unit: values())
        {
            if (unit.getPatternLetter() == patternLetter)
            {
                return unit;
            }
        }
        return null;
    }

    public static DateUnit findSmallest(String datePattern)
    {
        // validates the pattern, throws on an invalid one
        new SimpleDateFormat(datePattern);
        // Quoted text is literal in these patterns, so it is removed before searching:
        // "yyyy-MM-dd'T'HH" becomes "yyyy-MM-ddHH".
        final String symbolsPattern = datePattern.replaceAll("'.*?'", "");
        // Declaration order makes the first match the smallest unit. The search is case-sensitive,
        // so "yyyy-MM-ddHH" has no 'm' and yields HOUR. A pattern with none of the letters, such
        // as "ss", yields null.
        for (DateUnit unit: values())
        {
            if (symbolsPattern.contains(String.valueOf(unit.getPatternLetter())))
            {
                return unit;
            }
        }
        return null;
    }
}
