/*
 * Logging configuration contract: message logging flag, file and console levels, log file name and
 * file open mode.
 */
package com.syratec.softphone.pj;

public interface LogConf
{
    /**
     * Numbered 1 for ERROR through 5 for TRACE, exposed by getLevel().
     */
    public static enum LogLevel
    {
        ERROR(1),

        WARNING(2),

        INFO(3),

        DEBUG(4),

        TRACE(5);

        private final int lvl;

        private LogLevel(int lvl)
        {
            this.lvl = lvl;
        }

        public int getLevel()
        {
            return lvl;
        }
    }

    /**
     * getValue() returns the raw flag word for each mode.
     */
    public static enum FileFlag
    {
        REWRITE(0x1102),

        APPEND(0x1108);

        private final int value;

        private FileFlag(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    boolean isMsgLogging();
    LogLevel getLevel();
    LogLevel getConsoleLevel();
    String getFileName();
    FileFlag getFileFlag();
}
