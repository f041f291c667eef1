/*
 * Listens for updates from one provider chosen at start and keeps the fix with the smallest
 * accuracy radius in mLocation. start resets state and registers the listener through getLocation.
 * Each update may replace the held fix, and when that update's own radius is under the target,
 * getPosition goes to the observer at once. stop only unregisters, so the held fix stays readable
 * until the next start or release; release drops the manager, listener and fix.
 */
package com.lorrofen.ecarelink.position;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Location source that keeps the most accurate network fix seen since start and reports early once
 * an incoming fix beats the target accuracy. A phone without a network provider gives the fixes of
 * the provider its criteria pick.
 */
public class LBSListener implements PositionListener {

	private final static String TAG = "LBSListener";
	private LocationResultObserver mObserver;
	private Context mContext;
	private LocationListener mListener;
	private LocationManager mLocationManager;
	private Location mLocation;
	/**
	 * Radius in metres that an incoming fix must be strictly below to trigger an early report.
	 */
	private float mTargetAccurate;

	@Override
	public void start(Context mContext, LocationResultObserver observer, float targetAccurate) {
		Log.i(TAG, "start(Context context)");
		// A restarted round drops the previous listener first.
		stop();
		this.mContext = mContext;
		this.mObserver = observer;
		this.mTargetAccurate = targetAccurate;
		// Cleared here because stop keeps the held fix, and a fix from an earlier round must not
		// carry over.
		this.mLocation = null;
		mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

		mListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				Log.i(TAG, "onLocationChanged(Location location)");
				if (mLocation != null) {
					Log.i(TAG, "Latitude: " + location.getLatitude() + "Longitude: " + location.getLongitude() + "Accuracy: " + location.getAccuracy()
							+ "Time: " + location.getTime());
					float locationAccuracy = mLocation.getAccuracy();
					float currentAccuracy = location.getAccuracy();
					// A smaller accuracy value means a tighter radius, and on a tie the older fix
					// is kept. Example: the held fix is 80 m and the new one is 30 m, so the new
					// one is stored.
					if (locationAccuracy > currentAccuracy) {
						mLocation = location;
					}
				} else {
					mLocation = location;
				}
				// This tests the incoming fix, not the held one, and the held fix is at least as
				// tight. With a target of 50, a 30 m fix reports and a 50 m fix does not.
				if (location.getAccuracy() < mTargetAccurate) {
					mObserver.gotAccurateLocationResult(getPosition());
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.i(TAG, "onStatusChanged(String provider, int status, Bundle extras)");
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "onProviderEnabled(String provider)");
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i(TAG, "onProviderDisabled(String provider)");
			}
		};
		getLocation();
	}

	@Override
	public Bundle getPosition() {
		Log.i(TAG, "getPosition()");
		Bundle mBundle;
		// Null means no update arrived since start, and callers read that as no result from this
		// source.
		if (mLocation == null) {
			mBundle = null;
		} else {
			mBundle = new Bundle();
			mBundle.putDouble("latitude", mLocation.getLatitude());
			mBundle.putDouble("longitude", mLocation.getLongitude());
			mBundle.putDouble("accuracy", mLocation.getAccuracy());
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is formatted in the device's default time zone, and the provider label is
			// always LBS whichever provider supplied the fix.
			mBundle.putString("time", sf.format(mLocation.getTime()));
			mBundle.putString("Provider", "LBS");
		}

		return mBundle;
	}

	@Override
	public void stop() {
		Log.i(TAG, "stop()");
		if (mLocation != null) {
			Log.i(TAG, "Latitude: " + mLocation.getLatitude() + "Longitude: " + mLocation.getLongitude() + "Accuracy: " + mLocation.getAccuracy()
					+ "Time: " + mLocation.getTime());
		}
		// Both are null before the first start and after release, so stop does nothing then.
		if (mLocationManager != null && mListener != null) {
			mLocationManager.removeUpdates(mListener);
		}
	}

	@Override
	public void release() {
		Log.i(TAG, "release()");
		if (mLocationManager != null && mListener != null) {
			mLocationManager.removeUpdates(mListener);
		}
		mContext = null;
		mLocationManager = null;
		mLocation = null;
		mListener = null;
	}

	/**
	 * This needs start to have set mLocationManager and mListener first. getBestProvider with
	 * enabledOnly true returns null when no enabled provider meets the criteria; then no updates
	 * are requested and getPosition stays null.
	 */
	private void getLocation() {
		Log.i(TAG, "getLocation()");
		Criteria crit_network = new Criteria();
		crit_network.setAccuracy(Criteria.ACCURACY_FINE);
		crit_network.setAltitudeRequired(false);
		crit_network.setBearingRequired(true);
		crit_network.setCostAllowed(true);
		crit_network.setPowerRequirement(Criteria.POWER_LOW);
		String networkProvider = mLocationManager.getBestProvider(crit_network, true);
		if (networkProvider != null) {
			Log.w(TAG, "=====> getLocationViaNetworkProvider - Start Network Location Listener");
			// Updates are requested every 1000 ms with no minimum distance.
			mLocationManager.requestLocationUpdates(mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
					? LocationManager.NETWORK_PROVIDER : networkProvider, 1000, 0, mListener);
			if (!mLocationManager.isProviderEnabled(networkProvider)) {
			}
		}
	}

}
