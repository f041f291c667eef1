/*
 * Compares the device's Android release string with 4.0.4 and reports pass or fail to the observer
 * and type set at construction. Only DIAGNOSIS_OS_VERSION runs the check; other types only report
 * start.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

public class OSVersionDiagnosis extends Diagnosis {

	private static final String TAG = "OSVersionDiagnosis";
	

	public OSVersionDiagnosis(DiagnosisObserver observer, DiagnosisType type) {
		this.observer = observer;
		this.type = type;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver observer, Context context) {
		observer.start(type);
		switch (type) {
		case DIAGNOSIS_OS_VERSION:
			Log.i(TAG, "type: DIAGNOSIS_OS_VERSION");
			checkOSVersion();
			break;

		default:
			break;
		}
	}

	@Override
	public void stop() {

	}

	private void checkOSVersion() {
		Log.i(TAG, "checkOSVersion()");
		/*
		 * current phone android version
		 */
		String osVer = Build.VERSION.RELEASE;
		
		/*
		 * The minimum required OS version
		 */
		String defaultVer = "4.0.4";

		Bundle bundle = new Bundle();
		bundle.putString("DIAGNOSIS_OS_VER_NAME", osVer);
		// Both the release name and the SDK level are sent as strings, whatever the outcome.
		bundle.putString("DIAGNOSIS_OS_VER_CODE", String.valueOf(Build.VERSION.SDK_INT));

		// A null or empty release string fails without any comparison.
		if (osVer == null || osVer.isEmpty()) {
			observer.fail(type, bundle);
		} else {

			// Fails only when compareVersionNum returns -1; any other return value passes.
			if (Ultilities.compareVersionNum(osVer, defaultVer, ".") == -1) {
				observer.fail(type, bundle);
			} else {
				observer.pass(type, bundle);
			}
		}

	}
}
