/*
 * Sets up logging once per process. It builds a profile and creates the LoggerManager that fills
 * the shared logger, then writes a start entry; on termination it writes an end entry before
 * releasing the manager.
 */
package com.lorrofen.quavovik;

import android.app.Application;

import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;

public class LogApplication extends Application {
    private LoggerManager mLogMgr;
    private Logger mLogger;

    @Override
    public void onCreate() {
        super.onCreate();

        // Checks every 120,000 ms (2 minutes), moves the active log aside at 262,144 bytes, and
        // keeps completed logs for 1 day and at most 2 files.
        mLogMgr = new LoggerManager(this,new LogProfile.Builder()
                .setCheckInterval(2 * 60 * 1000)
                .setMaxFileSize(256 * LogProfile.KB)
                .setFileKeepDay(1)
                .setMaxFiles(2)
                .build());

        mLogger = LoggerManager.getLogger();
        mLogger.writeLog(new MSLog("Application","Started"));
    }


    @Override
    public void onTerminate() {
        super.onTerminate();

        if(mLogger!=null)
            mLogger.writeLog(new MSLog("Application","Terminated"));

        if(mLogMgr!=null){
            mLogMgr.release();
            mLogMgr = null;
        }
    }
}
