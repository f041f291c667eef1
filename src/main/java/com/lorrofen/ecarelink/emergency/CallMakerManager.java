/*
 * Tracks the phone's call state for an emergency call flow and starts or ends calls. A
 * PhoneStateListener maps the platform call states onto mState and tells the observer after each
 * change. It adds two states of its own: one for a finished call and one for an off-hook line seen
 * before the manager became active. makeCall fires an ACTION_CALL intent through whichever app
 * context is available, and handUp ends the call through TelecomManager. startListenCallState must
 * be called before any state is tracked, and release drops the observer and stops listening.
 */
package com.lorrofen.ecarelink.emergency;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.List;

public class CallMakerManager {
	private static final String TAG = "CallMakerManager";

	public static final int CALL_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE;
	public static final int CALL_STATE_INCOMING = TelephonyManager.CALL_STATE_RINGING;
	public static final int CALL_STATE_DIALING = TelephonyManager.CALL_STATE_OFFHOOK;
	/**
	 * Values 3 and 4 lie outside the 0 to 2 range of TelephonyManager's call states, so they
	 * cannot clash with the mapped platform values.
	 */
	public static final int CALL_STATE_END = 3;
	public static final int OFF_HOOK_BEFORE_EMERGENCY = 4;// off hook before
															// emergency

	private CallMakerManagerObserver mObserver;

	private TelephonyManager mTelManager;
	private PhoneStateListener mPhoneStateListener;

	/**
	 * Updated only while an observer is set; callbacks that arrive with no observer leave it
	 * unchanged.
	 */
	public int mState = CALL_STATE_IDLE;

	private boolean isManagerActive = false;
	private boolean hasDialing = false;

	public CallMakerManager(Context context) {

		mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mTelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "CALL_STATE_IDLE");
					if (mObserver != null) {
                        Log.i(TAG, "TelephonyManager.CALL_STATE_IDLE");
						
						// The first idle callback marks the manager active. An off-hook before
						// that is reported as OFF_HOOK_BEFORE_EMERGENCY rather than dialing.
						isManagerActive = true; 
						
						// Idle never sets mState to CALL_STATE_IDLE. After idle, off-hook, idle it
						// reads DIALING and then END, and a further idle leaves it at END.
						if(isManagerActive && hasDialing){
							mState = CALL_STATE_END;
							hasDialing = false;
						}
						
						mObserver.updateCallState();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, "CALL_STATE_OFFHOOK");
					if (mObserver != null) {
						if(isManagerActive){
							hasDialing = true;
							mState = CALL_STATE_DIALING;
						}
						else{
							mState = OFF_HOOK_BEFORE_EMERGENCY;
						}

						 Log.i(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
						 mObserver.updateCallState();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "CALL_STATE_RINGING");
					if (mObserver != null){
						mState = CALL_STATE_INCOMING;

						 Log.i(TAG, "TelephonyManager.CALL_STATE_RINGING");
						 mObserver.updateCallState();
					}
					break;
				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
	}

	public void setObserver(CallMakerManagerObserver observer) {
		this.mObserver = observer;
	}

	public void removeObserver() {
		this.mObserver = null;
	}

	public void release() {
		mObserver = null;
		stopListenCallState();
	}



	public void startListenCallState() {
		mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * @param callData
	 * the data of call contact format: tel:&lt;number&gt;
	 */
	public void makeCall(String callData) {
		// Null or empty data only logs; a case-insensitive comparison with "" is the same as an
		// empty check.
		if (callData != null && !callData.equalsIgnoreCase("")) {
			Intent callIntent = callfromDefaultDialer(Ultilities.applicationContext, callData);
			// NEW_TASK lets the service or application context start an activity.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try { 
				// Contexts are tried in the order main activity, service, application, and the
				// first non-null one is used.
				if(Ultilities.mainActivityContext != null){
					Ultilities.mainActivityContext.startActivity(callIntent);
				}
				else if(Ultilities.serviceContext != null){
					Ultilities.serviceContext.startActivity(callIntent);
				}
				else if(Ultilities.applicationContext != null){
					Ultilities.applicationContext.startActivity(callIntent);
				}
			} catch (ActivityNotFoundException e) {
				Log.i(TAG, "makeCall failed!");
				e.printStackTrace();
				return;
			}
			Log.i(TAG, "makeCall success! callData: " + callData);
		} else {
			Log.i(TAG, "makeCall callData miss!");
		}
	}

	private TelecomManager mTelecomManager;

	/**
	 * Any exception is caught and only logged, such as the SecurityException when ending calls is
	 * not permitted.
	 */
	public void handUp() {
		try {
			mTelecomManager.endCall();
		} catch (Exception e) {
			Log.i(TAG, "handUp() exception");
		}
	}

	private Intent callfromDefaultDialer(Context context, String callData) {

		Intent i = new Intent();
		i.setAction(android.content.Intent.ACTION_CALL);
		i.setData(Uri.parse(callData));

		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);

		// Pins the intent to the first resolver from the package com.android.phone. If none
		// matches, the intent stays implicit and the system picks the handler.
		for (ResolveInfo r : list) {
			String pkgnam = r.activityInfo.packageName;
			if (pkgnam.toLowerCase().equals(("com.android.phone"))) {
				i.setClassName(pkgnam, r.activityInfo.name);
				break;
			}
		}

		return i;
	}

	private void stopListenCallState() {
		mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	public interface CallMakerManagerObserver {
		public void updateCallState();
	}
}
