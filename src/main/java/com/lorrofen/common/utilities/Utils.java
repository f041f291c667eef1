/*
 * Thin wrappers that broadcast an action once or on a repeating alarm.
 */
package com.lorrofen.common.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Broadcast and alarm helpers of the log service.
 */
public class Utils {

	public static void sendBroadcast(Context context, String action) {
		// The broadcast carries the action only, with no extras and no target component.
		context.sendBroadcast(new Intent(action));
	}

	/**
	 * Broadcasts the action every periodMs, the first time one period from now. The intent names
	 * only the action, so receivers registered in code get it; a second call for the same action
	 * replaces the alarm.
	 */
	public static void sendPendingIntent(Context context, String action, long periodMs) {
		// Request code 0 plus an intent that differs only by action give the same PendingIntent
		// for the same action, which is why a later call replaces the alarm; FLAG_UPDATE_CURRENT
		// keeps that single PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot. Trace: periodMs 60000 fires 60 s from now and then
		// every 60 s.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + periodMs, periodMs, pi);
	}
}
