/*
 * Started service that, on a "blockUI" intent, blocks the UI through UIBlocker. It then schedules
 * mUnBlockUI to release the block after TIME_OUT.
 */
package com.lorrofen.ecarelink;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorrofen.ecarelink.emergency.UIBlocker;
import com.lorrofen.ecarelink.utilities.Constants;

public class TestBlockUIService extends Service {

	private static final long TIME_OUT = Constants.ONE_MIN;
	private UIBlocker mBlocker;
	private Handler mHandler = new Handler();
	private Runnable mUnBlockUI = new Runnable() {

		@Override
		public void run() {
			if (mBlocker != null) {				
				mBlocker.releaseBlockedUI();
			}
		}
	};

	@Override
	public void onCreate() {
		mBlocker = new UIBlocker();		
		mHandler = new Handler();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is reached only through startService.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction().equalsIgnoreCase("blockUI")) {			
			// An intent that arrives while a block is already active is ignored, so only one
			// release is pending at a time.
			if (mBlocker.isUIBlocking() == false) {
				Log.i("Test Block UI", "block UI start");
				mBlocker.blockUI(TestBlockUIService.this);
				mHandler.postDelayed(mUnBlockUI, TIME_OUT);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
