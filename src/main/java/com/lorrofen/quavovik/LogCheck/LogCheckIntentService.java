/*
 * Runs one log check on a worker thread when started with the LOG_CHECK_TIMEOUT action. It uses
 * the shared checker, then arms the next alarm, so each handled timeout schedules the one after
 * it. Intents with any other action are only logged.
 */
package com.lorrofen.quavovik.LogCheck;

import android.app.IntentService;
import android.content.Intent;

import com.lorrofen.quavovik.LogProfile;
import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;
import com.lorrofen.quavovik.LoggerManager;

public class LogCheckIntentService extends IntentService {


    public LogCheckIntentService() {
        // The name passed to the superclass labels the worker thread.
        super("LogCheckIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger logger = LoggerManager.getLogger();

        logger.writeLog(new MSLog("Log Intent Server", "received intent"));

        if (intent != null) {
            final String action = intent.getAction();

            logger.writeLog(new MSLog("Log Intent Server", "intent action : " +action));

            // Exact, case-sensitive match; the receiver forwards this exact string for that
            // reason.
            if ("com.msoltuion.quavovik.action.LOG_CHECK_TIMEOUT".equals(action)) {
                LogChecker logChecker = LoggerManager.getChecker();
                logChecker.check();

                // schedule the next check
                LogProfile profile = LoggerManager.getProfile();
                // Rearming after the check makes the interval count from the end of this check.
                LogCheckScheduler scheduler = new LogCheckScheduler();
                scheduler.startTimer(this, profile.getCheckInterval());
            }


        }
    }
}
