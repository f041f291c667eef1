/*
 * Gives each test a fresh app state on the EcareLinkHost phone. Before a test, the app's statics
 * are reset and the host is set up with its server. After it, every activity opened through open
 * is closed, the host is torn down and the statics are reset again. Tests build the stored state
 * they need through registered, open screens through open so phoneOff can close them, and read the
 * calls the app placed through calls.
 */
package com.lorrofen.ecarelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorrofen.common.log.MLogService;
import com.lorrofen.ecarelink.emergency.EmergencyManager;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each test runs on a phone (EcareLinkHost) with the service stand-in; the next test is a new
 * process of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	/**
	 * The user's number in the registered state, and the number the server gives in
	 * registeredWithoutNumber.
	 */
	protected static final String MRT = "85291234567";
	protected Application app;
	protected ServiceStandIn server;
	/**
	 * Controllers opened through open, closed by phoneOff in the order they were opened.
	 */
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
	/**
	 * Numbers gathered across calls to calls(), since each started intent can be taken only once.
	 */
	private final List<String> mCalls = new ArrayList<>();

	@Before
	public void phoneOn() throws Exception {
		newProcess();
		app = RuntimeEnvironment.getApplication();
		EcareLinkHost.setUp(app, false);
		server = EcareLinkHost.server;
	}

	@After
	public void phoneOff() throws Exception {
		for (ActivityController<? extends Activity> controller : mActivities) {
			// Each activity is paused, stopped and destroyed before the host goes down.
			controller.pause().stop().destroy();
		}
		EcareLinkHost.tearDown();
		// Reset again, so statics this test left do not reach the next one.
		newProcess();
	}

	/**
	 * The statics a new process of the app starts from (GCMManager keeps its Profile for good, MLogService its
	 * context, EmergencyManager its redial window).
	 */
	private static void newProcess() throws Exception {
		Ultilities.applicationContext = null;
		Ultilities.mainActivityContext = null;
		Ultilities.currentActivityContext = null;
		MainActivity.state_emergency = 0;
		MainActivity.isRunningEmergency = false;
		MainActivity.emergencyStarted_active = false;
		MainActivity.mFragmentIndex = 0;
		EmergencyManager.emergency_state = 0;
		// Fields are found by name through reflection; a field that is renamed makes
		// getDeclaredField throw, and every test then fails in setup.
		clear(Profile.class, "mInstance", "mContext", "count");
		clear(MLogService.class, "mInstance", "mContext");
		clear(EmergencyManager.class, "dial_time_check", "first_dial_timestamp");
	}

	private static void clear(Class<?> cls, String... names) throws Exception {
		for (String name : names) {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			Class<?> type = field.getType();
			// int, long and boolean fields get their zero value and all others get null, which a
			// primitive of any other type would reject with an exception.
			field.set(null, type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
					: type == boolean.class ? (Object) false : null);
		}
	}

	/** The app's state once the user's registration was approved: mode 2, the button paired, the number known. */
	protected void registered() {
		Ultilities.applicationContext = app;
		// Writes mode 2, the bonded button's address and MRT, then lets the instance go so the app
		// takes its own.
		Profile profile = Profile.getInstance(app);
		profile.setCurrentMode(2);
		profile.setPairedBTAddr(EcareLinkHost.BUTTON_ADDRESS);
		profile.setUserPhoneNumber(MRT);
		Profile.lostInstance();
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mActivities.add(controller);
		return controller.get();
	}

	protected static boolean runUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		return EcareLinkHost.runUntil(cond, ms);
	}

	/** The numbers the app has called so far, in order. */
	protected List<String> calls() {
		Intent intent;
		// Started intents are consumed, so intents that are not calls are taken here too and are
		// then no longer there for follow.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (Intent.ACTION_CALL.equals(intent.getAction())) {
				// For a tel: URI, the scheme-specific part is the number.
				mCalls.add(intent.getData().getSchemeSpecificPart());
			}
		}
		return mCalls;
	}
}
