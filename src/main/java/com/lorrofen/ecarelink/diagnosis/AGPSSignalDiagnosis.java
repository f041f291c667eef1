/*
 * Checks whether a location fix involves the Wi-Fi/cell source. execute reports start to the
 * observer it is given, then obtains the shared PositionManager and requests a location with this
 * object as listener. onPositionReady turns the answer into pass or fail, sent to the observer and
 * type set at construction. stop unregisters this object and releases the manager.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;

public class AGPSSignalDiagnosis extends Diagnosis implements PositionObserver {

	private static final String TAG = "AGPSSignalDiagnosis";
	private PositionManager mPositionManager;

	public AGPSSignalDiagnosis(DiagnosisObserver observer, DiagnosisType type) {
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
			// Releases the reference taken by getInstance in startGettingGPS. Clearing the field
			// makes the next execute acquire the manager again.
			PositionManager.lostInstance();
			mPositionManager = null;
		}
	}

	private void startGettingGPS(Context context) {
		Log.i(TAG, "startGettingGPS()");
		// Keeps the manager from an earlier execute that had no stop after it, so one acquisition
		// matches one lostInstance.
		if (mPositionManager == null) {
			mPositionManager = PositionManager.getInstance();
		}
		mPositionManager.doGetLocation(context, this);
	}

	@Override
	public void onListenPositionStart() {
		Log.i(TAG, "AGPSSignalDiagnosis : onListenPositionStart()");
	}

	@Override
	public void onPositionReady(double lat, double lon, double accurate,
			String provider, String gpsState, String time, Bundle responseProvider) {
		Bundle bundle = new Bundle();
		// -1 in latitude or longitude is read as "no fix"; both must differ from -1 to go on.
		if (lat != -1 && lon != -1) {
			// The result turns on the state naming the network source, alone or with GPS.
			// "WIFI_CELL" and "GPS|WIFI_CELL" pass; "GPS" alone fails.
			if (gpsState.equalsIgnoreCase("WIFI_CELL") || gpsState.equalsIgnoreCase("GPS|WIFI_CELL")) {
				// wifi cell, network is enable
				bundle.putBoolean("DIAGNOSIS_LOCATION_MOBILE_NET", true);
				observer.pass(type, bundle);
			} else {
				// network is disable
				bundle.putBoolean("DIAGNOSIS_LOCATION_MOBILE_NET", false);
				observer.fail(type, bundle);
			}
		} else { // can not get location
			// network is disable
			bundle.putBoolean("DIAGNOSIS_LOCATION_MOBILE_NET", false);
			observer.fail(type, bundle);
		}

	}

}
