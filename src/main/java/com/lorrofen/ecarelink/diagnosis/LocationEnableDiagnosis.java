/*
 * Checks that at least one location provider is switched on. execute reports start to the observer
 * it receives, then asks the system LocationManager whether the GPS or network provider is
 * enabled. It reports pass or fail to the observer and type stored at construction, with that
 * boolean under DIAGNOSIS_LOCATION_AVAILABLE.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

public class LocationEnableDiagnosis extends Diagnosis {

	private static final String TAG = "LocationEnableDiagnosis";

	public LocationEnableDiagnosis(DiagnosisObserver observer,
			DiagnosisType type) {
		this.observer = observer;
		this.type = type;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver observer, Context context) {
		observer.start(type);
		if (isLocationServiceEnable()) {
			// location services enable
			Bundle bundle = new Bundle();
			bundle.putBoolean("DIAGNOSIS_LOCATION_AVAILABLE", true);
			this.observer.pass(this.type, bundle);
		} else {
			// location service disable
			Bundle bundle = new Bundle();
			bundle.putBoolean("DIAGNOSIS_LOCATION_AVAILABLE", false);
			this.observer.fail(this.type, bundle);
		}

	}

	@Override
	public void stop() {

	}

	private boolean isLocationServiceEnable() {
		Log.i(TAG, "isLocationEnable()");
		// Uses the application context held in Ultilities, not the context passed to execute.
		LocationManager locationManager = (LocationManager) Ultilities.applicationContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean IS_GPS_PROVODER = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean IS_NETWORK_PROVODER = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Either provider is enough: GPS off with the network provider on still passes.
		return IS_GPS_PROVODER || IS_NETWORK_PROVODER;
	}

}
