/*
 * Receives the alarm broadcast armed by the scheduler and passes the work to the intent service
 * instead of checking inside the receiver callback.
 */
package com.lorrofen.quavovik.LogCheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;
import com.lorrofen.quavovik.LoggerManager;

public class LogCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger logger = LoggerManager.getLogger();
        logger.writeLog(new MSLog("LogMgr", "Receive intent"));

        if (intent != null) {
            String action = intent.getAction();

            // Tolerates a null action and ignores case; anything else stops after the first log
            // entry.
            if (action != null && action.equalsIgnoreCase("com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT")) {

                logger.writeLog(new MSLog("LogMgr", "intent action : " + action));

                if (context != null) {
                    Intent notiIntent = new Intent(context, LogCheckIntentService.class);
                    // The service compares its action case-sensitively, so the exact constant is
                    // set rather than the received string.
                    notiIntent.setAction("com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT");
                    context.startService(notiIntent);
                }

            }
        }

    }
}
