/*
 * Wires the logging parts together and publishes them through static getters, so any class can
 * reach the shared logger, file handler, checker and profile. The constructor builds them in order
 * and runs one check at once. It then registers a receiver for the timeout action and starts the
 * check service with that action. release undoes this and clears the shared fields. Constructing a
 * second manager replaces the static objects for every caller.
 */
package com.lorrofen.quavovik;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrofen.quavovik.LogCheck.LogCheckIntentService;
import com.lorrofen.quavovik.LogCheck.LogCheckReceiver;
import com.lorrofen.quavovik.LogCheck.LogChecker;
import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;

public class LoggerManager {
    public static final String ACTION_LOG_CHECK_TIMEOUT = "com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT";

    private static Logger mLogger;
    private static LogChecker mChecker;
    private static LogFileHandler mHandler ;
    private static LogProfile mProfile;
    private Context mContext;
    private LogCheckReceiver mLogCheckReceiver;

    public LoggerManager(Context context, LogProfile profile) {
        mContext = context;

        mProfile = profile;
        mHandler = new LogFileHandler(mProfile, mContext);
        mLogger = new Logger(mHandler);
        mChecker = new LogChecker(mHandler);

        // The first check is called here, before the receiver is registered and the service
        // started.
        mChecker.check();

        mLogCheckReceiver = new LogCheckReceiver();

        registerRecevier();
        startLogCheck();

        mLogger.writeLog(new MSLog("LogMgr","Started"));
    }

    public static synchronized Logger getLogger() {
        return mLogger;
    }

    public static synchronized LogFileHandler getFileHandler(){
        return mHandler;
    }
    public static synchronized LogChecker getChecker(){
        return mChecker;
    }

    public static synchronized LogProfile getProfile() {
        return mProfile;
    }

    /**
     * Only replaces the static field; the LogFileHandler built in the constructor keeps the
     * profile it was given.
     */
    public static synchronized void setProfile(LogProfile profile) {
        mProfile = profile;
    }

    private void startLogCheck() {
        Intent i = new Intent(mContext, LogCheckIntentService.class);
        i.setAction(ACTION_LOG_CHECK_TIMEOUT);
        mContext.startService(i);
    }

    private void registerRecevier(){
        mLogger.writeLog(new MSLog("LogMgr", "register receiver"));

        if(mContext!=null){

            if(mLogCheckReceiver==null){
                mLogCheckReceiver = new LogCheckReceiver();
            }

            mContext.registerReceiver(mLogCheckReceiver,new IntentFilter(ACTION_LOG_CHECK_TIMEOUT));
        }
    }

    private void unregisterReceiver(){
        mLogger.writeLog(new MSLog("LogMgr", "unregister receiver"));

        if(mLogCheckReceiver!=null){

            // Android throws if the receiver isn't registered with this context; the failure is
            // logged and the reference is still cleared.
            try{
                mContext.unregisterReceiver(mLogCheckReceiver);
            }catch (Exception e){
                mLogger.writeLog(new MSLog("LogMgr","unregister fail :"+e.getMessage()));
                e.printStackTrace();
            }

            mLogCheckReceiver = null;
        }
    }

    public void release(){
        // Logging comes first because mLogger is nulled below, and the logger is released before
        // the file handler it writes through.
        mLogger.writeLog(new MSLog("LogMgr","Release"));

        unregisterReceiver();

        if(mLogger!=null){
            mLogger.release();
            mLogger=null;
        }

        if(mChecker!=null){
            mChecker = null;
        }

        if(mHandler!=null){
            mHandler.release();
            mHandler=null;
        }

        mProfile=null;
        mContext=null;
    }
}
