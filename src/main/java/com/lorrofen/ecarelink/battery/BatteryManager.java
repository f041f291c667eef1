/*
 * Keeps one shared battery watcher and counts its users: each getInstance call raises mCount and
 * each loseInstance call lowers it. When the count reaches zero, release unregisters the receiver,
 * cancels any matching alarm and clears the instance, so the next getInstance builds a fresh one.
 * While listening, an ECBroadcastReceiver gets the system battery-changed broadcasts together with
 * the app's own low and recharged actions, which this class raises through AlarmManager. Levels
 * are read as a 0–100 percentage and split into a low band (at most 20), a high band (at least 95)
 * and a normal band.
 */
package com.lorrofen.ecarelink.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lorrofen.ecarelink.receiver.ECBroadcastReceiver;

import junit.framework.Assert;

public class BatteryManager {	
	
	public static BatteryManager mInstance;
	public ECBroadcastReceiver mReceiver;
	private static final String TAG = "Battery Manager";
	private static final int ONE_HUNDRED = 100;
	private final int MAX_Battery_Level = 95;
	private final int MIN_Battery_Level = 20;
	/**
	 * Number of getInstance calls not yet matched by a loseInstance call.
	 */
	public static int mCount = 0;	
	/**
	 * Set when the level climbs out of the low band while a low alarm is pending; the next reading
	 * at or above 95 sends one recharged broadcast and clears it.
	 */
	private boolean mResumeNormalFmLow = false;

	private BatteryManager() {
		
	}
	
	public static BatteryManager getInstance(){
		if (mInstance == null) {
			mInstance = new BatteryManager();
		}
		mCount++;
		return mInstance;
	}

	public static void loseInstance(Context context) {
		mCount--;
		if (mCount <= 0) {			
			mInstance.release(context);		
		}
	}

	public void startListenBatteryLevel(Context context) {
		// Registers only once; later calls do nothing until stopListenBatteryLevel clears
		// mReceiver.
		if (null == mReceiver) {				
			Log.i(TAG, "battery listener start");
			mReceiver = new ECBroadcastReceiver();
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			theFilter.addAction("com.lorrofen.ecarelink.battery.action.BATTERY_LOW");
			theFilter.addAction("com.lorrofen.ecarelink.battery.action.BATTERY_RECHARGED");
			context.registerReceiver(mReceiver, theFilter);
		}
	}

	public void stopListenBatteryLevel(Context context) {
		Log.i(TAG, "battery listener stop");
		Intent intent = new Intent(context, ECBroadcastReceiver.class);
		// FLAG_NO_CREATE only looks up an existing matching PendingIntent and returns null if
		// there is none, so nothing is created just to be cancelled.
		PendingIntent pi = PendingIntent.getBroadcast(context,0, intent,PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Log.i(TAG, "cancel pending intent which created");
			alarmManager.cancel(pi);						
		}
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
			Log.i(TAG, "unregister receiver");
		}
		Log.i(TAG, "battery listener stopped");
	}

	private void removePendingBatteryLowIntent(Context context) {
		Log.i(TAG, "remove battery low alarm");
		Intent intent = new Intent(context, ECBroadcastReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context,0, intent,PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Log.i(TAG, "cancel pending intent which created");
			alarmManager.cancel(pi);			
		}
	}
	
	public static int getBatteryLevel(Context context) {
		// Passing a null receiver registers nothing and returns the last sticky battery-changed
		// intent.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra("level", -1);
		int scale = batteryIntent.getIntExtra("scale", -1);
		// Multiplying before dividing keeps the percentage under integer division: level 45 with
		// scale 100 gives 45, and level 7 with scale 10 gives 70.
		int battlevel = level * ONE_HUNDRED/ scale;
		if (battlevel < 0) {
			battlevel = 0;
		}
		return battlevel;		
	}
	
	private void handleBatteryChanged(Context context){
		int batteryLevel = getBatteryLevel(context);
		Intent intent = new Intent(context, ECBroadcastReceiver.class);
		PendingIntent pi = getPendingIntent(context,intent,"com.lorrofen.ecarelink.battery.action.BATTERY_LOW");
		if (batteryLevel <= MIN_Battery_Level) {
			// With no alarm pending, starts a wakeup alarm that fires the low action at once and
			// then every 600000 ms. An alarm that already exists is left running, so its schedule
			// is not reset.
			if (pi == null) {
				Log.i(TAG, "battery Low Level" + batteryLevel);
				Log.i(TAG, "set Battery Low alarm" + batteryLevel);
				intent.setAction("com.lorrofen.ecarelink.battery.action.BATTERY_LOW");
				pi = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);		
				if (pi == null) {
					Assert.assertTrue("", false);
				}
				// repeat the battery low alarm every 10 minutes
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						0L, 10 * 60 * 1000,pi);
			}
		} else if (batteryLevel >= MAX_Battery_Level) {
			Log.i(TAG, "battery Max Level" + batteryLevel);
			if (mResumeNormalFmLow) {
				Log.i(TAG, "set Battery Max alarm" + batteryLevel);
				intent.setAction("com.lorrofen.ecarelink.battery.action.BATTERY_RECHARGED");
				pi = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0L, pi);
				mResumeNormalFmLow = false;
			}
		} else {
			// Back in the normal band, the repeating low alarm is dropped and the flag records
			// that the battery had been low.
			if (pi != null) {
				removePendingBatteryLowIntent(context);
				mResumeNormalFmLow = true;
			}
			Log.i(TAG, "battery Normal" + batteryLevel);
		}
	}
	
	private void release(Context context){
		stopListenBatteryLevel(context);
		mReceiver = null;
		mInstance = null;
		mCount = 0;		
		Log.i(TAG, "Battery Manager released");
	}
	
	private PendingIntent getPendingIntent(Context context,Intent intent,String action) {
		return PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_NO_CREATE);
	}
	
}
