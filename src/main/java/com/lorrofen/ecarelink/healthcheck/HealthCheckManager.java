/*
 * Runs one health check at a time and schedules the repeating alarm that triggers it. A
 * HEALTH_CHECK or GET_SIGNAL command moves the idle manager to RUN and asks PositionManager for a
 * location. onPositionReady writes the fix into a shared Bundle and starts SignalStrengthManager.
 * signalStrengthReady then adds signal and battery values, hands the Bundle to the observer and
 * resets to idle. The single instance is reference-counted through getInstance and loseInstance,
 * and each borrowed manager is returned once its stage reports back.
 */
package com.lorrofen.ecarelink.healthcheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.lorrofen.ecarelink.battery.BatteryManager;
import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;
import com.lorrofen.ecarelink.signal.SignalStrengthManager;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Profile;

import junit.framework.Assert;

public class HealthCheckManager implements PositionObserver, SignalStrengthManager.SignalStrengthObserver{
	private final String TAG = "Health Check Manager";
	private static HealthCheckManager mInstance = null;	
	/**
	 * Counts getInstance calls not yet matched by loseInstance; e.g. two gets then two loses go 2
	 * → 1 → 0, and only the drop to 0 releases the instance.
	 */
	private static int mCount = 0;
	private final long ONE_MIN_MILLISECONDS = 1 * 60 * 1000;
	private final int MIN_INTERVAL_IN_MINUTE = -1;
	
	public final static int HEALTH_CHECK_STATE_IDLE = 0;
	public final static int HEALTH_CHECK_STATE_RUN = 1;
		
	private HealthCheckObserver mObserver;
	private Context mContext;
	/**
	 * Bundle filled across the position and signal callbacks and passed to healthCheckReady; reset
	 * and release drop it.
	 */
	private Bundle mHealthCheckPackage;
	private PositionManager mPositionManager = null;
	private SignalStrengthManager mSignalStrengthManager = null;
	
	/**
	 * Stays at HEALTH_CHECK_STATE_RUN from the accepted command until signalStrengthReady;
	 * handleCommand ignores commands while it is set.
	 */
	private int mState;
	

	private HealthCheckManager(Context context)
	{
		mState = HEALTH_CHECK_STATE_IDLE;
		mPositionManager = null;		
		mSignalStrengthManager = null;
		mContext = context;
	}
	
	// ------------- Singleton Methods	
    public static HealthCheckManager getInstance(Context context)
    {
        // The context of the first call is kept for the life of the instance; later contexts are
        // ignored until release clears mInstance.
        if (mInstance == null)
        {        
        	mInstance = new HealthCheckManager(context);        	
        }
        
        mCount++;        
        
        return mInstance;
    }
 
    public static void loseInstance()
    {
    	mCount--;
    	if (mCount <= 0)
    		mInstance.release();    		
	        
    }	
    
    public int getState()
    {
    	return mState; 
    }

    //------------- Public methods
    public void setObserver(HealthCheckObserver observer)
    {
    	mObserver = observer;
    }
    
    public void removeObserver()
    {
    	mObserver = null;
    }
       
    public void handleCommand(Bundle pkg, Context context)
    {    	
		// A missing key defaults to UNKNOWN and is ignored, as is any index at or beyond the enum
		// length.
		int idx = pkg.getInt("commands_index", Command.Commands.UNKNOWN.ordinal());
    	if (idx == Command.Commands.UNKNOWN.ordinal() || idx >= Command.Commands.values().length) {
    		return;
    	}
    	Command.Commands command = Command.Commands.values()[idx];    	
    	
        switch (command) {
        case HEALTH_CHECK:
        case GET_SIGNAL:
        	// Only an idle manager starts a run, so a second command arriving mid-run is dropped
        	// rather than queued.
        	if (mState == HEALTH_CHECK_STATE_IDLE) {
        		mState = HEALTH_CHECK_STATE_RUN;
        		this.doHealthCheckTimeout(pkg);
        	}
        	break;
        	
        default:
        	break;            
            
        }
    }
	

	private void doHealthCheckTimeout(Bundle pkg){
		
		if (mObserver != null) {
			mObserver.onHealthCheckStart();        
		}
		
		// A position request is made only when none is outstanding; the caller's Bundle becomes
		// the one later filled and returned.
		if (mPositionManager == null){
			mHealthCheckPackage = pkg;		
			mPositionManager = PositionManager.getInstance();
			mPositionManager.doGetLocation(mContext, this);
		}
	}
	
	public void changeInterval(float minute, Context context)
	{
		// A value below MIN_INTERVAL_IN_MINUTE fails the JUnit assertion, which throws
		// AssertionFailedError before anything is saved.
		if (minute < MIN_INTERVAL_IN_MINUTE)
		{
			Log.i(TAG, "Health Check Interval cannot be least than 2 mins");
			Assert.assertTrue("", false);
		}
		// Minutes become milliseconds through float, e.g. 2.5 → 150000, and are stored in Profile
		// before the alarm is rescheduled.
		long interval = (long) ((float)ONE_MIN_MILLISECONDS*minute);
		Profile.getInstance(context).setHealthCheckInterval(interval);		
		Profile.lostInstance();
		
		this.restartAlarm(context, interval);
		
	}
    //------------- Helper methods
	private void restartAlarm(Context context, long interval)
	{		
		if (MIN_INTERVAL_IN_MINUTE*ONE_MIN_MILLISECONDS > interval )
		{
			Log.i(TAG, "Health Check Interval cannot be least than 2 mins");
			Assert.assertTrue("", false);
		}
		
		Intent i = new Intent();
		i.setAction("com.lorrofen.ecarelink.timer.action.HEALTH_CHECK_TIMEOUT");
		// Negative intervals, e.g. -1 minute → -60000 ms, schedule nothing and leave any earlier
		// alarm in place. Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
		// AlarmManager replaces the earlier repeating alarm; the first firing comes one interval
		// from now and wakes the device.
		if (interval > -1) {
			i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
					interval, pi);			
		}		
	}

    public boolean isHealthCheckAlarmStarted(Context context)
    {
    	// FLAG_NO_CREATE returns null unless a PendingIntent with this action and request code 1
    	// exists. Intent flags are not part of that match, so the one built in restartAlarm
    	// counts; this reads the PendingIntent record, not the alarm schedule.
    	Intent nIntent = new Intent("com.lorrofen.ecarelink.timer.action.HEALTH_CHECK_TIMEOUT");
    	PendingIntent pi = PendingIntent.getBroadcast(context, 1, nIntent, PendingIntent.FLAG_NO_CREATE);
    	return (pi != null);    	
    }
    
   
    public void reset()
    {
    	// Returns borrowed managers to their counts without unregistering this as their observer.
    	// The observer keeps its own reference to any Bundle already delivered.
    	if (mPositionManager != null) {		
			PositionManager.lostInstance();
			mPositionManager = null;
    	}
    	
    	if (mSignalStrengthManager != null){
    		SignalStrengthManager.loseInstance();
    		mSignalStrengthManager = null;
    	}
		mHealthCheckPackage = null;
    	
    	mState = HEALTH_CHECK_STATE_IDLE;
    	   	
    }
    
    public void release()  
    {
    	// Unlike reset, this also unregisters from both managers and clears mContext and the
    	// singleton field, so the next getInstance builds a fresh instance.
    	if (mPositionManager != null) {
    		mPositionManager.removeObserver(this);
			PositionManager.lostInstance();		
			mPositionManager = null;
    	}
    	
    	if (mSignalStrengthManager != null){
    		mSignalStrengthManager.removeObserver(this);
    		SignalStrengthManager.loseInstance();    		
    		mSignalStrengthManager = null;
    	}
    	
    	mState = HEALTH_CHECK_STATE_IDLE;
    	mHealthCheckPackage = null;
    	mContext = null;
    	mInstance = null;
    }
  //---------------- Position Interface    
    @Override
	public void onListenPositionStart() {
		
	}

	/**
	 * If no Bundle is pending, a HEALTH_CHECK-tagged one is created. The fix and the three
	 * provider responses are copied in, then the PositionManager is returned and the signal stage
	 * starts.
	 */
	@Override
	public void onPositionReady(double latitude, double longitude,
			double accuracy, 
			String provider, 
			String gpsState, 
			String timeAtPosition,
			Bundle responseProvider) {
		
		if (mHealthCheckPackage == null){
			mHealthCheckPackage = new Bundle();
			mHealthCheckPackage.putInt("commands_index", Command.Commands.HEALTH_CHECK.ordinal());
		}
		
		mHealthCheckPackage.putDouble("latitude", latitude);
		mHealthCheckPackage.putDouble("longitude", longitude);
		mHealthCheckPackage.putDouble("accuracy", accuracy);
		mHealthCheckPackage.putString("Provider", provider);
		mHealthCheckPackage.putString("GPSState", gpsState);
		mHealthCheckPackage.putString("time", timeAtPosition);
		
		mHealthCheckPackage.putString("response_google", responseProvider.getString("response_google"));
		mHealthCheckPackage.putString("response_gps", responseProvider.getString("response_gps"));
		mHealthCheckPackage.putString("response_lbs", responseProvider.getString("response_lbs"));

		
		if (mPositionManager != null) {
			PositionManager.lostInstance();
			mPositionManager = null;
		}
		
		mSignalStrengthManager = SignalStrengthManager.getInstance();
		mSignalStrengthManager.start(this, mContext);
	}

	@Override
	public void onGetSignalStrengthStart() {}

	/**
	 * mState goes idle before healthCheckReady is called, and the reset afterwards drops the
	 * Bundle and manager references held here.
	 */
	@Override
	public void signalStrengthReady(int strength) {
		mHealthCheckPackage.putInt("signal_strength", strength);
		mHealthCheckPackage.putInt("battery_level", BatteryManager.getBatteryLevel(mContext));

		if (mSignalStrengthManager != null){
			SignalStrengthManager.loseInstance();
			mSignalStrengthManager = null;
		}
		
		mState = HEALTH_CHECK_STATE_IDLE;		
		if (mObserver != null) {
			mObserver.healthCheckReady(mHealthCheckPackage);
		}
		
		reset();
	}
	
	/**
	 * Receives a notice when a run is accepted and the filled Bundle when it finishes.
	 */
	public interface HealthCheckObserver
    {
    	public void onHealthCheckStart();
    	public void healthCheckReady(Bundle pkg);
    }

}
