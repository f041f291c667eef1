/*
 * Replaces TelecomManager's shadow with one whose endCall counts its calls and sets the shadow
 * TelephonyManager to idle, which gives hanging up an observable end. The test starts call-state
 * listening and goes off-hook to reach CALL_STATE_DIALING. It then calls handUp and expects
 * exactly one endCall and CALL_STATE_END.
 */
package com.lorrofen.ecarelink.emergency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** Hanging up goes through TelecomManager and the call's end reaches the call state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallMakerManagerTest.PhoneThatEndsCalls.class)
public class CallMakerManagerTest {

	/** The phone: endCall ends the active call. */
	@Implements(TelecomManager.class)
	public static class PhoneThatEndsCalls extends ShadowTelecomManager {
		/**
		 * The counter is static so that the test can read it through the class; the test resets it
		 * just before handUp.
		 */
		static int endCalls;

		@Implementation
		@Override
		public boolean endCall() {
			endCalls++;
			TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
			// The idle state is what the call-state listener receives as the end of the call.
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			return true;
		}
	}

	@Test
	public void handUp_endsTheDialledCall() {
		Application app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		CallMakerManager callMaker = new CallMakerManager(app);
		// The observer does nothing; the test reads mState directly instead.
		callMaker.setObserver(new CallMakerManager.CallMakerManagerObserver() {
			@Override
			public void updateCallState() {
			}
		});
		callMaker.startListenCallState();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The state change is delivered through the main looper, so the looper is idled before
		// mState is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallMakerManager.CALL_STATE_DIALING, callMaker.mState);

		PhoneThatEndsCalls.endCalls = 0;
		callMaker.handUp();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PhoneThatEndsCalls.endCalls);
		assertEquals(CallMakerManager.CALL_STATE_END, callMaker.mState);
		callMaker.release();
	}
}
