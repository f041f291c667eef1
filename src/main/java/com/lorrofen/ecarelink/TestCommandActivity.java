/*
 * Manual test screen that sends single commands to CoreService. onCreate starts the service with
 * no extras. Each handled button then builds an intent whose "commands_index" extra is a
 * Command.Commands ordinal and delivers it with startService. onClick handles the GPS,
 * start-buzzer and stop-buzzer buttons.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;

public class TestCommandActivity extends Activity implements View.OnClickListener {

	private Button mStartNormalBuzzer;
	private Button mStopNormalBuzzer;
	private Button mGetPosition;
	private Button mSendBatteryLow;
	private Button mSendBatteryRecharged;
	private Button mGetSignal;
	private Button mHealthCheckTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_command);

		// Starting it up front with no command means the service is running before the first
		// button press.
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		startService(intent);

		mGetPosition = (Button) findViewById(R.id.getGPSCommand);
		mGetPosition.setOnClickListener(this);

		mStartNormalBuzzer = (Button) findViewById(R.id.startNormalBuzzer);
		mStartNormalBuzzer.setOnClickListener(this);
		mStopNormalBuzzer = (Button) findViewById(R.id.stopNormalBuzzer);
		mStopNormalBuzzer.setOnClickListener(this);

		mSendBatteryLow = (Button) findViewById(R.id.sendBatteryLow);
		mSendBatteryLow.setOnClickListener(this);
		mSendBatteryRecharged = (Button) findViewById(R.id.sendBatteryRecharged);
		mSendBatteryRecharged.setOnClickListener(this);

	}

	/**
	 * The start methods differ only in the enum constant they send. The number is tied to the
	 * enum's order, so that order must match on the service side.
	 */
	public void startGetPosition() {
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.GET_GPS.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}
	
	public void startGetSignal() {
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.GET_SIGNAL.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}
	
	public void startHealthCheckTimeout() {
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.HEALTH_CHECK.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}

	public void startNormalBuzzer() {			
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.PLAY_BUZZER.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}

	public void stopNormalBuzzer() {
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.STOP_BUZZER.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.getGPSCommand:
				startGetPosition();
				break;
			case R.id.startNormalBuzzer:
				startNormalBuzzer();
				break;
			case R.id.stopNormalBuzzer:
				stopNormalBuzzer();
				break;
			// The battery buttons are wired to this listener, but their ids have no case and fall
			// through here.
			default:
				break;
		}
	}
}
