/*
 * Reports the installed Google Play services version together with whether the services are
 * available. For DIAGNOSIS_PN_GPS_VERSION, execute reports start and runs
 * isGooglePlayServiceAvailable. That method reads the versionCode of package
 * com.google.android.gms through Ultilities.applicationContext, then asks GooglePlayServicesUtil
 * for a status code. If unavailable, it fails with the status name in DIAGNOSIS_PN_GPS_VER. If
 * available, it passes with the version number, or with the diagnosis_unknow text when the version
 * could not be read. Other types only report start. Results go to the observer and type given at
 * construction.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.utilities.Ultilities;

public class GooglePlayServiceVersionDiagnosis extends Diagnosis {

	private static final String TAG = "GooglePlayServiceVersionDiagnosis";

	public GooglePlayServiceVersionDiagnosis(DiagnosisObserver observer,
			DiagnosisType type) {
		this.observer = observer;
		this.type = type;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver observer,
			Context context) {
		observer.start(type);
		switch (type) {
		case DIAGNOSIS_PN_GPS_VERSION:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_VERSION");
			isGooglePlayServiceAvailable(context);
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_ENABLE");
			break;
		case DIAGNOSIS_PN_GPS_ADVANCE:
			Log.i(TAG, "type: DIAGNOSIS_PN_GPS_ADVANCE");
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing to cancel: the work finishes inside execute.
	 */
	@Override
	public void stop() {

	}

	/**
	 * Version-only check: a version of 0 fails with the diagnosis_unknow text; any other value
	 * passes as a decimal string.
	 */
	private void checkGooglePlayServicesVersion(Context context) {
		Log.i(TAG, "checkGooglePlayServicesVersion()");
		int version = 0;
		try {
			// If the package is missing, getPackageInfo throws NameNotFoundException. That is
			// logged and leaves version at 0, the value read as unknown.
			version = Ultilities.applicationContext.getPackageManager().getPackageInfo("com.google.android.gms",  0 ).versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Throw exception when try to get G.P.S.s version.");
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		if (version == 0) {
			bundle.putString("DIAGNOSIS_PN_GPS_VER", context.getString(R.string.diagnosis_unknow));
			observer.fail(type, bundle);
		} else {
			bundle.putString("DIAGNOSIS_PN_GPS_VER", String.valueOf(version));	// convert to string
			observer.pass(type, bundle);
		}
	}

	private boolean isGooglePlayServiceAvailable(Context context) {
		Log.i(TAG, "isGooglePlayServiceAvailable()");
		
		int version = 0;
		try {
			// Same lookup as above: a missing package leaves version at 0, which the success
			// branch shows as unknown.
			version = Ultilities.applicationContext.getPackageManager().getPackageInfo("com.google.android.gms",  0 ).versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Throw exception when try to get G.P.S.s version.");
			e.printStackTrace();
		}
		
		
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		Bundle bundle = new Bundle();
		// Availability decides the outcome, so the version read above affects only the text shown
		// on success.
		if (resultCode != ConnectionResult.SUCCESS) { // not available
			bundle.putBoolean("DIAGNOSIS_PN_GPS_AVAILABEL", false);
			bundle.putInt("GCM_NOT_AVAILABLE_ERROR_CODE", resultCode);
			// The status name goes under DIAGNOSIS_PN_GPS_VER, the key that holds the version on
			// success. Codes outside these four leave that key unset.
			switch (resultCode) {
			case ConnectionResult.SERVICE_MISSING:
				bundle.putString("DIAGNOSIS_PN_GPS_VER",
						"SERVICE_MISSING");
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				bundle.putString("DIAGNOSIS_PN_GPS_VER",
						"UPDATE_REQUIRED");
				break;
			case ConnectionResult.SERVICE_DISABLED:
				bundle.putString("DIAGNOSIS_PN_GPS_VER",
						"SERVICE_DISABLED");
				break;
			case ConnectionResult.SERVICE_INVALID:
				bundle.putString("DIAGNOSIS_PN_GPS_VER",
						"SERVICE_INVALID");
				break;
			default:
				break;
			}
			observer.fail(type, bundle);
		} else {// available
			// An unreadable version still passes and shows diagnosis_unknow. A versionCode of
			// 12345 is shown as "12345".
			if (version == 0) {
				bundle.putString("DIAGNOSIS_PN_GPS_VER", context.getString(R.string.diagnosis_unknow));
			} else {
				bundle.putString("DIAGNOSIS_PN_GPS_VER", String.valueOf(version));	// convert to string
			}
			observer.pass(type, bundle);
		}

		return false;
	}

}
