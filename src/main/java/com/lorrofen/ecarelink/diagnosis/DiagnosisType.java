/*
 * Kinds of diagnosis. DiagnosisHandler compares them to tie pass results to the running diagnosis.
 */
package com.lorrofen.ecarelink.diagnosis;

public enum DiagnosisType {
	DIAGNOSIS_OS_VERSION,
	DIAGNOSIS_PN_GPS_VERSION,
	DIAGNOSIS_PN_GPS_ENABLE,
	DIAGNOSIS_PN_GPS_ADVANCE,
	DIAGNOSIS_LOCATION_ENABLE,
	DIAGNOSIS_LOCATION_GPS,
	DIAGNOSIS_LOCATION_MOBILE_NETWORK
	
}
