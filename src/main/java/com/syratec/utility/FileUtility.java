/*
 * Renames a file by appending its last-modified time, formatted with the given date pattern, when
 * that time lies before the start, as DateUnit computes it, of the pattern's smallest date unit
 * for the current moment.
 */
package com.syratec.utility;

import com.syratec.softphone.pj.DateUnit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class FileUtility 
{
    private FileUtility() {}
    
    public static void normalizeFile(String datePattern, String fileName)
    {
        Date now =  new Date();
        
        Preconditions.checkArgument(datePattern != null && !datePattern.isEmpty());
        Preconditions.checkArgument(fileName    != null && !fileName.isEmpty());
        
        File file = new File(fileName);
        
        // A missing file is left alone without error.
        if (!file.exists()) { return; }
        
        Preconditions.checkArgument(file.isFile());
        
        DateUnit smallestUnit = DateUnit.findSmallest(datePattern);
        
        if (smallestUnit == null) { return; }
        
        Date normalizedTime = smallestUnit.adjustOnBeginning(now);
        
        Date lastModified = new Date(file.lastModified());
                
        // A file modified at or after that start is not renamed. The renamed file keeps the
        // original name as its prefix, and the result of renameTo is ignored.
        if (lastModified.compareTo(normalizedTime) < 0)
        {   
            SimpleDateFormat format = new SimpleDateFormat(datePattern);
            // weeks start on Monday, as DateUnit.WEEK_IN_YEAR measures them
            format.getCalendar().setFirstDayOfWeek(Calendar.MONDAY);
            file.renameTo(new File(fileName + format.format(lastModified)));
        }
    }
}
