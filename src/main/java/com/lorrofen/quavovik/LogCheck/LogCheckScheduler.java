/*
 * Arms and cancels one one-shot wakeup alarm that broadcasts the LOG_CHECK_TIMEOUT action to the
 * receiver. Both methods build the same intent and request code, so they address the same pending
 * intent.
 */
package com.lorrofen.quavovik.LogCheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;
import com.lorrofen.quavovik.LoggerManager;

public class LogCheckScheduler {


    /**
     * Must stay shared by both methods, or stopTimer would no longer match the alarm's pending
     * intent.
     */
    private static final int LOG_CHECK_TIMER_REQUEST_CODE = 8001;



    /**
     * interval is in milliseconds after elapsed time since boot, so clock changes do not move it;
     * 60000 fires about a minute later.
     */
    public void startTimer(final Context context,final long interval) {
        Logger logger = LoggerManager.getLogger();
        logger.writeLog(new MSLog("LogMgr", "start timer"));

        Intent timerIntent = new Intent(context, LogCheckReceiver.class);
        timerIntent.setAction("com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT");
        timerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);


        // Reusing the matching pending intent means a new alarm replaces the earlier one, so at
        // most one is pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, LOG_CHECK_TIMER_REQUEST_CODE, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            // This variant still fires while the device is in Doze idle.
            mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, pi);
        }
        else{
            // API level 19 (KitKat) and above
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval, pi);
            } else {
                // Below KitKat, plain set is already exact.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval, pi);
            }
        }
    }

    public void stopTimer(final Context context) {
        Logger logger = LoggerManager.getLogger();
        logger.writeLog(new MSLog("LogMgr", "stop running timer"));

        Intent timerIntent = new Intent(context, LogCheckReceiver.class);
        timerIntent.setAction("com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT");
        timerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Same component, action and request code as startTimer, so this resolves to the armed
        // pending intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, LOG_CHECK_TIMER_REQUEST_CODE, timerIntent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }

}
