/*
 * Runs a four-stage push-notification self-test and reports each stage to a diagnosis observer
 * under its own bundle key. It registers with GCM on a background task, asks the server to push a
 * message to that registration ID, polls for up to five minutes for the broadcast that marks the
 * message as received, then unregisters from GCM. Each stage reports "processing" and then pass or
 * fail. A failure jumps straight to the unregister stage, except a failed registration, which
 * stops at once. The registration ID, the receiver and the received flag are fields shared between
 * these asynchronous steps, so the stages must run in this order.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationAdvanceDiagnosis extends Diagnosis {
	private static final String TAG = "PushNotificationAdvanceDiagnosis";

	private Context mContext;

	/**
	 * Total wait for the pushed message. With the 5-second interval below that is roughly 61
	 * checks: one right away, then one every 5 seconds until 300000 ms have passed.
	 */
	private static final long timeout = 5 * 60 * 1000; // milli-seconds
	private static final long interval = 5 * 1000; // milli-seconds

	private String mRegID;
	private PushNotificationDiagnosisReceiver mReceiver;

	/**
	 * Set by the receiver when the diagnosis broadcast arrives and read by the polling runnable.
	 * It is never reset, so it stays true for the life of this object.
	 */
	private boolean isMessageReceived = false;

	/**
	 * Handler bound to the looper of the thread that constructs this object; the polling runnable
	 * runs there.
	 */
	private Handler handler = new Handler();
	public PushNotificationAdvanceDiagnosis(DiagnosisObserver mObserver, DiagnosisType mType) {
		observer = mObserver;
		type = mType;
	}

	@Override
	public void execute(DiagnosisType type, DiagnosisObserver mObserver, Context context) {
		// The start notice goes to the observer passed here, but every later stage reports to the
		// observer field set in the constructor. Likewise, the type field, not this parameter,
		// labels the later reports.
		mObserver.start(type);
		this.mContext = context;

		// Start Diagnosing PN
		registerGCM();
	}

	@Override
	public void stop() {
	}

	private void registerGCM() {
		Log.i(TAG, "registerGCM()");

		// Notify observer processing
		Bundle bundle = new Bundle();
		bundle.putString("DIAGNOSIS_PN_SUBSCRIBE", "processing");
		observer.processing(type, bundle);

		// Make request
		final String INST_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
		// GCM register blocks on network I/O, so it runs in doInBackground, and onPostExecute
		// continues the chain on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Ultilities.applicationContext);
					mRegID = gcm.register(INST_PROJECT_NUMBER);
					msg = mRegID;
				} catch (IOException ex) {
					Log.i(TAG, "throw exception when register GCM");
					// A null ID is the failure signal that finishRegisterGCM checks.
					mRegID = null;
					msg = mRegID;
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, "AsyncTask msg: " + msg);
				finishRegisterGCM();
			}

		}.execute(null, null, null);
	}

	private void finishRegisterGCM() {
		Log.i(TAG, "finishRegisterGCM()");

		// Finish register
		Bundle bundle = new Bundle();
		// On failure the run stops here: no receiver was registered, so there is nothing for the
		// unregister stage to undo.
		if (mRegID == null) {
			bundle.putString("DIAGNOSIS_PN_SUBSCRIBE", "false");
			bundle.putString("PND_ERROR", mContext.getString(R.string.diagnosis_gcm_register_fail));
			observer.fail(type, bundle);
		} else {
			bundle.putString("PND_PROCESS", mContext.getString(R.string.diagnosis_ok));
			bundle.putString("DIAGNOSIS_PN_SUBSCRIBE", "true");
			observer.pass(type, bundle);
			// The receiver is registered before the server request so that a push arriving quickly
			// is still caught. It also means finishUnregisterGCM has a receiver to remove on every
			// later path.
			registerReceiver();
			connectServer(mContext);
		}
	}

	private void connectServer(Context context) {
		Log.i(TAG, "connectServer");

		// Notify observer processing
		Bundle bundle = new Bundle();
		bundle.putString("DIAGNOSIS_PN_CONNECTION", "processing");
		observer.processing(type, bundle);

		JSONObject json = null;
		// The registration ID is spliced into the JSON text. A parse failure is reported as an
		// unknown error and ends the run through the failure path of finishConnectServer.
		String jsonStr = "{\"data\":{\"type\":\"PN_Diagnosis_request\",\"registration_ID\":\"" + mRegID + "\"}}";
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.i(TAG, "JSONException");
			e.printStackTrace();
			finishConnectServer(false, mContext.getString(R.string.diagnosis_unknow_error));
			return;
		}

		Log.i(TAG, "json: " + "\n" + json.toString());

		// Send Volley POST request
		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		// 20-second timeout for this POST. Both callbacks release the shared sender instance
		// again.
		msgSender.setTimeout(20 * 1000);
		msgSender.requestPostJSON("https://api.example/uMNS/API/eCareLinkAndroid/pushNotificationDiagnosis.php", json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonResponse) {
						Log.i(TAG, "jsonResponse: " + jsonResponse.toString());

						// Lose of MessageSender instance
						MessageSender.loseInstance();

						// Response
						JSONObject data = jsonResponse.optJSONObject("data");
						if (data != null) {
							// Matching ignores case, so "SUCCESS" passes and "Fail" gives the
							// server-error message. Any other value, an empty one or a missing
							// data object falls through to the no-response message.
							String response = data.optString("response");
							if (response.equalsIgnoreCase("success")) {
								// Finish ConnectServer Success
								finishConnectServer(true, null);
								return;
							} else if (response.equalsIgnoreCase("fail")) {
								// Finish ConnectServer Fail - GCM REST Fail
								finishConnectServer(false, mContext.getString(R.string.diagnosis_gcm_server_error));
								return;
							}
						}

						// Finish ConnectServer Fail - GCM Server No Response
						finishConnectServer(false, mContext.getString(R.string.diagnosis_gcm_no_response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
						MessageSender.loseInstance();
						Ultilities.Log("Log", "diagnosis connectServer");
						// Finish ConnectServer Fail - GCM Server No Response
						finishConnectServer(false, mContext.getString(R.string.diagnosis_gcm_no_connection));
					}
				});
	}

	private void finishConnectServer(boolean result, String msg) {
		Log.i(TAG, "finishConnectServer");

		// Finish Diagnose
		Bundle bundle = new Bundle();
		if (result) {
			bundle.putString("DIAGNOSIS_PN_CONNECTION", "true");
			observer.pass(type, bundle);
			startHandler();
		} else {
			bundle.putString("DIAGNOSIS_PN_CONNECTION", "false");
			bundle.putString("DIAGNOSIS_PN_CONNECTION_ERROR", msg);
			observer.fail(type, bundle);
			// A failed connection skips the waiting stage and goes straight to unregistering,
			// which also removes the receiver.
			unregisterGCM();
		}
	}

	private void startHandler() {
		Log.i(TAG, "startHandler()");

		// Notify observer processing
		Bundle bundle = new Bundle();
		bundle.putString("DIAGNOSIS_PN_RECEIVED", "processing");
		observer.processing(type, bundle);

		final long startTimeMillis = System.currentTimeMillis();
		Runnable runnbale = new Runnable() {
			@Override
			public void run() {
				long currentTimeMillis = System.currentTimeMillis();
				// Each check either finishes, reschedules itself 5 seconds later, or fails once
				// the deadline is reached. For example, a message flagged at 12 s is seen at the
				// 15 s check.
				if ((currentTimeMillis < (startTimeMillis + timeout))) {
					if (isMessageReceived) {
						finishWaitingNotification(true);
					} else {
						handler.postDelayed(this, interval);
					}
				} else {
					finishWaitingNotification(false);
				}
			}
		};
		// The first check runs as soon as the looper handles it, not after an interval.
		handler.post(runnbale);
	}

	private void finishWaitingNotification(boolean result) {
		Log.i(TAG, "finishWaitingNotification()");

		// Finish Diagnose
		Bundle bundle = new Bundle();
		if (result) {
			bundle.putString("DIAGNOSIS_PN_RECEIVED", "true");
			observer.pass(type, bundle);
		} else {
			bundle.putString("DIAGNOSIS_PN_RECEIVED", "false");
			observer.fail(type, bundle);
		}
		unregisterGCM();
	}

	private void unregisterGCM() {
		Log.i(TAG, "unregisterGCM()");
		// The mode is read twice: mode 0 alone gets a processing notice, and mode 2 fails this
		// stage without contacting GCM.
		if (Profile.currentMode() == 0) {
			// Notify observer processing
			Bundle bundle = new Bundle();
			bundle.putString("DIAGNOSIS_PN_UNSUBSCRIBE", "processing");
			observer.processing(type, bundle);
		}

		// Check current mode
		if (Profile.currentMode() == 2) {
			// Unregister fail - Active mode
			finishUnregisterGCM(false, mContext.getString(R.string.diagnosis_gcm_active_mode));
			// Returning here still removes the receiver, because finishUnregisterGCM does that
			// before reporting.
			return;
		}

		// Request UnregisterGCM
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Ultilities.applicationContext);
					gcm.unregister();
					msg = "success";
				} catch (IOException ex) {
					Log.i(TAG, "unregisterGCM() " + ex);
					msg = "fail";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// The background task returns exactly "success" or "fail", so the else branch
				// covers only an IOException from unregister.
				if (msg.equalsIgnoreCase("success")) {
					// Unregister success
					finishUnregisterGCM(true, mContext.getString(R.string.diagnosis_ok));
				} else {
					// Unregister fail - GCM Server Error
					finishUnregisterGCM(false, mContext.getString(R.string.diagnosis_gcm_server_error));
				}
			}
		}.execute(null, null, null);
	}

	private void finishUnregisterGCM(boolean result, String msg) {
		Log.i(TAG, "finishUnregisterGCM()");
		// The last stage of every run that registered the receiver.
		Ultilities.applicationContext.unregisterReceiver(mReceiver);
		// Finish Diagnose
		Bundle bundle = new Bundle();
		if (result) {
			bundle.putString("DIAGNOSIS_PN_UNSUBSCRIBE", "true");
			observer.pass(type, bundle);
		} else {
			bundle.putString("DIAGNOSIS_PN_UNSUBSCRIBE", "false");
			bundle.putString("DIAGNOSIS_PN_UNSUBSCRIBE_ERROE", msg);
			observer.fail(type, bundle);
		}
	}

	private void registerReceiver() {
		Log.i(TAG, "finishWaitingNotification()");
		mReceiver = new PushNotificationDiagnosisReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this custom action is listened for; the receiver below checks it again, ignoring
		// case.
		filter.addAction("com.lorrofen.ecarelink.DIAGNOSIS_PN_RECEIVED_MESSAGE");
		Ultilities.applicationContext.registerReceiver(mReceiver, filter);
	}

	private class PushNotificationDiagnosisReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "PushNotificationDiagnosisReceiver onReceive");
			String action = intent.getAction();
			Log.i(TAG, action);
			if (action != null) {
				if (action.equalsIgnoreCase("com.lorrofen.ecarelink.DIAGNOSIS_PN_RECEIVED_MESSAGE")) {
					Bundle bundle = intent.getExtras();
					Log.i(TAG, "ACTION_GCM_RECEIVE: " + bundle.getString("data"));
					// Only sets the flag, which the polling runnable picks up on its next check.
					// The data extra is read just for logging.
					isMessageReceived = true;
				}
			}
		}
	}
}
