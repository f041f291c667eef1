/*
 * Checks whether a location fix involves GPS. execute reports start to the observer it receives,
 * then obtains the shared PositionManager and asks it for a location with this object as listener.
 * onPositionReady maps the answer to pass or fail on the observer and type set at construction.
 * stop unregisters this object, releases the manager and clears the field, so a later execute
 * acquires it again.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;

public class GPSSignalDiagnosis extends Diagnosis implements PositionObserver {

	private static final String TAG = "GPSSignalDiagnosis";
	private PositionManager mPositionManager;

	public GPSSignalDiagnosis(DiagnosisObserver observer,
			DiagnosisType type) {
		this.observer = observer;
		this.type = type;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver observer, Context context) {
		Log.i(TAG, "execute()");
		observer.start(type);
		startGettingGPS(context);
		
	}

	@Override
	public void stop() {
		Log.i(TAG, "stop()");
		
		if (mPositionManager != null) {
			mPositionManager.removeObserver(this);
			// Pairs with the getInstance call in startGettingGPS, so the shared manager's count
			// stays balanced.
			PositionManager.lostInstance();
			mPositionManager = null;
		}
	}

	private void startGettingGPS(Context context) {
		Log.i(TAG, "startGettingGPS()");
		// Reuses a manager still held from an earlier execute, so getInstance runs once per
		// acquisition.
		if (mPositionManager == null) {
			mPositionManager = PositionManager.getInstance();
		}
		mPositionManager.doGetLocation(context, this);
	}

	@Override
	public void onListenPositionStart() {
		Log.i(TAG, "GPSSignalDiagnosis : onListenPositionStart()");
	}

	@Override
	public void onPositionReady(double lat, double lon, double accurate,
			String provider, String gpsState, String time, Bundle responseProvider) {
		Bundle bundle = new Bundle();
		// A value of -1 in either coordinate means no fix was obtained, which fails.
		if (lat != -1 && lon != -1) {
			// "GPS" and "GPS|WIFI_CELL" pass. "WIFI_CELL" fails because the state does not include
			// GPS.
			if (gpsState.equalsIgnoreCase("GPS") ||
					gpsState.equalsIgnoreCase("GPS|WIFI_CELL")) {
				// this is gps
				bundle.putBoolean("DIAGNOSIS_LOCATION_GPS_SIGNAL", true);
				observer.pass(type, bundle);
			} else {
				// this is network
				// gps is disable
				bundle.putBoolean("DIAGNOSIS_LOCATION_GPS_SIGNAL", false);
				observer.fail(type, bundle);
			}
		} else {	// can not get location
			// gps is disable
			bundle.putBoolean("DIAGNOSIS_LOCATION_GPS_SIGNAL", false);
			observer.fail(type, bundle);
		}
	}

}
