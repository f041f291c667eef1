/*
 * Reference-counted singleton: getInstance creates the shared instance on first use and counts
 * callers, and lostInstance counts down and drops the instance once no callers remain.
 */
package com.lorrofen.ecarelink.commands;

import android.util.Log;

public class OTACommandsManager {

	private static final String TAG = "OTACommandsManager";
	private static OTACommandsManager mInstance;
	private static int count = 0;
	
	private OTACommandsManager() { 
	};
	
	public static OTACommandsManager getInstance() {
		Log.i(TAG, "OTACommandsManager getInstance");
		if (mInstance == null)
			mInstance = new OTACommandsManager();
		// Every call is counted, including the first, so two getInstance calls need two
		// lostInstance calls before the instance is dropped.
		count++;
		return mInstance;
	}
	
	public static void lostInstance() {
		Log.i(TAG, "OTACommandsManager lostInstance");
		count--;
		// The check uses <= 0 rather than == 0, so extra lostInstance calls still clear the
		// instance.
		if (mInstance != null && count <= 0)
			mInstance = null;
	}
	
	public void getCommands() {

	}
	
	
}
