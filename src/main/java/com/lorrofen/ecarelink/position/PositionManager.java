/*
 * Runs a location round across three sources and answers every waiting observer with the tightest
 * fix. doGetLocation queues the observer, starts each source with a 50 m target and posts a
 * one-minute timeout. The round ends when the timeout runs or a source calls
 * gotAccurateLocationResult, and both paths stop every source before handleResult reads what each
 * holds. The sources live in a static array created with the shared instance, and getInstance and
 * lostInstance count its users.
 */
package com.lorrofen.ecarelink.position;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.ArrayList;

public class PositionManager implements LocationResultObserver {

	private final static String TAG = "PositionManager";
	private static final int TIMEOUT_1_MIN = 60000;
	/**
	 * The Handler is built with the manager, so it uses the Looper of the thread that first calls
	 * getInstance, and the timeout runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private static PositionListener[] mPositionListeners;
	private ArrayList<PositionObserver> mObservers;
	/**
	 * Each getInstance adds one and must be paired with a lostInstance call, which releases
	 * everything at zero or below.
	 */
	private static int instanceCount = 0;
	private static PositionManager mInstance = null;
	private Context mContext;

	private PositionManager() {

	}

	public static PositionManager getInstance() {
		if (mInstance == null) {
			mInstance = new PositionManager();
			// Slot order matters because handleResult reads indexes 0, 1 and 2 as google, gps and
			// lbs, and settles accuracy ties in that order.
			mPositionListeners = new PositionListener[3];
			mPositionListeners[0] = new GooglePlayLocationListener();
			mPositionListeners[1] = new GPSListener();
			mPositionListeners[2] = new LBSListener();
		}
		instanceCount++;
		return mInstance;
	}

	public static void lostInstance() {
		instanceCount--;
		if (instanceCount <= 0) {
			mInstance.release();
			mInstance = null;
		}
	}

	public synchronized void removeObserver(PositionObserver observer) {
		Log.i(TAG, "removeObserver(PositionObserver observer)");
		if (mObservers != null) {
			mObservers.remove(observer);
		}
	}

	private synchronized void addObserver(PositionObserver observer) {
		Log.i(TAG, "addObserver(PositionObserver observer)");
		if (mObservers == null) {
			mObservers = new ArrayList<PositionObserver>();
		}
		mObservers.add(observer);
	}

	public void doGetLocation(Context mContext, PositionObserver observer) {
		Log.i(TAG, "doGetLocation()");
		if (observer != null) {
			observer.onListenPositionStart();
			addObserver(observer);
		}
		this.mContext = mContext;
		if (mPositionListeners.length > 0) {
			for (int i = 0; i < mPositionListeners.length; i++) {
				PositionListener pListener = mPositionListeners[i];
				// start restarts a source and clears its held fix, so a second call within a round
				// throws away the fixes gathered so far.
				pListener.start(mContext, this, 50);
			}
			// A call before the timeout fires posts a second copy; whichever copy runs first
			// removes the rest.
			mHandler.postDelayed(oneMin, TIMEOUT_1_MIN);
		}
	}

	private Runnable oneMin = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "Runnable oneMin = new Runnable()");
			mHandler.removeCallbacks(this);
			for (int i = 0; i < mPositionListeners.length; i++) {
				mPositionListeners[i].stop();
			}
			handleResult();
		}
	};

	private void handleResult() {
		Log.i(TAG, "handleResult()");
		Bundle responseBundle = new Bundle();
		ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
		if (mPositionListeners[0].getPosition() != null) {
			responseBundle.putString("response_google", "Y");
			bundleList.add(mPositionListeners[0].getPosition());
		} else {
			responseBundle.putString("response_google", "N");
		}
		if (mPositionListeners[1].getPosition() != null) {
			responseBundle.putString("response_gps", "Y");
			bundleList.add(mPositionListeners[1].getPosition());
		} else {
			responseBundle.putString("response_gps", "N");
		}
		if (mPositionListeners[2].getPosition() != null) {
			responseBundle.putString("response_lbs", "Y");
			bundleList.add(mPositionListeners[2].getPosition());
		} else {
			responseBundle.putString("response_lbs", "N");
		}
		if (bundleList.size() > 0) {
			// Only a strictly smaller accuracy wins, so the first of equal fixes stays. Example:
			// google 30, gps 12, lbs 30 picks gps, and google 20, lbs 20 picks google.
			Bundle bundleResult = comparePositionResult(bundleList.toArray());
			if (mObservers != null && mObservers.size() > 0) {
				// Each observer is answered once per round and must call doGetLocation again for a
				// new fix; one that does so while answered is kept for the next round.
				ArrayList<PositionObserver> answered = mObservers;
				mObservers = new ArrayList<PositionObserver>();
				for (PositionObserver observer : answered) {
					// The defaults of -1 and UNAVAILABLE apply only when the chosen bundle lacks
					// that key.
					observer.onPositionReady(bundleResult.getDouble("latitude", -1), bundleResult.getDouble("longitude", -1), bundleResult.getDouble("accuracy", -1), bundleResult.getString("Provider", "UNAVAILABLE"),  getGPSState(),
							bundleResult.getString("time"), responseBundle);
				}
			}
		} else {
			if (mObservers != null && mObservers.size() > 0) {
				ArrayList<PositionObserver> answered = mObservers;
				mObservers = new ArrayList<PositionObserver>();
				for (PositionObserver observer : answered) {
					// No source held a fix, so coordinates and accuracy are -1, time is null and
					// every response flag is N.
					observer.onPositionReady(-1, -1, -1, "UNAVAILABLE",  getGPSState(), null, responseBundle);
				}
			}
		}
	}

	/**
	 * It takes Object[] because it receives ArrayList.toArray(), and each element is cast back to
	 * Bundle. The caller passes at least one element, and index 0 is returned if nothing beats it.
	 */
	private Bundle comparePositionResult(Object[] bundleResults) {
		Log.i(TAG, "comparePositionResult(Bundle[] bundleResults)");
		int bestIndex = 0;
		for (int i = 0; i < bundleResults.length; i++) {
			if (i > 0) {
				Bundle bestBundle = (Bundle) bundleResults[bestIndex];
				if (((Bundle) bundleResults[i]).getDouble("accuracy") < bestBundle.getDouble("accuracy")) {
					bestIndex = i;
				}
			}
		}
		return (Bundle) bundleResults[bestIndex];
	}

	private String getGPSState() {
		Log.i(TAG, "getGPSState()");
		LocationManager locationManager = (LocationManager) Ultilities.applicationContext.getSystemService(Context.LOCATION_SERVICE);
		// getting GPS and network provider status
		boolean IS_GPS_PROVODER = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean IS_NETWORK_PROVODER = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Both off gives OFF, GPS only gives GPS, network only gives WIFI_CELL, and both on gives
		// GPS|WIFI_CELL.
		return !IS_GPS_PROVODER && !IS_NETWORK_PROVODER ? "OFF" : (IS_GPS_PROVODER && !IS_NETWORK_PROVODER ? "GPS"
				: (!IS_GPS_PROVODER && IS_NETWORK_PROVODER ? "WIFI_CELL" : (IS_GPS_PROVODER && IS_NETWORK_PROVODER ? "GPS|WIFI_CELL" : null)));
	}

	/**
	 * Static state is cleared too, so the next getInstance builds fresh sources.
	 */
	private void release() {
		Log.i(TAG, "release()");
		if (mObservers != null && mObservers.size() > 0) {
			mObservers.clear();
			mObservers = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(oneMin);
			mHandler = null;
		}
		if (mPositionListeners != null) {
			for (PositionListener pListener : mPositionListeners) {
				pListener.release();
			}
			mPositionListeners = null;
		}
		this.mContext = null;
		mInstance = null;
	}

	@Override
	public void gotAccurateLocationResult(Bundle bundle) {
		Log.i(TAG, "gotAccurateLocationResult(Bundle bundle)");
		mHandler.removeCallbacks(oneMin);
		for (int i = 0; i < mPositionListeners.length; i++) {
			mPositionListeners[i].stop();
		}
		handleResult();
	}

}
