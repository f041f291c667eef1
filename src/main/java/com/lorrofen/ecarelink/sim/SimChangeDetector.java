package com.lorrofen.ecarelink.sim;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Compares the SIM in the phone, known by its operator code ("" when there is none), with the one
 * Profile stored. A difference is stored and reported; the check runs at startDetect and on each
 * change of the phone's subscriptions.
 */
public class SimChangeDetector {
	private static final String TAG = "SimChangeDetector";

	private Context mContext;
	private SimChangeObserver mObserver;
	private SubscriptionManager.OnSubscriptionsChangedListener mListener;

	public SimChangeDetector(Context context, SimChangeObserver observer) {
		mContext = context;
		mObserver = observer;
	}

	public void startDetect() {
		Ultilities.Log(TAG, "startDetect");
		checkSim();
		mListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
			@Override
			public void onSubscriptionsChanged() {
				checkSim();
			}
		};
		SubscriptionManager subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		subscriptionManager.addOnSubscriptionsChangedListener(mListener);
	}

	public void release() {
		Ultilities.Log(TAG, "release");
		if (mListener != null) {
			SubscriptionManager subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			subscriptionManager.removeOnSubscriptionsChangedListener(mListener);
			mListener = null;
		}
		mObserver = null;
	}

	private void checkSim() {
		if (mObserver == null) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String sim = telephonyManager.getSimOperator();
		if (sim == null) {
			sim = "";
		}
		Profile profile = Profile.getInstance(mContext);
		boolean changed = !sim.equals(profile.getSIM());
		if (changed) {
			profile.setSIM(sim);
		}
		Profile.lostInstance();
		if (changed) {
			Ultilities.Log(TAG, "SIM changed: " + sim);
			mObserver.onSimChanged();
		}
	}

	public interface SimChangeObserver {
		void onSimChanged();
	}
}
