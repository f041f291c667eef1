/*
 * Drives MainActivity through Robolectric using the base class's open and registered helpers. It
 * then polls with runUntil for effects that happen off the test thread: the CoreService instance,
 * the fake server's recorded requests, armed alarms and started activities. The app and the tests
 * share the Profile singleton, so every Profile.getInstance here is followed by
 * Profile.lostInstance, and the test never keeps holding the instance the app also reads. Tests
 * that call registered before open run the registered mode, with the panic home and GCM
 * registration; the others see the first-start registration page.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start in both modes, and GCM registration in mode 2. */
public class StartTest extends PhoneTestBase {

	/**
	 * Reads the flag and releases the singleton straight away, so each runUntil poll starts again
	 * from getInstance and can see an acknowledgement the app stored after the previous poll.
	 */
	private static boolean submitted() {
		boolean submitted = Profile.getInstance(Ultilities.applicationContext).isGcmRegIdSubmitted();
		Profile.lostInstance();
		return submitted;
	}

	@Test
	public void firstStartShowsRegistrationHomeWithServiceRunning() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		// A first start shows six drawer entries, and any change to the drawer's item list changes
		// this count.
		assertEquals(6, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_register).getVisibility());
		// CoreService starts asynchronously, so the test polls until the host reports a running
		// instance before comparing it with Ultilities.serviceContext.
		assertTrue(runUntil(() -> EcareLinkHost.service(CoreService.class) != null, 1000));
		assertEquals(EcareLinkHost.service(CoreService.class), Ultilities.serviceContext);
		// Before registration the Bluetooth manager is not started, so the flag stays false.
		assertEquals(false, CoreService.isBTMangaerRunning);
	}

	/** Mode 2: the panic home, the button listened for, the health-check alarm armed; Play services missing: dialog. */
	@Test
	public void activeStartListensForButtonAndChecksPlayServices() throws Exception {
		// Set before open, so the activity's Play services check finds them missing and shows the
		// alert dialog asserted below.
		EcareLinkHost.playServicesPresent(false);
		registered();
		MainActivity main = open(MainActivity.class, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_logo).getVisibility());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(runUntil(() -> CoreService.isBTMangaerRunning, 1000));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Picks the alarm whose PendingIntent carries the health-check action and checks that its
		// repeat interval is 3600000 ms, one hour; findFirst().get() throws if no such alarm was
		// armed.
		assertEquals(3600000, shadowOf(alarms).getScheduledAlarms().stream()
				.filter(a -> a.operation != null && "com.lorrofen.ecarelink.timer.action.HEALTH_CHECK_TIMEOUT"
						.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				.findFirst().get().interval);
	}

	/** The id registered with GCM goes to the service; its ack marks it submitted. */
	@Test
	public void activeStartRegistersGcmId() throws Exception {
		registered();
		open(MainActivity.class, null);
		// The check has two stages: the GCM_REGISTER request must first reach the fake server, and
		// its acknowledgement must then set the submitted flag.
		assertTrue(runUntil(() -> server.last("GCM_REGISTER") != null, 5000));
		assertTrue(runUntil(StartTest::submitted, 5000));
		String id = Profile.getInstance(app).getGCMID();
		Profile.lostInstance();
		// The stored id must be non-empty as well as equal to the request's register_id, so an
		// empty id on both sides does not pass.
		assertTrue(!id.isEmpty() && id.equals(server.last("GCM_REGISTER").get("register_id")));
	}

	/** Without the user's number, GCM registration asks the service for it in the {"data": ...} envelope. */
	@Test
	public void gcmRegistrationAsksForAMissingNumber() throws Exception {
		registered();
		// The stored number is emptied before open, so registration takes the branch that asks the
		// service for it.
		Profile.getInstance(app).setUserPhoneNumber("");
		Profile.lostInstance();
		open(MainActivity.class, null);
		assertTrue(runUntil(() -> server.last("REQUEST_DEVICE_INFO") != null, 5000));
		// The request body is parsed as JSON, and the IMEI is read from the nested data object.
		JSONObject request = new JSONObject(server.last("REQUEST_DEVICE_INFO").body);
		assertEquals(EcareLinkHost.IMEI, request.getJSONObject("data").getString("imei"));
		// The test passes once a number from the reply to that request has been stored.
		assertTrue(runUntil(() -> !Ultilities.getPhoneNumber(app).isEmpty(), 5000));
	}

	/** The system restores the main screen from its saved state, as after the app's process was ended. */
	@Test
	public void restoredFromSavedStateShowsItsPage() {
		// setup runs create, start and resume. The Bundle is filled from this instance and handed
		// to a second build, which is how the system recreates the screen.
		ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
		Bundle saved = new Bundle();
		before.saveInstanceState(saved).pause().stop().destroy();
		ActivityController<MainActivity> after = Robolectric.buildActivity(MainActivity.class).setup(saved);
		assertEquals(View.VISIBLE, after.get().findViewById(R.id.button_register).getVisibility());
		after.pause().stop().destroy();
	}

	/** Mode 2: the battery exemption is asked once; the user declines it and comes back, and is not asked again. */
	@Test
	public void batteryExemptionIsAskedOnce() {
		registered();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, batteryExemptionRequests());
		// Stop and restart bring the same instance back without recreating it, which is the path
		// taken when the user returns from the settings screen.
		main.pause().stop().restart().resume();
		assertEquals(0, batteryExemptionRequests());
		main.pause().stop().destroy();
	}

	/**
	 * Takes every queued started activity, so each call counts only the requests made since the
	 * previous call; other activities are dropped along the way.
	 */
	private int batteryExemptionRequests() {
		int requests = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			requests += Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction()) ? 1 : 0;
		}
		return requests;
	}

	/** While the number is missing: the registration's ack marks the id submitted though the number has not come. */
	@Test
	public void gcmAckWhileTheNumberIsAskedForMarksSubmitted() throws Exception {
		registered();
		Profile.getInstance(app).setUserPhoneNumber("");
		Profile.lostInstance();
		// A 500 for REQUEST_DEVICE_INFO keeps the number from ever arriving, so the
		// acknowledgement alone must set the submitted flag.
		server.setStatus("REQUEST_DEVICE_INFO", 500);
		open(MainActivity.class, null);
		assertTrue(runUntil(() -> server.last("GCM_REGISTER") != null, 5000));
		assertTrue(runUntil(StartTest::submitted, 5000));
	}
}
