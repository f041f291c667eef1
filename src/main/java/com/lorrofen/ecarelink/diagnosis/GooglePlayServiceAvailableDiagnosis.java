/*
 * Checks that Google Play services can be used on the device. execute always reports start, but
 * only DIAGNOSIS_PN_GPS_ENABLE runs the check; other types just log and report no result. The
 * check asks GooglePlayServicesUtil for a status code. It reports pass or fail, with a Bundle
 * describing the status, to the observer and type given at construction.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServiceAvailableDiagnosis extends Diagnosis {

	private static final String TAG = "GooglePlayServiceDia";

	public GooglePlayServiceAvailableDiagnosis(DiagnosisObserver observer,
			DiagnosisType type) {
		this.observer = observer;
		this.type = type;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver observer, Context context) {
		observer.start(type);
		switch (type) {
		case DIAGNOSIS_PN_GPS_VERSION:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_VERSION");
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_ENABLE");
			isGooglePlayServiceAvailable(context);
			break;
		case DIAGNOSIS_PN_GPS_ADVANCE:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_ADVANCE");
			break;
		default:
			break;
		}

	}

	/**
	 * Nothing to cancel: the check finishes inside execute.
	 */
	@Override
	public void stop() {

	}

	private boolean isGooglePlayServiceAvailable(Context context) {
		Log.i(TAG, "isGooglePlayServiceAvailable()");
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		Bundle bundle = new Bundle();	
		// Any code other than SUCCESS fails, and the raw code is always stored.
		if (resultCode != ConnectionResult.SUCCESS) {		// not available
			bundle.putBoolean("DIAGNOSIS_PN_GPS_AVAILABEL", false);
			bundle.putInt("GCM_NOT_AVAILABLE_ERROR_CODE", resultCode);
			// A readable name is added only for these four codes. For any other code,
			// GCM_NOT_AVAILABLE_ERROR stays unset and only the number remains.
			switch (resultCode) {
			case ConnectionResult.SERVICE_MISSING:
				bundle.putString("GCM_NOT_AVAILABLE_ERROR", "SERVICE_MISSING");
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				bundle.putString("GCM_NOT_AVAILABLE_ERROR", "UPDATE_REQUIRED");
				break;
			case ConnectionResult.SERVICE_DISABLED:
				bundle.putString("GCM_NOT_AVAILABLE_ERROR", "SERVICE_DISABLED");
				break;
			case ConnectionResult.SERVICE_INVALID:
				bundle.putString("GCM_NOT_AVAILABLE_ERROR", "SERVICE_INVALID");
				break;
			default:
				break;
			}
			observer.fail(type, bundle);
		} else {												// available
			bundle.putBoolean("DIAGNOSIS_PN_GPS_AVAILABEL", true);
			observer.pass(type, bundle);
		}

		return false;
	}

}
