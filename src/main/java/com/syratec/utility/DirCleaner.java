/*
 * Deletes files from a directory under one of two policies: keep only the newest N files whose
 * names match a regular expression, or delete matching files last modified before a cutoff.
 * Factory methods return strategy objects that store their arguments and call the matching static
 * clean overload when clean() runs; a strategy that does nothing is also offered. Both overloads
 * pick only regular files whose whole name matches the pattern, because String.matches needs a
 * full match.
 */
package com.syratec.utility;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public abstract class DirCleaner
{
    /**
     * The private constructor means only the nested classes here can extend DirCleaner, so
     * instances come from the factory methods.
     */
    private DirCleaner() {}
    
    public abstract void clean();
    
    private static class DirCleanerLastNumberOfFiles  extends DirCleaner
    {
        private final String directoryName;
        private final String fileNamePattern;
        private final int lastNumberOfFiles;
        
        public DirCleanerLastNumberOfFiles(String directoryName, String fileNamePattern, int lastNumberOfFiles)
        {
            super();
            this.directoryName = directoryName;
            this.fileNamePattern = fileNamePattern;
            this.lastNumberOfFiles = lastNumberOfFiles;
        }

        @Override
        public void clean() 
        {
            DirCleaner.clean(directoryName, fileNamePattern, lastNumberOfFiles);
        }
    };
    
    private static class DirCleanerOlderThan extends DirCleaner
    {
        private final String directoryName;
        private final String fileNamePattern;
        private final int numOfDays;
        
        public DirCleanerOlderThan(String directoryName, String fileNamePattern, int numOfDays)
        {
            super();
            this.directoryName = directoryName;
            this.fileNamePattern = fileNamePattern;
            // The sign is dropped, so 3 and -3 both mean three days back.
            this.numOfDays = Math.abs(numOfDays);
        }

        @Override
        public void clean() 
        {
            // The cutoff is midnight at the start of the day numOfDays ago. With 2 on a Wednesday
            // afternoon it is Monday 00:00, so Monday's files stay and Sunday's go; with 0 it is
            // today's midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1 * numOfDays);
            calendar.set(Calendar.HOUR_OF_DAY,   0);
            calendar.set(Calendar.MINUTE,        0);
            calendar.set(Calendar.SECOND,        0);
            calendar.set(Calendar.MILLISECOND,   0);
            
            DirCleaner.clean(directoryName, fileNamePattern, calendar.getTime());
        }
    };
    
    /**
     * Clean does nothing, so a caller can hold a DirCleaner even when no cleaning is wanted.
     */
    private static class DirCleanerDummy extends DirCleaner
    {
        private DirCleanerDummy()
        {
            super();
        }

        @Override
        public void clean() 
        {}
    }
    
    
    
    public static DirCleaner lastNumberOfFiles(String directoryName, String fileNamePattern, int lastNumberOfFiles)
    {
        return new DirCleanerLastNumberOfFiles(directoryName, fileNamePattern, lastNumberOfFiles);
    }
    public static DirCleaner olderThan(String directoryName, String fileNamePattern, int numOfDays)
    {
        return new DirCleanerOlderThan(directoryName, fileNamePattern, numOfDays);
    }
    public static DirCleaner dummy()
    {
        return new DirCleanerDummy();
    }
    
                                      
    public static void clean(String directoryName, final String fileNamePattern, final Date olderThan)
    {
        Preconditions.checkNotNull(fileNamePattern);
        Preconditions.checkNotNull(olderThan);
        
        File dir = new File(Preconditions.checkNotNull(directoryName));
        Preconditions.checkArgument(dir.isDirectory());
        
        for (File oldLogFile: dir.listFiles(new FileFilter() {
                               @Override
                               public boolean accept(File pathname) {
                               
                                   Date lastModified = new Date(pathname.lastModified());
                               
                                   // A file modified exactly at the cutoff is kept, because before
                                   // is strict.
                                   return pathname.isFile() && 
                                          pathname.getName().matches(fileNamePattern) &&
                                          lastModified.before(olderThan);
                               }
        })) 
        {
            // The result of delete is ignored, so a file that cannot be removed stays without
            // notice.
            oldLogFile.delete();
        }
    }
    
    public static void clean(String directoryName, String fileNamePattern, int lastNumberOfFiles)
    {
        // Files come back oldest first, so deleting from the front keeps the newest.
        File[] files = sortByDate(findByName(directoryName, fileNamePattern));
        // With 7 matching files and 3 to keep, j is 4 and indexes 0 to 3 are deleted. When the
        // count to keep is at least the number of files, j is zero or less and nothing is deleted.
        for (int i = 0, j = files.length - lastNumberOfFiles; i < j; ++i) {
            files[i].delete();
        }
    }
    
    private static File[] findByName(String directoryName, final String fileNamePattern)
    {
        Preconditions.checkNotNull(fileNamePattern);
        File dir = new File(Preconditions.checkNotNull(directoryName));
        Preconditions.checkArgument(dir.isDirectory());
        return dir.listFiles(new FileFilter() {
                               @Override
                               public boolean accept(File pathname) {
                                   return    pathname.isFile() && 
                                             pathname.getName().matches(fileNamePattern);
                               }
        });
    }
    
    private static File[] sortByDate(File[] filesToSort)
    {
        // Sorts the given array in place by ascending last-modified time and returns the same
        // array. The object sort is stable, so files with equal times keep their listing order.
        Arrays.sort(Preconditions.checkNotNull(filesToSort), new Comparator<File>() {
           @Override
           public int compare(File file1, File file2) {
               return new Long(file1.lastModified()).compareTo(file2.lastModified());
           }
        });
        return filesToSort;
    }
}
