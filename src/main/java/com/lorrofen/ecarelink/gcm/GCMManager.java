/*
 * Manages this device's Google Cloud Messaging registration and reports the id to the app's HTTP
 * service. The constructor loads the saved id from Profile and treats it as empty if the app
 * version has changed since it was stored. register() skips a new registration when a submitted id
 * is under 24 hours old. Otherwise it runs SignGCMServer on an AsyncTask, which gets a new id,
 * stores it with its creation time as not yet submitted, and posts it. The shared listeners mark
 * the id submitted on an "ack" reply. While the static mrtIsMissing flag is set, they also save a
 * phone number returned by a separate device-info request.
 */
package com.lorrofen.ecarelink.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMManager {
	private static final String TAG = "GCMManager";

	private Context mContext;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day, the age under which a submitted id is
	 * kept.
	 */
	private static final long effective_interval = 1000L * 60L * 60L * 24L;
	/**
	 * This is static, so it is shared by all instances. It is set before the device-info request
	 * and cleared only when a reply carries a non-empty "mrt".
	 */
	private static boolean mrtIsMissing = false;
	public static final String PROPERTY_REG_ID = "registration_id";

	private GoogleCloudMessaging mGCM;
	private String mReg_id;
	private String mUrl;

	private static final String PROPERTY_APP_VERSION = "appVersion";


	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;



	private Profile mProfile;

	public GCMManager(Context context) {
		this.mContext = context;
		mProfile = Profile.getInstance(context);
		mUrl = mProfile.getServiceAddress();
		mGCM = GoogleCloudMessaging.getInstance(mContext);
		// This is "" when no id is saved or when the saved app version differs from the installed
		// one.
		mReg_id = getRegistrationId(mContext);

	}

	public void register() {

		Log.i(TAG, "mReg_id: " + mReg_id);
		if (checkPlayServices()) {

			// With no saved id, registration always runs. With a saved id that is unsubmitted, or
			// invalidated by a version change, the id is cleared and registration runs.
			if (!mProfile.getGCMID().isEmpty()) {

				if (!mProfile.isGcmRegIdSubmitted() || mReg_id.isEmpty()) {
					mProfile.setGCMID("");
				} else {

					String createDt = mProfile.getGcmRegIdCreateDt();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {

						Date create_date = format.parse(createDt);
						long create_time_millis = create_date.getTime();
						long current_mobile_time = System.currentTimeMillis();

						Log.i(TAG, "create_time_millis: " + create_time_millis);
						Log.i(TAG, "interval_milliseconds: " + effective_interval);
						Log.i(TAG, "current_mobile_time: " + current_mobile_time);

						// For example, an id created 2 hours ago gives create + 86,400,000 > now,
						// so registration is skipped. At 25 hours the sum is smaller and a new id
						// is requested.
						if (create_time_millis + effective_interval > current_mobile_time) {
							Log.i(TAG, "no need to register new gcm id");
							return;
						}
					} catch (ParseException e) {

						Log.i(TAG, "convert string to time error");
						e.printStackTrace();
					}

				}
			}

			new SignGCMServer().execute();
			
			
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	public void unregister() {
		
		// Nothing is sent when no valid id is held, including after a version change cleared it.
		if(!mReg_id.isEmpty()){
			new UnSignGCMServer().execute();
		}

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		
		// Returns true only for SUCCESS, and no resolution dialog is shown for the other codes.
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} 
		
		return resultCode==ConnectionResult.SUCCESS;
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
		String registrationId = mProfile.getGCMID();
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = mProfile.getAppVersion();
		int currentVersion = getAppVersion(context);
		// The version is saved only when the server acks, so an id that was never acked yet and
		// was stored under an older build is also rejected.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}



	protected class UnSignGCMServer extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (mGCM == null) {
					mGCM = GoogleCloudMessaging.getInstance(mContext);
				}
				// This is a blocking call, run here off the main thread. The local and saved ids
				// are cleared only if it returns without an IOException.
				mGCM.unregister();
				Log.i("UnSignGCMServer", "Registation"+mReg_id);
				
				mReg_id = "";
				mProfile.setGCMID("");
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return null;
		}
		
	}

	protected class SignGCMServer extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (mGCM == null) {
					mGCM = GoogleCloudMessaging.getInstance(mContext);
				}
				// This is a blocking call. On an IOException nothing is posted and Profile is left
				// unchanged.
				mReg_id = mGCM.register(SENDER_ID);
				Log.i("Registation", "mReg_id: " + mReg_id);

				sendRegistrationIdToBackend();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * Sends the registration ID to the server over HTTP.
		 */
		protected void sendRegistrationIdToBackend() {
			
			// A blank phone number (after removing spaces) first triggers the device-info request.
			// Both requests share the same listeners.
			if (Ultilities.getPhoneNumber(mContext).replace(" ", "").isEmpty()) {
				mrtIsMissing = true;
				requestMRT();
			}

			String reg_id = mProfile.getGCMID();
			// Posting happens only when the new id differs from the saved one. Saving it as
			// unsubmitted before the post means a failed post leaves it unsubmitted, so the next
			// register() clears it and tries again.
			if (!reg_id.equalsIgnoreCase(mReg_id)) {

				mProfile.setGCMID(mReg_id);
				mProfile.setGcmRegIdCreateDt(Ultilities.getSystemTime());
				mProfile.setGcmIdSubmitted(false);

				Bundle bundle = new Bundle();
				bundle.putInt("commands_index",
						Command.Commands.GCM_REGISTRATION.ordinal());
				bundle.putString("register_id", mReg_id);

				MessageGenerator mg = new MessageGeneratorHttp();

				JSONObject json = mg.getJSONContent(bundle, mContext);

				Log.i(TAG, "json: " + json);
				Ultilities.Log(TAG, "sendRegistrationIdToBackend json: " + json);

				MessageSender msgSender = MessageSender
						.getInstance(Ultilities.applicationContext);

				msgSender.requestPostJSON(mUrl, json, mJsonRequestListener,
						mRequestErrorListener);
				MessageSender.loseInstance();

			}

		}

		protected void requestMRT() {
			JSONObject json = new JSONObject();
			try {
				json.put("type", "REQUEST_DEVICE_INFO");
				json.put("imei", Ultilities.getDeviceIMEI(mContext));
				// The resulting body is {"data":{"type":"REQUEST_DEVICE_INFO","imei":...}}.
				json = new JSONObject().put("data", json);
			} catch (JSONException e) {
				Log.i(TAG, "JSONException");
				e.printStackTrace();
				// When building the JSON fails, nothing is sent, but mrtIsMissing stays set.
				return;
			}

			String url = Profile.getInstance(Ultilities.applicationContext)
					.getServiceAddress();
			Profile.lostInstance();

			Log.i(TAG, "json: " + json);

			MessageSender msgSender = MessageSender
					.getInstance(Ultilities.applicationContext);
			msgSender.requestPostJSON(url, json, mJsonRequestListener,
					mRequestErrorListener);
			MessageSender.loseInstance();

		}
	}

	// Error Listener for Send Request
	private Response.ErrorListener mRequestErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			// The message is chosen by the shared flag, not by which of the two requests produced
			// the error.
			if (mrtIsMissing) {
				Ultilities.Log(TAG, "GCMManager request mrt error.");
			} else {
				Ultilities.Log(TAG, "GCMManager GCM_REGISTRATION error");
			}

		}
	};

	// Response Listener for Send Request
	private Response.Listener<JSONObject> mJsonRequestListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Response Received: " + jsonResponse);
			JSONObject data = jsonResponse.optJSONObject("data");
			// Replies without a "data" object are ignored.
			if (data == null) {
				return;
			}
			String response = data.optString("response");

			// While the flag is set, a reply with a non-empty "mrt" is stored as the phone number.
			// A reply without "mrt" falls through to the "ack" check below.
			if (mrtIsMissing && data.has("mrt")) {
				String mrt = data.optString("mrt");
				if (mrt.isEmpty()) {
					return;
				}
				mProfile.setUserPhoneNumber(mrt);
				mrtIsMissing = false;
			}

			else if (response.equalsIgnoreCase("ack")) {

				int currentVersion = getAppVersion(mContext);
				mProfile.setAppVersion(currentVersion);
				// The app version is stored with the ack, and getRegistrationId later compares
				// against it to decide whether the saved id still holds.
				mProfile.setGcmIdSubmitted(true);
			}

		}
	};

}
