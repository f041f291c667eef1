package com.lorrofen.ecarelink.signal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.ArrayList;

/**
 * Reference-counted singleton that reads the cellular signal. Each start gives its observer one
 * reading, on the main thread after start returns: the signal level 0 (none) to 4 (great) of
 * SignalStrength.getLevel(), or -1 when the phone gives no reading.
 */
public class SignalStrengthManager {
	private static final String TAG = "SignalStrengthManager";

	private static SignalStrengthManager mInstance = null;
	private static int instanceCount = 0;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<SignalStrengthObserver> mObservers = new ArrayList<SignalStrengthObserver>();
	private TelephonyManager mTelephonyManager;

	private SignalStrengthManager() {
	}

	public static synchronized SignalStrengthManager getInstance() {
		if (mInstance == null) {
			mInstance = new SignalStrengthManager();
		}
		instanceCount++;
		return mInstance;
	}

	/**
	 * The last holder stops the readings and drops the instance.
	 */
	public static synchronized void loseInstance() {
		instanceCount--;
		if (instanceCount <= 0) {
			instanceCount = 0;
			if (mInstance != null) {
				mInstance.reset();
				mInstance = null;
			}
		}
	}

	public void start(SignalStrengthObserver observer, Context context) {
		Ultilities.Log(TAG, "start");
		mTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		observer.onGetSignalStrengthStart();
		synchronized (this) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
		mHandler.post(mReadRunnable);
	}

	/**
	 * Drops every waiting observer and the readings not yet delivered.
	 */
	public synchronized void reset() {
		Ultilities.Log(TAG, "reset");
		mHandler.removeCallbacks(mReadRunnable);
		mObservers.clear();
	}

	public synchronized void removeObserver(SignalStrengthObserver observer) {
		mObservers.remove(observer);
	}

	private Runnable mReadRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<SignalStrengthObserver> observers;
			synchronized (SignalStrengthManager.this) {
				observers = new ArrayList<SignalStrengthObserver>(mObservers);
				mObservers.clear();
			}
			if (observers.isEmpty()) {
				return;
			}
			int value = -1;
			SignalStrength signalStrength = mTelephonyManager.getSignalStrength();
			if (signalStrength != null) {
				value = signalStrength.getLevel();
			}
			Ultilities.Log(TAG, "signal strength: " + value);
			for (SignalStrengthObserver observer : observers) {
				observer.signalStrengthReady(value);
			}
		}
	};

	public interface SignalStrengthObserver {
		void onGetSignalStrengthStart();

		void signalStrengthReady(int value);
	}
}
