/*
 * Gets told when a round starts, then gets one result, where -1 values mean no fix.
 */
package com.lorrofen.ecarelink.position;

import android.os.Bundle;

public interface PositionObserver {
	public void onPositionReady(double latitude, double longitude, double accuracy, String state, String gpsState, String time, Bundle responseBundle);
	public void onListenPositionStart();
}
