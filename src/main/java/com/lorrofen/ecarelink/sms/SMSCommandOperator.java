package com.lorrofen.ecarelink.sms;

import android.content.Context;

import com.lorrofen.ecarelink.utilities.Profile;

/**
 * Knows where the app's SMS go: the call centre's number.
 */
public class SMSCommandOperator {
	private static SMSCommandOperator mInstance = null;
	private static int mRefCount = 0;

	public static synchronized SMSCommandOperator getInstance() {
		if (mInstance == null) {
			mInstance = new SMSCommandOperator();
		}
		mRefCount++;
		return mInstance;
	}

	public static synchronized void lostInstance() {
		if (mRefCount > 0) {
			mRefCount--;
		}
		if (mRefCount == 0) {
			mInstance = null;
		}
	}

	public String getAppropriateReceiver(Context context) {
		Profile profile = Profile.getInstance(context);
		String receiver = profile.getCCNumber();
		Profile.lostInstance();
		return receiver;
	}
}
