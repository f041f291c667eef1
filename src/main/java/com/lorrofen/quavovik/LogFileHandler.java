/*
 * Manages one active log file under the app's files directory and a folder of completed logs.
 * createLog opens the active file for appending, and writeLog writes and flushes each message.
 * When the file reaches the size limit or its MSLog.df date changes, it is moved into the
 * completed folder with a timestamp prefix, and createLog reopens a fresh writer. clearExpiredLog
 * trims the completed folder first by age, then by count. createLog, writeLog and
 * transferExpiredOverSizeLog are synchronized on this instance.
 */
package com.lorrofen.quavovik;

import android.content.Context;
import android.util.Log;

import com.lorrofen.quavovik.Logger.MSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LogFileHandler {
    private LogProfile mProfile;
    private FileHandler mHandler;
    private Context mContext;
    private OutputStreamWriter mLogWriter;
    private String logDirPath;
    private String completedLogDirPath;
    private String logName;

    public LogFileHandler(LogProfile logProfile, Context context) {
        mProfile = logProfile;
        mContext = context;
        mHandler = new FileHandler();

        // Paths join getFilesDir with the profile's folder names. With the defaults this gives
        // <filesDir>/log/ and the name prefix + "log.txt", so an empty prefix leaves plain
        // "log.txt".
        logDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + mProfile.getLogDir();
        logName = mProfile.getLogPrefix() + mProfile.getLogName();
        completedLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + mProfile.getLogCompletedDir();
    }

    public String[] getBufferLogFileList() {
        Log.i("LogFH", "get Buffer Log File List");

        return mHandler.getFileNames(completedLogDirPath);
    }

    /**
     * Completed logs come first and the active file's name is appended last when it exists. For 2
     * completed logs plus an active file the result has 3 entries, with the active name at index
     * 2; it is null when neither exists.
     */
    public String[] getLogFileList() {
        Log.i("LogFH", "get Log File List");

        String[] fulls = null;
        String[] bufs = getBufferLogFileList();
        boolean isLogExist = false;
        int bufsLength = 0;

        if (bufs != null && bufs.length > 0) {
            bufsLength = bufs.length;
        }

        File f = mHandler.getFile(logDirPath, logName);

        if (f != null && f.exists() && f.isFile()) {
            isLogExist = true;
        }

        if (isLogExist)
            bufsLength++;

        if (bufsLength > 0) {
            fulls = new String[bufsLength];

            if (bufs != null)
                System.arraycopy(bufs, 0, fulls, 0, bufs.length);

            if (isLogExist)
                fulls[fulls.length - 1] = f.getName();
        }

        return fulls;
    }

    public boolean createLogDirs() {
        Log.i("LogFH", "create Dirs");
        createLogDir();
        createCompletedLogDir();
        return true;
    }

    public synchronized boolean createLog() {
        boolean result = true;
        Log.i("LogFH", "create Log");

        File log = mHandler.getFile(logDirPath, logName);

        if (!log.exists() || !log.isFile()) {
            mHandler.createFile(logDirPath, logName);
            log = mHandler.getFile(logDirPath, logName);
        }

        // Each check calls createLog again: the open writer is closed before a new one opens.
        if (mLogWriter != null) {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Append mode keeps text already in the file. If the file doesn't exist yet, opening the
        // stream creates it, since createFile above only made the directory; a failure here
        // returns false.
        try {
            mLogWriter = new OutputStreamWriter(new FileOutputStream(log, true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public synchronized void writeLog(String logmsg) {

        File f = mHandler.getFile(logDirPath, logName);

        Log.i("LogFH", "File Length :" + f.length());

        Log.i("LogHandler", "write Log :" + logmsg);
        // Without an open writer (before createLog or after release) the message goes to Logcat
        // only and is not written to the file. Each write is flushed at once, so the length seen
        // by the size check includes it.
        if (mLogWriter != null) {
            try {
                mLogWriter.write(logmsg + "\n");
                mLogWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public File getLogFile() {
        Log.i("LogHandler", "Get Log file");
        return mHandler.getFile(logDirPath, logName);
    }

    /**
     * Not synchronized itself; transferExpiredOverSizeLog calls it while holding the lock. The
     * writer is closed and nulled before the rename, and createLog then opens a new, empty active
     * file.
     */
    public void moveLogToCompletedFolder(Date dt) {
        try {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mLogWriter = null;

            // The completed name is MSLog.dtf of the first-entry date, an underscore, then the log
            // name; clearExpiredBufferLog later parses that date back from the name's first 14
            // characters.
            mHandler.move(logDirPath, logName, completedLogDirPath, MSLog.dtf.format(dt) + "_" + logName);

            createLog();
        } catch (Exception e) {
            // A failure during the move is written into the writer if one is still open, and is
            // otherwise only printed.
            if (mLogWriter != null)
                try {
                    mLogWriter.write("err :" + e.getMessage());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            e.printStackTrace();
        }
    }

    private boolean createLogDir() {
        Log.i("LogFH", "create Log Dir");

        return mHandler.createDirectory(logDirPath);
    }

    private boolean createCompletedLogDir() {
        Log.i("LogFH", "create Completed Log Dir");
        return mHandler.createDirectory(completedLogDirPath);
    }

    public void clearExpiredLog() {
        Log.i("LogFH", "clearExpiredLog");
        clearExpiredBufferLog();
        clearOverSizeBufferLog();
    }

    /**
     * Size is checked before date. After a size move the new active file is empty, so
     * getLogFileCreationDt returns null and the date step only logs "No Creation Date found".
     */
    public synchronized void transferExpiredOverSizeLog() {
        Log.i("LogFH", "transferExpiredOverSizeLog");

        transferOverSizeLog();
        transferDateChangedLog();
    }

    private void clearOverSizeBufferLog() {
        Log.i("LogFH", "Clear Over size Buffer log");

        File[] files = mHandler.getFiles(completedLogDirPath);

        if (files != null && files.length > mProfile.getMaxFiles()) {

            // newest first, so the oldest ones end up at the tail
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    return (file.lastModified() >= t1.lastModified()) ? -1 : 1;
                }
            });

            // Walks from the tail down to index maxFiles, keeping indexes 0 to maxFiles-1. With
            // maxFiles 2 and 5 files, indexes 4, 3 and 2 are removed and the two newest stay.
            for (int i = files.length - 1; i > mProfile.getMaxFiles() - 1; i--) {
                mHandler.remove(completedLogDirPath, files[i].getName());
            }
        }
    }

    private void clearExpiredBufferLog() {
        Log.i("LogFH", "Clear Expired Buffer Log");
        File[] files = mHandler.getFiles(completedLogDirPath, new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean result = true;
                try {

                    // A name whose first 14 characters don't parse leaves result true, so that
                    // file is removed as well.
                    Date dt = MSLog.dtf.parse(file.getName().substring(0, 14));
                    Date now = new Date();
                    long difference = Math.abs(dt.getTime() - now.getTime());
                    // With fileKeepDay 1 the window is 86,400,000 ms. Because of Math.abs, a date
                    // up to that far in the future is kept too; the filter returns true for the
                    // files to delete.
                    long keeptime = 24L * 60 * 60 * 1000 * mProfile.getFileKeepDay();

                    if (difference <= keeptime)
                        result = false;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return result;
            }
        });

        if (files != null) {
            for (File file : files) {
                mHandler.remove(completedLogDirPath, file.getName());
            }
        }
    }

    private void transferOverSizeLog() {
        Log.i("LogFH", "Transfer Over Size Log to completed Log dir");

        File f = mHandler.getFile(logDirPath, logName);

        if (f != null && f.exists() && f.isFile()) {
            Log.i("LogFH", "File Length :" + f.length());
            Log.i("LogFH", "Profile Max file Length :" + mProfile.getMaxFileSize());
            if (f.length() >= mProfile.getMaxFileSize()) {

                Date dt = getLogFileCreationDt(f);
                if (dt != null) {
                    moveLogToCompletedFolder(dt);
                } else {
                    Log.i("LogFH", "Cannot get File creation date");
                }
            }
        }
    }

    public Date getLogFileCreationDt(File f) {
        if (f == null) return null;
        if (!f.exists()) return null;
        if (!f.isFile()) return null;
        if (f.length() <= 0) return null;

        Date dt = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(f)));

            String firstLine = reader.readLine();

            // the first line starts with the timestamp of the log entry
            dt = MSLog.dtf.parse(firstLine.substring(7, 21));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dt;
    }

    private void transferDateChangedLog() {
        Log.i("LogFH", "Transfer Date Changed Log to completed Log dir");

        File f = mHandler.getFile(logDirPath, logName);

        if (f != null && f.exists() && f.isFile()) {
            Date dt = getLogFileCreationDt(f);
            Date now = new Date();

            if (dt != null) {
                // The file is moved whenever the two MSLog.df strings differ, whatever its size.
                if (!MSLog.df.format(dt).equals(MSLog.df.format(now)))
                    moveLogToCompletedFolder(dt);
                else
                    Log.i("LogFH", "Date haven't changed");
            } else {
                Log.i("LogFH", "No Creation Date found");
            }
        }
    }

    /**
     * Flushes and closes the writer, then clears the profile, helper, context and paths, so a new
     * LogFileHandler is needed to log again.
     */
    public void release() {
        Log.i("LogFH", "Release");
        mProfile = null;
        mHandler = null;
        mContext = null;

        if (mLogWriter != null) {
            try {
                mLogWriter.flush();
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mLogWriter = null;
        }

        logDirPath = null;
        completedLogDirPath = null;
        logName = null;
    }

    public File getCurrentLogFile(){
        return mHandler.getFile(logDirPath,logName);
    }
}
