/*
 * Sends a panic alert as a JSON POST to the service address, carrying the battery level and a
 * network signal reading. start() requests a reading and arms a timeout; signalStrengthReady
 * cancels the timeout, or the timeout resets the manager, and either then calls sendPanic. With no
 * stored phone number, sendPanic first asks the service for device info, and the shared success
 * listener stores the returned number and calls sendPanic again. Request errors also re-enter
 * sendPanic, mPanicCount caps all these calls, and the observer gets onPanicFail or
 * onPanicSuccess, each followed by release.
 */
package com.lorrofen.ecarelink.emergency;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.battery.BatteryManager;
import com.lorrofen.ecarelink.crypt.MessageCrypt;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.signal.SignalStrengthManager;
import com.lorrofen.ecarelink.sms.SMSCommandOperator;
import com.lorrofen.ecarelink.sms.SMSException;
import com.lorrofen.ecarelink.sms.SMSSender;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyPanicHandler implements SignalStrengthManager.SignalStrengthObserver{
	private String mUrl;
	private Context mContext;
	private SignalStrengthManager mSignalManager;
	private EmergencyPanicObserver mObserver;
	private static final String TAG = "EmergencyPanicHandler";
	/**
	 * Caps sendPanic calls, device-info requests and error retries included: calls 1 to 3 go on,
	 * and the fourth (4 > 3) ends in onPanicFail.
	 */
	private static final int MAX_PANIC_COUNT = 3;
	private int mPanicCount;
	/**
	 * Battery level and signal strength start at -1, which is the value sent when no reading was
	 * taken, as when the timeout fires first.
	 */
	private int mBatteryLevel;
	private int mNetworkSignal;
	private boolean mrtIsMissing;
	private Handler mHandler;
	private long mRunnableTime;
	
	public EmergencyPanicHandler(Context context, EmergencyPanicObserver observer) {
		mPanicCount = 0;
		mBatteryLevel = -1;
		mNetworkSignal = -1;
		mrtIsMissing = false;
		// Handler() binds to the constructing thread's Looper, so this object must be built on a
		// Looper thread, and the timeout runs there.
		mHandler = new Handler();
		mRunnableTime = 3000;
		// The service address is read once here, while requestMRT reads it afresh from Profile.
		Profile profile = Profile.getInstance(context);
		mUrl = profile.getServiceAddress();
		Profile.lostInstance();
		mContext = context;
		mObserver = observer;
	}
	
	public void start(){
		mSignalManager = SignalStrengthManager.getInstance();
		mSignalManager.start(this, mContext);
		
		// Note: After 3 seconds without a signal reading, the SignalStrengthManager is reset, set to null and the panic is sent.
		mHandler.postDelayed(mRunnable, mRunnableTime);
		
		mBatteryLevel = BatteryManager.getBatteryLevel(mContext);
	}
	
	private void sendPanic(){
		// The count goes up before the check, so the call that pushes it past MAX_PANIC_COUNT
		// sends nothing.
		++mPanicCount;
		Log.i(TAG, "no of panic count :" + mPanicCount);
		if(mPanicCount > MAX_PANIC_COUNT){
			sendPanicFail();
			return;
		}

		String mrt = Ultilities.getPhoneNumber(mContext);
		// Spaces are stripped first, so a number made only of spaces counts as missing.
		mrt = mrt.replace(" ", "");
		if(mrt.isEmpty()){
			mrtIsMissing = true;
			requestMRT();
			return;
		}
		Bundle bundle = new Bundle();
		// The command is sent as its enum ordinal, so reordering Command.Commands changes the
		// value the service receives.
		bundle.putInt("commands_index", Command.Commands.PANIC.ordinal());
		bundle.putInt("battery_level", mBatteryLevel);
		bundle.putInt("signal_strength", mNetworkSignal);
		MessageGenerator mg = new MessageGeneratorHttp();
		JSONObject json = mg.getJSONContent(bundle, mContext);

		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		
		msgSender.requestPostJSON(mUrl, json, mPanicJsonRequestListener, mPanicRequestErrorListener);
		MessageSender.loseInstance();
	}
	
	private void sendPanicFail(){
		mObserver.onPanicFail();
		this.release();
	}
	
	/**
	 * Builds a "#PANIC,..." text from phone number, IMEI, Profile.currentPairedBTAddr(), system
	 * time, battery and signal, adds a checksum and closing, then encrypts it and sends it by SMS
	 * to the receiver SMSCommandOperator picks.
	 */
	private void sendSMS() {
		StringBuffer sms_buffer = new StringBuffer();
		String SMS_FORMAT = "#PANIC,%s,%s,%s,%s,%d,%d,";
		String CLOSING_FORMAT = "%s%s#";
		
		sms_buffer.append(String.format(
				SMS_FORMAT,
				Ultilities.getPhoneNumber(Ultilities.applicationContext),
				Ultilities.getDeviceIMEI(Ultilities.applicationContext),
				Profile.currentPairedBTAddr(),
				Ultilities.getSystemTime(), 
				mBatteryLevel, mNetworkSignal
		));

		sms_buffer = Ultilities.addCheckSumAndClosing(sms_buffer,
				CLOSING_FORMAT);

		/*********** encrypt message ***************/
		MessageCrypt crypt = new MessageCrypt();
		String encryptMessage;
		try {
			// Every '#', including the one from the closing, is removed before encryption, and the
			// hex ciphertext is wrapped in '#' again below.
			encryptMessage = MessageCrypt.bytesToHex(crypt.encrypt(sms_buffer.toString().replace("#", "")));
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		//keep # at start and end
		encryptMessage = "This is an automated message by eCare-Link App. Please do not reply." + "%0a#" + encryptMessage + "#";
		Log.i(TAG, encryptMessage);
		String receiver = SMSCommandOperator.getInstance().getAppropriateReceiver(mContext);
		SMSCommandOperator.lostInstance();
		
		SMSSender sender = new SMSSender();
		
		try {
			sender.sendSMS(encryptMessage, receiver);
		} catch (SMSException e) {
			e.printStackTrace();
			return;
		}
		Ultilities.Log("Log", "sendSMS to "+receiver);
	}

	private void requestMRT(){
		
		// The IMEI is spliced in as raw text, so a character that breaks the JSON lands in the
		// catch below and no request is sent.
		String jsonStr =
				"{" +
					"\"data\":"+
					"{" +
						"\"type\":\"REQUEST_DEVICE_INFO\"," +
						"\"imei\":" + "\"" + Ultilities.getDeviceIMEI(Ultilities.applicationContext) + "\""+
					"}" +
				"}";
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			
		} catch (JSONException e) {
			Log.i(TAG, "JSONException");
			e.printStackTrace();
			return;
		}
		
		Profile profile = Profile.getInstance(Ultilities.applicationContext);
		String url = profile.getServiceAddress();
		Profile.lostInstance();
		Log.i(TAG, "json: " + json);
		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		msgSender.requestPostJSON(url, json, mPanicJsonRequestListener, mPanicRequestErrorListener);
		MessageSender.loseInstance();
	}

	@Override
	public void onGetSignalStrengthStart() {
		
	}

	@Override
	public void signalStrengthReady(int signalStrength) {
		mNetworkSignal = signalStrength;
		// Clearing mSignalManager also makes the timeout Runnable do nothing, since it acts only
		// on a non-null manager.
		mSignalManager = null;
		if(mRunnable != null && mHandler != null){
			mHandler.removeCallbacks(mRunnable);
		}
		sendPanic();
	}

	private void release(){
		mUrl = null;
		mContext = null;
		mSignalManager = null;
		mNetworkSignal = -1;
		mBatteryLevel = -1;
		if(mRunnable != null){
			mHandler.removeCallbacks(mRunnable);
		}
		mHandler = null;//release the handler with the Runnable
	}
	
	/**
	 * Timeout path: if no reading arrived, it stops the manager and sends the panic with
	 * mNetworkSignal still -1.
	 */
	private Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			if(mSignalManager != null){
				mSignalManager.reset();
				mSignalManager = null;
				sendPanic();
			}
		}
	};
	
	/**
	 * Every Volley error, for the panic or for device info, retries through sendPanic, so after
	 * three failed posts in a row the fourth call reports onPanicFail.
	 */
	private Response.ErrorListener mPanicRequestErrorListener = new Response.ErrorListener(){

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Send Panic -- Response Error");
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			
			Ultilities.Log("Log", "Send Panic -- Response Error" + ": \n" + error.getMessage());
			sendPanic();
		}
	};
	
	private Response.Listener<JSONObject> mPanicJsonRequestListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Response Received: " + jsonResponse);				
			// A device-info reply goes on to send the panic, now with the stored number. mrtIsMissing
			// stays true if the reply has no "mrt", so another device-info request uses up a call.
			if(mrtIsMissing) {
				
				JSONObject dataObj = jsonResponse.optJSONObject("data");
				if(dataObj != null) {
					String mrt;
					dataObj.optString("response");
					dataObj.optString("mode");
					mrt = dataObj.optString("mrt");
					if(!mrt.isEmpty()) {
						Profile.getInstance(Ultilities.applicationContext).setUserPhoneNumber(mrt);
						Profile.lostInstance();
						Ultilities.Log("Send Panic -- Response", "set mrt: " + mrt);
						mrtIsMissing = false;						
					}
				}
				
				sendPanic();
			}
			else {
				// Any reply while mrtIsMissing is false counts as success, and its content is not
				// checked.
				mObserver.onPanicSuccess();
				release();				
			}
		}
	};
	
	/**
	 * onPanicSuccess is called for a successful reply to the panic itself.
	 */
	public interface EmergencyPanicObserver{
		void onPanicFail();
		void onPanicSuccess();
	}
}
