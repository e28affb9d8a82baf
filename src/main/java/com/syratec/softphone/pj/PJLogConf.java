/*
 * Immutable logging settings: a message-logging switch, the main and console log levels, the log
 * file name and a file flag. The constructor rejects a null or empty file name and null levels or
 * flag, using Preconditions, before storing anything.
 */
package com.syratec.softphone.pj;

import com.syratec.utility.Preconditions;

public final class PJLogConf implements LogConf {

    private final boolean msgLogging;
    private final LogLevel level;
    private final LogLevel consoleLevel;
    private final String fileName;
    private final LogConf.FileFlag fileFlag;

    public PJLogConf(boolean msgLogging, LogLevel level, LogLevel consoleLevel,
            String fileName, FileFlag fileFlag) {
        // The file name is checked before any field is set, so a bad name fails before the other
        // arguments are examined.
        Preconditions.checkNotNull(fileName);
        Preconditions.checkArgument(!fileName.isEmpty());
        this.msgLogging = msgLogging;
        // checkNotNull's result is assigned directly, so the null check and the store happen in
        // one step.
        this.level = Preconditions.checkNotNull(level);
        this.consoleLevel = Preconditions.checkNotNull(consoleLevel);
        this.fileName = fileName;
        this.fileFlag = Preconditions.checkNotNull(fileFlag);
    }

    @Override
    public boolean isMsgLogging() {
        return this.msgLogging;
    }

    @Override
    public LogLevel getLevel() {
        return this.level;
    }

    @Override
    public LogLevel getConsoleLevel() {
        return this.consoleLevel;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public FileFlag getFileFlag() {
        return this.fileFlag;
    }
}
