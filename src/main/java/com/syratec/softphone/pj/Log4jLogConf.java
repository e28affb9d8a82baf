/*
 * Decorator around another LogConf. The five LogConf getters forward to the wrapped instance,
 * while this class adds Log4j settings: the config file and its type, date and conversion
 * patterns, and an async flag. These are checked once in the constructor and never change.
 */
package com.syratec.softphone.pj;

import com.syratec.utility.Preconditions;

public final class Log4jLogConf implements LogConf
{
    /**
     * Format of the Log4j configuration file, with codes 0 and 1 from getValue().
     */
    public enum Log4jConfFileType
    {
        PROPERTIES(0),
        XML(1);

        private final int value;

        private Log4jConfFileType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Wrapped configuration that answers every LogConf method; it must not be null.
     */
    private final LogConf logConf;

    private final Log4jConfFileType log4jConfType;

    // properties or xml
    private final String log4jConfFile;

    private final String log4jDatePattern;

    private final String log4jConversionPattern;

    private final boolean useAsync;

    /**
     * The three strings must be non-null and non-empty, and the type and wrapped LogConf must be
     * non-null. Any failed check aborts construction.
     */
    public Log4jLogConf(String log4jConfFile, Log4jConfFileType type, String log4jDatePattern, String log4jConversionPattern, boolean useAsync, LogConf pjLogConf)
    {
        Preconditions.checkArgument(log4jConfFile != null && !log4jConfFile.isEmpty());
        Preconditions.checkArgument(log4jDatePattern != null && !log4jDatePattern.isEmpty());
        Preconditions.checkArgument(log4jConversionPattern != null && !log4jConversionPattern.isEmpty());

        this.log4jConfFile = log4jConfFile;
        this.log4jConfType = Preconditions.checkNotNull(type);
        this.log4jDatePattern = log4jDatePattern;
        this.log4jConversionPattern = log4jConversionPattern;
        this.useAsync = useAsync;
        this.logConf = Preconditions.checkNotNull(pjLogConf);
    }

    /**
     * Forwarded to the wrapped LogConf on each call rather than copied at construction.
     */
    @Override
    public boolean isMsgLogging()
    {
        return logConf.isMsgLogging();
    }

    @Override
    public LogLevel getLevel()
    {
        return logConf.getLevel();
    }

    @Override
    public LogLevel getConsoleLevel()
    {
        return logConf.getConsoleLevel();
    }

    @Override
    public String getFileName()
    {
        return logConf.getFileName();
    }

    @Override
    public FileFlag getFileFlag()
    {
        return logConf.getFileFlag();
    }

    public String getLog4jConfFile()
    {
        return log4jConfFile;
    }

    public Log4jConfFileType getConfFileType()
    {
        return log4jConfType;
    }

    public String getLog4jDatePattern()
    {
        return log4jDatePattern;
    }

    public String getLog4jConversionPattern()
    {
        return log4jConversionPattern;
    }

    public boolean useAsync()
    {
        return useAsync;
    }
}
