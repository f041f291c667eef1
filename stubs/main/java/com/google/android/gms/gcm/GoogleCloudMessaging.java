package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * STAND-IN for Google Cloud Messaging (play-services-gcm is not served and its servers are gone).
 * It has only the members the app calls: register gives a registration id made from the sender and
 * the app, unregister forgets it.
 */
public class GoogleCloudMessaging {
	private static GoogleCloudMessaging mInstance;

	private Context mContext;
	private String mRegistrationId;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleCloudMessaging(context);
		}
		return mInstance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		// No network call here, unlike GCM, whose register fetches a token from Google's servers.
		mRegistrationId = senderIds[0] + ":" + mContext.getPackageName();
		return mRegistrationId;
	}

	public synchronized void unregister() throws IOException {
		mRegistrationId = null;
	}
}
