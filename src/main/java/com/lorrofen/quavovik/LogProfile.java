/*
 * Holds the settings that LogFileHandler and LoggerManager read: folder and file names, check
 * interval, size limit, keep days and file count. Values are set only through Builder, which
 * starts from defaults, and the constructor writes the final settings to Logcat once.
 */
package com.lorrofen.quavovik;

import android.util.Log;

public class LogProfile {
    public static final int KB = 1024;
    /**
     * 1,048,576, so the default 2 * MB limit is 2,097,152 bytes.
     */
    public static final int MB = KB * KB;

    private static final String PROFILE_FORMAT = "[Log Profile : ( dir : %s, name : %s, prefix : %s | completed Log dir : %s)]\r\n" +
            "[Check setting : (interval : %d, max file size: %d, max file : %d, keep date : %d)]";

    private String logDir;
    private String logCompletedDir;
    private String logName;

    private String logPrefix;

    /**
     * In milliseconds, as the Builder default 10 * 60 * 1000 = 600,000 shows.
     */
    private long checkInterval;

    /**
     * Bytes; LogFileHandler moves the active log once its length reaches this value.
     */
    private int maxFileSize;

    /**
     * Days a completed log is kept, counted from the date parsed out of its file name.
     */
    private int fileKeepDay;

    /**
     * How many completed logs are kept; once there are more, the oldest beyond this count are
     * deleted.
     */
    private int maxFiles;

    protected LogProfile(Builder builder) {
        logDir = builder.bLogDir;
        logCompletedDir = builder.bLogCompletedDir;
        logName = builder.bLogName;
        logPrefix = builder.bLogPrefix;

        checkInterval = builder.bCheckInterval;
        maxFileSize = builder.bMaxFileSize;
        fileKeepDay = builder.bFileKeepDay;
        maxFiles = builder.bMaxFiles;

        Log.i("Log Setting : ", String.format(PROFILE_FORMAT,
                logDir, logName, logPrefix, logCompletedDir, checkInterval, maxFileSize, maxFiles, fileKeepDay));
    }

    public String getLogDir() {
        return logDir;
    }

    public String getLogCompletedDir() {
        return logCompletedDir;
    }

    public String getLogName() {
        return logName;
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public int getFileKeepDay() {
        return fileKeepDay;
    }

    public int getMaxFiles() {
        return maxFiles;
    }


    /**
     * Each setter returns the builder for chaining, and any setting left unset keeps the default
     * shown. build can be called again, each time making a new profile from the current values.
     */
    public static class Builder {
        private String bLogDir = "log/";
        private String bLogCompletedDir = "completedLog/";
        private String bLogName = "log.txt";

        private String bLogPrefix = "";

        private long bCheckInterval = 10 * 60 * 1000;

        private int bMaxFileSize = 2 * MB;

        private int bFileKeepDay = 31;

        private int bMaxFiles = 35;

        public LogProfile build(){
            return new LogProfile(this);
        }

        public Builder setLogDir(String dir) {
            bLogDir = dir;
            return this;
        }

        public Builder setCompletedLogDir(String dir) {
            bLogCompletedDir = dir;
            return this;
        }

        public Builder setLogName(String name) {
            bLogName = name;
            return this;
        }

        public Builder setLogPrefix(String prefix) {
            bLogPrefix = prefix;
            return this;
        }

        public Builder setCheckInterval(long interval) {
            bCheckInterval = interval;
            return this;
        }

        public Builder setMaxFileSize(int size) {
            bMaxFileSize = size;
            return this;
        }

        public Builder setFileKeepDay(int noOfDays) {
            bFileKeepDay = noOfDays;
            return this;
        }

        public Builder setMaxFiles(int noOfFiles) {
            bMaxFiles = noOfFiles;
            return this;
        }
    }
}
