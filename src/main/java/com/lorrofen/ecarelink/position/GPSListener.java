package com.lorrofen.ecarelink.position;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Location source that keeps the most accurate satellite fix seen since start and reports early
 * once an incoming fix beats the target accuracy. A missing provider or permission gives no fix.
 */
public class GPSListener implements PositionListener {

	private final static String TAG = "GPSListener";
	private String mProvider;
	private String mProviderTag;
	private LocationResultObserver mObserver;
	private LocationListener mListener;
	private LocationManager mLocationManager;
	private Location mLocation;
	private float mTargetAccurate;

	public GPSListener() {
		this(LocationManager.GPS_PROVIDER, "GPS");
	}

	protected GPSListener(String provider, String providerTag) {
		mProvider = provider;
		mProviderTag = providerTag;
	}

	@Override
	public void start(Context mContext, LocationResultObserver observer, float targetAccurate) {
		Log.i(TAG, "start " + mProvider);
		// A restarted round drops the previous listener and fix.
		stop();
		this.mObserver = observer;
		this.mTargetAccurate = targetAccurate;
		this.mLocation = null;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				Log.i(TAG, mProvider + " fix, accuracy: " + location.getAccuracy());
				if (mLocation == null || mLocation.getAccuracy() > location.getAccuracy()) {
					mLocation = location;
				}
				if (location.getAccuracy() < mTargetAccurate) {
					mObserver.gotAccurateLocationResult(getPosition());
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			mLocationManager.requestLocationUpdates(mProvider, 1000, 0, mListener);
		} catch (SecurityException e) {
			Log.i(TAG, "no location permission: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "no provider " + mProvider + ": " + e.getMessage());
		}
	}

	@Override
	public Bundle getPosition() {
		if (mLocation == null) {
			return null;
		}
		Bundle mBundle = new Bundle();
		mBundle.putDouble("latitude", mLocation.getLatitude());
		mBundle.putDouble("longitude", mLocation.getLongitude());
		mBundle.putDouble("accuracy", mLocation.getAccuracy());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mBundle.putString("time", sf.format(mLocation.getTime()));
		mBundle.putString("Provider", mProviderTag);
		return mBundle;
	}

	/**
	 * Halts updates; the last fix stays readable.
	 */
	@Override
	public void stop() {
		if (mLocationManager != null && mListener != null) {
			mLocationManager.removeUpdates(mListener);
		}
		mListener = null;
	}

	@Override
	public void release() {
		stop();
		mLocationManager = null;
		mLocation = null;
		mObserver = null;
	}
}
