/*
 * A test screen that starts and stops a SimChangeDetector. The activity itself is the observer and
 * logs each SIM change. The detector field works as the running state: start creates a detector
 * only when the field is null, and stop releases it and sets the field back to null.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.sim.SimChangeDetector;

public class TestSIMMountInOutActivity extends Activity implements android.view.View.OnClickListener,SimChangeDetector.SimChangeObserver{

	private static final String TAG = "TestSIMMountInOutActivity";
	private Button mStartSimDetect,mStopSimDetect;
	private SimChangeDetector mSimChangeDetector;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sim_mount_in_out);
		mStartSimDetect = (Button)findViewById(R.id.startDetect);
		mStartSimDetect.setOnClickListener(this);
		mStopSimDetect = (Button)findViewById(R.id.stopDetect);
		mStopSimDetect.setOnClickListener(this);
	}
	
	public void startSimDetect()
	{
		if(mSimChangeDetector == null){
			// The activity is passed for both constructor arguments, since it is also the
			// SimChangeObserver.
			mSimChangeDetector = new SimChangeDetector(this, this);
			mSimChangeDetector.startDetect();
		}
	}
	
	public void stopSimDetect()
	{
		if(mSimChangeDetector != null){
			mSimChangeDetector.release();
			// Setting the field to null lets a later tap on start create and start a fresh
			// detector.
			mSimChangeDetector = null;
		}
	}
	
	public void showLog()
	{
		Log.i(TAG, "block UI fail");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			
			case R.id.startDetect:
				startSimDetect();
				break;
			case R.id.stopDetect:
				stopSimDetect();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onSimChanged() {
		Log.i(TAG, " Sim Changed");
	}
}
