package com.lorrofen.common.log;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrofen.common.file.FileTransfer;
import com.lorrofen.common.utilities.DateFormat;
import com.lorrofen.common.utilities.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * The log service for record the services status, for easy to trace back.
 * 
 * 
 */
public class MLogService {
    private static final String TEXT_EXTENSION = ".txt";

    /**
     * Rotation settings. The defaults are 7 buffered files, a 2 MB current log, a daily switch and
     * an hourly size check. Periods are in milliseconds, as AlarmManager uses them.
     */
    public static class MLogParams {

        /**
         * 1024 * 1024 = 1,048,576 bytes, so DEFAULT_MAX_LOG_SIZE is 2,097,152.
         */
        public static int ONE_MB = 1024 * 1024;

        public static int DEFAULT_MAX_BUFFER_FILE = 7;

        public static int DEFAULT_MAX_LOG_SIZE = 2 * ONE_MB;

        public static long DEFAULT_SWITCH_FILE_PERIOD = AlarmManager.INTERVAL_DAY;

        public static long DEFAULT_FILE_SIZE_CHECK_PERIOD = AlarmManager.INTERVAL_HOUR;

        public int maxBufferFile = DEFAULT_MAX_BUFFER_FILE;

        public int maxLogSize = DEFAULT_MAX_LOG_SIZE;

        public long switchFilePeriod = AlarmManager.INTERVAL_DAY;

        public long fileSizeCheckPeriod = AlarmManager.INTERVAL_HOUR;

        /**
         * Prepended with a hyphen to names moved to the buffer folder. The empty default still
         * adds the hyphen, giving "-<name>.txt".
         */
        public String mLogPrefix = "";

        public MLogParams() {

        }

        public MLogParams(int maxBufferFile, int maxLogSize,
                long switchFilePeriod, long fileSizeCheckPeriod, String logPrefix) {
            this.maxBufferFile = maxBufferFile;
            this.maxLogSize = maxLogSize;
            this.switchFilePeriod = switchFilePeriod;
            this.fileSizeCheckPeriod = fileSizeCheckPeriod;
            this.mLogPrefix = logPrefix;
        }
    }

    public final static String SWITCH_LOG_FILE_ACTION = "com.lorrofen.log.SWITCH_LOG_FILE_ACTION";

    public final static String LOG_FILE_OVERLOAD_ACTION = "com.lorrofen.log.LOG_FILE_OVERLOAD_ACTION";

    /**
     * Records broadcasts You can listening to the .file will be created..
     */
    public final static String LOG_FILE_CREATED = "com.lorrofen.log.LOG_FILE_CREATED";

    /**
     * Records broadcasts You can listening to the .current log exceeded the
     * max size and was moved to the buffer folder..
     */
    public final static String LOG_BUFFER_FULL = "com.lorrofen.log.LOG_BUFFER_FULL";

    /**
     * Records broadcasts You can listening to the .one of the buffer folder
     * logs is deleted..
     */
    public final static String LOG_EARLY_FILE_DELETED = "com.lorrofen.log.LOG_EARLY_FILE_DELETED";

    /**
     * Records broadcasts You can listening to the .LOG Service error..
     */
    public final static String LOG_SERVICE_ERROR = "com.lorrofen.log.LOG_SERVICE_ERROR";

    /**
     * Records broadcasts You can listening the start of the service.
     */
    public final static String LOG_SERVICE_START = "com.lorrofen.log.LOG_SERVICE_START";

    /**
     * Records broadcasts You can listening the stop of the service.
     */
    public final static String LOG_SERVICE_STOP = "com.lorrofen.log.LOG_SERVICE_STOP";

    private static MLogService mInstance = null;

    private static Context mContext = null;

    private OutputStreamWriter writer;

    private String LOG_PATH_MEMORY_DIR = null;
    private String LOG_PATH_BUFFER_DIR = null;
    private File mCurrentLog = null;

    private LogTaskReceiver logTaskReceiver;

    private MLogParams mLogParams = new MLogParams();

    private String mCurrentLogPath = null;

    /**
     * Order matters. init needs mContext, which getInstance sets before construction. The receiver
     * is registered before the alarms are scheduled, so their broadcasts are handled.
     */
    private MLogService() {
        init();
        register();
        deploySwitchLogFileTask();
        logFileOverloadTask();
    }

    /**
     * For management to set the params of the log managements.
     * 
     * @param params
     *            the detail parameters for the log activities.
     */
    public void setLogParams(MLogParams params) {
        // The alarms are rescheduled with the new periods, and the new sizes apply from the next
        // check.
        mLogParams = params;
        deploySwitchLogFileTask();
        logFileOverloadTask();
    }

    private void deploySwitchLogFileTask() {
        Utils.sendPendingIntent(mContext, SWITCH_LOG_FILE_ACTION,
                mLogParams.switchFilePeriod);
    }

    private void logFileOverloadTask() {
        Utils.sendPendingIntent(mContext, LOG_FILE_OVERLOAD_ACTION,
                mLogParams.fileSizeCheckPeriod);
    }

    /**
     * The static method for create instance,it will create a new instance for
     * the application to work.
     * 
     * @param context
     *            set the context for the service.
     * @return the instance of the MLogService.
     */
    public static MLogService getInstance(Context context) {
        // A new instance is also built after release, which nulls both fields. Otherwise the
        // passed context is ignored.
        if (null == mInstance || mContext == null) {
            mContext = context;
            mInstance = new MLogService();
            Utils.sendBroadcast(mContext, LOG_SERVICE_START);
        }

        return mInstance;
    }

    /**
     * Init the parameters of the class
     */
    private void init() {
        // Both folders live under the app's private files directory.
        LOG_PATH_MEMORY_DIR = mContext.getFilesDir().getAbsolutePath()
                + File.separator + "mlog";
        LOG_PATH_BUFFER_DIR = mContext.getFilesDir().getAbsolutePath()
                + File.separator + "buffer";
        // creating the two dir for the log folders.
        createLogDir();
        // no log file exists yet in the log folder.
        if (!checkFileExist()) {
            // The current log is the first entry in the log folder, or a new timestamped name when
            // the folder is empty. The file itself appears only when the writer opens it.
            @SuppressWarnings("unused")
            File mLogbuffer = createLogFile();

            // creating the broadcasts for the Listeners that
            // log file has been created.
            Utils.sendBroadcast(mContext, LOG_FILE_CREATED);
        }
        mCurrentLog = createLogFile();

        // A rotation calls init again: the previous writer is closed before the new one opens.
        closeWriter();
        try {
            // Append mode keeps earlier entries when the service restarts on an existing file.
            writer = new OutputStreamWriter(new FileOutputStream(
                    getUpdateLogPath(), true));
        } catch (FileNotFoundException e) {
            // A failure here releases the service, so writer stays null and later Log calls write
            // nothing.
            logCatch();
            Log.i(this.getClass().getName(), e.getMessage(), e);
        }
    }

    private boolean checkFileExist() {
        String logPath = getUpdateLogPath();
        File logFileExist = new File(logPath);
        return logFileExist.exists();
    }

    private File createLogFile() {
        String logPath = getUpdateLogPath();
        return new File(logPath);
    }

    // Writes the log entry as a JSON line.
    public void Log(IMLog log) {
        // A serialization failure releases the whole service, not just this entry.
        try {
            recordLogServiceLog(log.jsonToString(log));
        } catch (JsonProcessingException e) {
            logCatch();
            e.printStackTrace();
        }
    }

    /**
     * Get the speciall log file by the name which you configured.
     * 
     * @param logName
     *            is the log you want to get.
     * @return the instance of the File, the file may be exist or not exist.
     */
    public File getLog(String logName) {
        return new File(LOG_PATH_MEMORY_DIR + File.separator + logName
                + TEXT_EXTENSION);
    }

    /**
     * We use the date format to be the log names.
     * 
     * @return the path of the log file which need to update.
     */
    public String getUpdateLogPath() {
        // The current log is whichever name dir.list() returns first. File.list gives no order, so
        // this depends on the folder holding one file.
        createLogDir();
        File dir = new File(LOG_PATH_MEMORY_DIR);
        String path = null;

        if (dir.isDirectory() && dir.list().length > 0) {
            path = LOG_PATH_MEMORY_DIR + File.separator + dir.list()[0];
        } else {
            String datetime = DateFormat.sdf_datetime.format(new Date());
            path = LOG_PATH_MEMORY_DIR + File.separator + datetime
                    + TEXT_EXTENSION;
        }
        return path;
    }

    /**
     * @return the path of the log buffer folder.
     */
    public String getLogBufferPath() {
        return LOG_PATH_BUFFER_DIR;
    }

    /**
     * Each entry is flushed at once, so entries already written are on disk if the process ends.
     */
    private void recordLogServiceLog(String msg) {
        try {
            if (writer != null) {
                writer.write(msg);
                writer.write("\n");
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(this.getClass().getName(), e.getMessage(), e);
            // info this is exception
            logCatch();
        }
    }

    /**
     * Tries mkdirs a second time for each folder. A second failure is not reported.
     */
    private void createLogDir() {
        File file = new File(LOG_PATH_MEMORY_DIR);
        boolean mkOk = false;
        if (!file.isDirectory()) {
            mkOk = file.mkdirs();
            if (!mkOk) {
                mkOk = file.mkdirs();
            }
        }
        file = new File(LOG_PATH_BUFFER_DIR);
        if (!file.isDirectory()) {
            mkOk = file.mkdirs();
            if (!mkOk) {
                mkOk = file.mkdirs();
            }
        }
    }

    /**
     * Returns the text before the first dot. A name with no dot throws
     * StringIndexOutOfBoundsException.
     */
    private String getFileNameWithoutExtension(String fileName) {
        return fileName.substring(0, fileName.indexOf("."));
    }

    /**
     * Deletes only the oldest file per call. For example, a buffer of 9 files with maxBufferFile 7
     * drops to 8.
     */
    private void deleteMemoryExpiredLog() {
        File file = new File(LOG_PATH_BUFFER_DIR);
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            Arrays.sort(allFiles, new FileComparator());
            if (allFiles.length > mLogParams.maxBufferFile) {
                allFiles[0].delete();

                Utils.sendBroadcast(mContext, LOG_EARLY_FILE_DELETED);
            }
        }
    }

    /**
     * @return the file of the most early file of the buffers log files.
     */
    public File getEarlyLog() {
        // Returns null when the buffer folder is missing or empty.
        File file = new File(LOG_PATH_BUFFER_DIR);
        File ret = null;
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            Arrays.sort(allFiles, new FileComparator());
            if (allFiles.length > 0) {
                ret = allFiles[0];
            }
        }
        return ret;
    }

    /**
     * Both alarm actions arrive through this one receiver.
     */
    private void register() {
        IntentFilter logTaskFilter = new IntentFilter();
        logTaskFilter.addAction(SWITCH_LOG_FILE_ACTION);
        logTaskFilter.addAction(LOG_FILE_OVERLOAD_ACTION);
        logTaskReceiver = new LogTaskReceiver();

        if (logTaskReceiver != null && mContext != null) {
            mContext.registerReceiver(logTaskReceiver, logTaskFilter);
        }
    }

    private void unregister() {
        if (mContext != null && logTaskReceiver != null) {
            mContext.unregisterReceiver(logTaskReceiver);
        }
    }

    /**
     * Daily switch: moves older files until one remains in the log folder, then moves the current
     * log to the buffer and opens a fresh one.
     */
    private void handleLogChange() {
        // switch log file
        if (mInstance != null) {
            File dir = new File(LOG_PATH_MEMORY_DIR);
            // transfer the old log files to buffer, keeping only one in the log folder
            File[] allFiles = dir.listFiles();
            File file = null;
            // Oldest files go first, so the newest file is the one left behind.
            while (allFiles.length > 1) {
                Arrays.sort(allFiles, new FileComparator());
                file = allFiles[0];
                // only non-empty files are moved to the buffer folder
                if (file.length() > 0) {
                    String fileName = file.getName();
                    if (mLogParams.mLogPrefix != null) {
                        fileName = mLogParams.mLogPrefix + "-" + fileName;
                    }
                    File newfile = new File(LOG_PATH_BUFFER_DIR, fileName);
                    transferToBufferFolder(file, newfile);
                }
                // Empty files are deleted without being copied.
                file.delete();

                allFiles = dir.listFiles();
            }

            // transfer the current log file to buffer
            long size = mCurrentLog.length();
            String fileName = mCurrentLog.getName();
            if (mLogParams.mLogPrefix != null) {
                fileName = mLogParams.mLogPrefix + "-" + fileName;
            }
            File newfile = new File(LOG_PATH_BUFFER_DIR, fileName);
            // An empty current log is deleted without a copy.
            if (size > 0) {
                transferToBufferFolder(mCurrentLog, newfile);
            }

            mCurrentLog.delete();
            mCurrentLog = null;

            // open a new log file
            init();

            // delete the expired
            deleteMemoryExpiredLog();
        }
    }

    /**
     * Hourly check that rotates only when the current log exceeds maxLogSize, e.g. 2,097,153 bytes
     * against the 2 MB default. Unlike the daily switch, it also broadcasts LOG_BUFFER_FULL.
     */
    private void handleLogOversize() {
        if (mInstance != null) {
            Log.i(this.getClass().getName(), "handleLogOversize::Log size is::"
                    + mCurrentLog.length() + "and the Max Log size is::"
                    + mLogParams.maxLogSize);
            if (mCurrentLog.length() > mLogParams.maxLogSize) {
                // transfer the old log file to buffer
                String fileName = mCurrentLog.getName();
                if (mLogParams.mLogPrefix != null) {
                    fileName = mLogParams.mLogPrefix + "-" + fileName;
                }
                File newfile = new File(LOG_PATH_BUFFER_DIR, fileName);
                transferToBufferFolder(mCurrentLog, newfile);
                mCurrentLog.delete();
                mCurrentLog = null;

                // open a new log file
                init();

                Utils.sendBroadcast(mContext, LOG_BUFFER_FULL);

                // delete the expired
                deleteMemoryExpiredLog();
            }
        }
    }

    /**
     * Copies under the instance lock. The caller deletes the source afterwards.
     */
    private void transferToBufferFolder(File source, File dest) {
        synchronized (this) {
            FileTransfer.fileTransfer(source, dest);
        }
    }

    /**
     * Handle logs
     */
    private void logCatch() {
        // Any setup, write or serialization error stops the service. It broadcasts the error, then
        // unregisters, closes the writer and clears state, so a later getInstance builds a new one.
        Utils.sendBroadcast(mContext, LOG_SERVICE_ERROR);
        release();
    }

    /**
     * Stop the log service and release the resources
     */
    public void stop() {
        Utils.sendBroadcast(mContext, LOG_SERVICE_STOP);
        release();
    }

    private void release() {
        unregister();
        closeWriter();
        // Clearing mInstance and mContext makes the next getInstance create a fresh service.
        mInstance = null;
        mContext = null;
        mCurrentLog = null;
        LOG_PATH_MEMORY_DIR = null;
        LOG_PATH_BUFFER_DIR = null;
    }
    
    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(this.getClass().getName(), e.getMessage(), e);
            }
            writer = null;
        }
    }

    public void setLogPrefix(String prefix) {
        // Affects only the names of files moved from now on.
        mLogParams.mLogPrefix = prefix;
    }   
    
    public String getLogPrefix() {
        return mLogParams.mLogPrefix;
    }

    class LogTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action reaching this receiver is ignored.
            if (SWITCH_LOG_FILE_ACTION.equals(action)) {
                handleLogChange();
            } else if (LOG_FILE_OVERLOAD_ACTION.equals(action)) {
                handleLogOversize();
            }

        }
    }

    /**
     * Orders files oldest first by the date in their names, parsed with sdf_datetime from the text
     * after the last hyphen, so the prefixes of moved and renamed files are skipped. Names that
     * fail to parse compare as equal.
     */
    class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            String createInfo1 = getFileNameWithoutExtension(file1.getName());
            String createInfo2 = getFileNameWithoutExtension(file2.getName());
            createInfo1 = createInfo1.substring(createInfo1.lastIndexOf("-") + 1);
            createInfo2 = createInfo2.substring(createInfo2.lastIndexOf("-") + 1);
            int i = 0;
            try {
                Date create1 = DateFormat.sdf_datetime.parse(createInfo1);
                Date create2 = DateFormat.sdf_datetime.parse(createInfo2);
                i = create1.before(create2) ? -1 : 1;
            } catch (ParseException e) {
            }
            return i;
        }
    }
}
