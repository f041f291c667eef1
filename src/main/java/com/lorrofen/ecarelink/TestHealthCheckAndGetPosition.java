/*
 * A test screen with six buttons that start a position lookup, a health check and a
 * signal-strength read, reset all three, or send a new health-check interval to CoreService. Each
 * start method checks its own boolean flag, sets it, and then calls a singleton manager with one
 * of the observers built in onCreate. The health-check and signal observers clear their flags when
 * a result arrives, so the button can be used again. startEmergencyFlow resets every manager
 * already created and clears its flag. Interval changes skip the managers and go to CoreService as
 * an Intent.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.healthcheck.HealthCheckManager;
import com.lorrofen.ecarelink.healthcheck.HealthCheckManager.HealthCheckObserver;
import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.signal.SignalStrengthManager;
import com.lorrofen.ecarelink.signal.SignalStrengthManager.SignalStrengthObserver;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Command;

public class TestHealthCheckAndGetPosition extends Activity implements android.view.View.OnClickListener{

	private Button mGetPosition,mHealthCheck,mSignalStrength,mEmergencyGetPosition,mChangeHealthCheckIntervalOneMin,mChangeHealthCheckIntervalTwoMin;
	private PositionManager mPositionManager;
	private PositionObserver mPositionObserver; 
	private HealthCheckManager mHealthCheckManager;
	private HealthCheckObserver mHealthCheckObserver;
	private SignalStrengthObserver mSignalObserver;
	private SignalStrengthManager mSignalStrengthManager;
	
	/**
	 * These flags make repeated taps do nothing until the flag is cleared. isPositionStart is
	 * cleared only by startEmergencyFlow, because onPositionReady leaves it unchanged.
	 */
	private boolean isPositionStart = false;
	private boolean isHealthCheckStart = false;
	private boolean isSignalStart = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_healthcheck_position);
		AudioUtils.initialize(this);
		mGetPosition = (Button)findViewById(R.id.button1);
		mGetPosition.setOnClickListener(this);
		mHealthCheck = (Button)findViewById(R.id.button2);
		mHealthCheck.setOnClickListener(this);
		mSignalStrength = (Button)findViewById(R.id.button3);
		mSignalStrength.setOnClickListener(this);
		mEmergencyGetPosition = (Button)findViewById(R.id.button4);
		mEmergencyGetPosition.setOnClickListener(this);
		
		mChangeHealthCheckIntervalOneMin = (Button)findViewById(R.id.changeHealthCheckOneMin);
		mChangeHealthCheckIntervalOneMin.setOnClickListener(this);
		mChangeHealthCheckIntervalTwoMin = (Button)findViewById(R.id.changeHealthCheckTwoMin);
		mChangeHealthCheckIntervalTwoMin.setOnClickListener(this);
		
		mHealthCheckObserver = new HealthCheckObserver() {
			
			@Override
			public void onHealthCheckStart() {
				Log.i("TestHealthCheckAndGetPosition","health check start");
			}
			
			@Override
			public void healthCheckReady(Bundle responseProvider) {
				Log.i("TestHealthCheckAndGetPosition","health check ready");
				// Clearing the flag here lets the next tap on the health-check button send a new
				// request.
				isHealthCheckStart = false;
			}
		};
		
		mPositionObserver = new PositionObserver() {
			
			@Override
			public void onPositionReady(double latitude, double longitude,
					double accurate, String provider, String gpsState,
					String timeStamp, Bundle responseProvider) {
				
			}
			
			@Override
			public void onListenPositionStart() {
				Log.i("TestHealthCheckAndGetPosition","listen position start");
			}
		};
		
		mSignalObserver = new SignalStrengthObserver() {
			
			@Override
			public void signalStrengthReady(int signal) {
				// This clears the guard so that startGetSignal can start another read.
				Log.i("TestHealthCheckAndGetPosition","Signal Strength ready :" + signal);
				isSignalStart = false;				
			}
			
			@Override
			public void onGetSignalStrengthStart() {
				Log.i("TestHealthCheckAndGetPosition","Signal Strength start");
			}
		};
	}
	
	public void startGetPosition()
	{
		if(!isPositionStart){
			isPositionStart = true;
			// The manager is fetched on the first tap and stays non-null after that.
			// startEmergencyFlow uses that non-null value to tell whether position was ever
			// started.
			mPositionManager = PositionManager.getInstance();
			mPositionManager.doGetLocation(this,mPositionObserver);
		}
	}
	
	public void startHealthCheck()
	{
		if(!isHealthCheckStart){
			isHealthCheckStart = true;
			mHealthCheckManager = HealthCheckManager.getInstance(this);
			mHealthCheckManager.setObserver(mHealthCheckObserver);
			Bundle b = new Bundle();
			// The command is identified by its enum ordinal under "commands_index", so the manager
			// must map the same ordinal back to HEALTH_CHECK.
			b.putInt("commands_index", Command.Commands.HEALTH_CHECK.ordinal());
			mHealthCheckManager.handleCommand(b,this);
		}
	}
	
	public void startGetSignal()
	{
		if(!isSignalStart){
			isSignalStart = true;
			mSignalStrengthManager = SignalStrengthManager.getInstance();
			mSignalStrengthManager.start(mSignalObserver,this);
		}
	}
	
	public void startEmergencyFlow()
	{
		//Reset for next emergency flow.
		if(mSignalStrengthManager != null){
			mSignalStrengthManager.reset();
			isSignalStart = false;
		}
		
		if(mPositionManager != null){
			// The position manager gets no reset call here; only its guard is cleared, so the next
			// tap requests a location again.
			isPositionStart = false;
		}
		
		if(mHealthCheckManager != null){
			 mHealthCheckManager.reset();
			 isHealthCheckStart = false;
		}
	}
	
	public void stopHealthCheck()
	{
		
	}
	
	private void changeHealthCheckInterval(float interval)
	{
		// The interval goes to CoreService as a float under "health_check_interval", together with
		// the HEALTH_CHECK_TIME_CHANGE ordinal. The two buttons pass 1 and 2, and CoreService
		// decides what unit these values are in.
		Intent i = new Intent();
		i.setClass(this, CoreService.class);
		Bundle b = new Bundle();
		b.putInt("commands_index", Command.Commands.HEALTH_CHECK_TIME_CHANGE.ordinal());
		b.putFloat("health_check_interval", interval);
		i.putExtras(b);
		startService(i);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatch is by view id. An id that is not listed falls to default and does nothing.
		switch(v.getId()){	
			case R.id.button1:
				startGetPosition();
				break;
			case R.id.button2:
				startHealthCheck();
				break;
			case R.id.button3:
				startGetSignal();
				break;
			case R.id.button4:
				startEmergencyFlow();
				break;
			case R.id.changeHealthCheckOneMin:
				changeHealthCheckInterval(1);
				break;
			case R.id.changeHealthCheckTwoMin:
				changeHealthCheckInterval(2);
				break;
			default:
				break;		
		}
	}
}
