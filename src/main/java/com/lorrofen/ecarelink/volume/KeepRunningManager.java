package com.lorrofen.ecarelink.volume;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Re-applies its audio tasks every second on the main thread between start and stop, so that
 * settings the user or the phone changes are put back.
 */
public class KeepRunningManager {
	private static final int INTERVAL = 1000;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<KeepRunning> mKeepRunnings = new ArrayList<KeepRunning>();
	private boolean isRunning = false;

	public void addKeepRunning(KeepRunning keepRunning) {
		mKeepRunnings.add(keepRunning);
	}

	/**
	 * A second start while running does not add a second loop.
	 */
	public void start() {
		if (isRunning) {
			return;
		}
		isRunning = true;
		mHandler.post(mRunnable);
	}

	public void stop() {
		isRunning = false;
		mHandler.removeCallbacks(mRunnable);
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			for (KeepRunning keepRunning : mKeepRunnings) {
				keepRunning.keep();
			}
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	public interface KeepRunning {
		void keep();
	}
}
