/*
 * Checks that SimChangeDetector reports a different SIM operator through its observer, stores it
 * in Profile, and reports nothing after release. The helper simSwapped changes the operator and
 * the active subscription list on the shadows, then runs the main looper so that anything posted
 * there fires.
 */
package com.lorrofen.ecarelink.sim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** A SIM other than the stored one is reported once and stored; after release nothing is. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeDetectorTest {

	@Test
	public void otherSim_isReportedAndStored_untilRelease() {
		Application app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		// An array, so the anonymous observer can change the count.
		final int[] changes = {0};
		SimChangeDetector detector = new SimChangeDetector(app, new SimChangeDetector.SimChangeObserver() {
			@Override
			public void onSimChanged() {
				changes[0]++;
			}
		});
		// The SIM is set before startDetect; one report follows once the looper has run after the
		// start.
		simSwapped(app, "45400");
		detector.startDetect();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);
		assertEquals("45400", Profile.getInstance(app).getSIM());
		Profile.lostInstance();

		// A second swap while detection runs counts once more, with no new startDetect.
		simSwapped(app, "45403");
		assertEquals(2, changes[0]);

		detector.release();
		// After release, even a change to an empty operator gives no report.
		simSwapped(app, "");
		assertEquals(2, changes[0]);
	}

	private static void simSwapped(Application app, String operator) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
		// setId takes the operator's length: 5 for both five-digit operators and 0 for the empty
		// one. So only the operator string tells the first two swaps apart.
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(operator.length()).buildSubscriptionInfo());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
