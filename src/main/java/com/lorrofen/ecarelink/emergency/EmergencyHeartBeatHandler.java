/*
 * Keeps a heartbeat loop running with the server during an emergency. Each beat posts a talking
 * command with the battery level, and the response callbacks schedule the next beat six seconds
 * later, so beats are chained one after another rather than run on a fixed timer. An ack with
 * active status tells the observer the call center picked up, and a non-blank action is passed on
 * as an OTA command. While the device's phone number is empty, each beat also asks the server for
 * it by IMEI and stores the answer in Profile.
 */
package com.lorrofen.ecarelink.emergency;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.battery.BatteryManager;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyHeartBeatHandler {
	private static final String TAG = "EmerHeartBeatHandler";

	/**
	 * Delay in milliseconds between a response or error and the next heartbeat.
	 */
	private static final int QUERY_FREQUENCY = 6000; // 6 seconds

	/**
	 * request TalkingMode - response
	 */
	public interface EmergencyHeartBeatCommandObserver {
		public void onCallCenterPickUpCall();

		public void onReceivedOTA(String action);
	}

	/**
	 * for querying TalkingMode
	 */
	private String mUrl;

	/**
	 * Set when the phone number is empty. A number reply is applied only while this is still true,
	 * so later replies are ignored once the first non-empty one is stored.
	 */
	private boolean mrtIsMissing = false;

	private Handler mQueryHandler = new Handler();

	private Context mContext;

	private Runnable mQueryRunnable = new Runnable() {
		public void run() {
			sendHeartBeat();
		}
	};

	private EmergencyHeartBeatCommandObserver mObserver;

	public EmergencyHeartBeatHandler(Context context, EmergencyHeartBeatCommandObserver talkingObserver) {
		mContext = context;
		mObserver = talkingObserver;
		// The service address is read once here and used for every heartbeat.
		mUrl = Profile.getInstance(context).getServiceAddress();
		Profile.lostInstance();
	}

	public void start() {
		sendHeartBeat();
	}

	public void stop() {
		// Removing a pending beat is not enough on its own, because a request already in flight
		// still reposts the runnable. That next beat sends nothing, because release has cleared
		// the observer.
		if (mQueryHandler != null && mQueryRunnable != null) {
			mQueryHandler.removeCallbacks(mQueryRunnable);
		}
		release();
	}

	private Response.ErrorListener mTalkingRequestErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "Heart Beat -- Response Error: \n" + error.getMessage());
			// Network errors do not stop the loop; the next beat is retried after the same
			// 6-second delay.
			mQueryHandler.postDelayed(mQueryRunnable, QUERY_FREQUENCY);
		}
	};
	private Response.Listener<JSONObject> mTalkingJsonRequestListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Response Received: " + jsonResponse);

			JSONObject data = jsonResponse.optJSONObject("data");
			if (data != null) {
				String response = data.optString("response");
				String mode = data.optString("mode");
				String status = data.optString("status");
				String action = data.optString("action");

				if (response.equalsIgnoreCase("ack")) {
					// Fires on every ack with active status, so the observer hears it again at
					// each beat while the status stays active.
					if (status.equalsIgnoreCase("active")) {
						if (mObserver != null) {
							mObserver.onCallCenterPickUpCall();
						}
					}

					// Only spaces are removed, so an action of "  " is ignored while one made of a
					// tab would be passed on.
					if (!action.replace(" ", "").equalsIgnoreCase("")) {
						Ultilities.Log("emergency-heartbeat response", "action: " + action);
						if(mObserver != null){
							mObserver.onReceivedOTA(action);
						}
					}
				}

				// The next beat is scheduled only when the response has a data object; a response
				// without one ends the loop.
				mQueryHandler.postDelayed(mQueryRunnable, QUERY_FREQUENCY);
			}
		}
	};

	/**
	 * Send Heart Beat to server, requesting the mrt first when it is missing
	 */
	public void sendHeartBeat() {
		// A cleared observer marks a stopped handler, so the beat sends nothing and the chain ends
		// here.
		if (mObserver != null) {
			/**
			 * Check mrt
			 */
			String mrt = Ultilities.getPhoneNumber(mContext).replace(" ", "");
			if (mrt.isEmpty()) {
				mrtIsMissing = true;
				// The number request runs alongside the heartbeat: the heartbeat is sent in the
				// same call without waiting for the number.
				requestMRT();
			}

			Bundle bundle = new Bundle();
			bundle.putInt("commands_index", Command.Commands.TALKING.ordinal());
			bundle.putInt("battery_level", BatteryManager.getBatteryLevel(mContext));

			MessageGenerator mg = new MessageGeneratorHttp();
			JSONObject json = mg.getJSONContent(bundle, mContext);

			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			msgSender.requestPostJSON(mUrl, json, mTalkingJsonRequestListener, mTalkingRequestErrorListener);
			// The sender instance is released right after the request is queued, as requestMRT
			// also does.
			MessageSender.loseInstance();
		}
	}

	private Response.ErrorListener mrtRequestErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			// An error here only logs; the next beat asks again as long as the phone number is
			// still empty.
			Ultilities.Log("Log", "emergency-heartbeat request mrt error");
		}
	};
	private Response.Listener<JSONObject> mrtJSONRequestListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonResponse) {
			if (mrtIsMissing) {
				JSONObject data = jsonResponse.optJSONObject("data");
				if (data != null) {
					String response = data.optString("response");
					String mrt = data.optString("mrt");
					if (!mrt.isEmpty()) {
						Profile.getInstance(Ultilities.applicationContext).setUserPhoneNumber(mrt);
						Profile.lostInstance();
						Ultilities.Log("emergency-heartbeat response", "set mrt: " + mrt);
						mrtIsMissing = false;
					}
				}
			}
		}
	};

	private void requestMRT() {
		String jsonStr = "{\"data\":{\"type\":\"REQUEST_DEVICE_INFO\",\"imei\":\""
				+ Ultilities.getDeviceIMEI(Ultilities.applicationContext) + "\"}}";
		JSONObject json = null;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.i(TAG, "JSONException");
			e.printStackTrace();
			return;
		}

		String url = Profile.getInstance(Ultilities.applicationContext).getServiceAddress();
		Profile.lostInstance();

		Log.i(TAG, "json: " + json);

		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		msgSender.requestPostJSON(url, json, mrtJSONRequestListener, mrtRequestErrorListener);
		MessageSender.loseInstance();
	}

	private void release() {
		mContext = null;
		mObserver = null;
	}
}
