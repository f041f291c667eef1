/*
 * Runs one maintenance pass over the log files through the injected handler, in a fixed order:
 * directories, then the current log, then moving and clearing expired files.
 */
package com.lorrofen.quavovik.LogCheck;

import android.util.Log;

import com.lorrofen.quavovik.LogFileHandler;
import com.lorrofen.quavovik.LogProfile;

public class LogChecker {

    private LogFileHandler mHandler;
    private LogProfile mProfile;


    public LogChecker(LogFileHandler handler) {
        mHandler = handler;
    }

    public void check() {
        Log.i("Log Checker" ,"Check Log file");

        mHandler.createLogDirs();
        mHandler.createLog();
        mHandler.transferExpiredOverSizeLog();
        mHandler.clearExpiredLog();
    }


    private void release() {
        Log.i("Log Checker" ,"Release");
        mHandler = null;
    }
}
