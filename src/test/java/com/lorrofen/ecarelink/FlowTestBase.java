/*
 * Adds to PhoneTestBase the steps a user takes on screen and the helpers the flow tests share:
 * opening MainActivity, following started intents into screens, choosing drawer pages, clicking
 * views, reading and pressing the latest alert, and waiting on background work. Each helper that
 * acts on the UI idles the main looper afterwards, so the next line sees the result. Before each
 * test, after PhoneTestBase's own reset, the statics of the listed singletons and MainActivity are
 * reset, since all tests share one JVM.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorrofen.ecarelink.emergency.EmergencyManager;
import com.lorrofen.ecarelink.healthcheck.HealthCheckManager;
import com.lorrofen.ecarelink.media.MP3PlayerManager;
import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.signal.SignalStrengthManager;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/** The user's part of the screen flows: the app's start, the drawer, buttons, the screens opened, alerts. */
public abstract class FlowTestBase extends PhoneTestBase {

	/** The app's reference-counted singletons, which a new process of the app does not have yet. */
	private static final Class<?>[] SINGLETONS = { PositionManager.class, SignalStrengthManager.class,
			HealthCheckManager.class, EmergencyManager.class, MP3PlayerManager.class };

	/**
	 * Statics outlive a test: the singletons the last test left hold the previous phone's state, and
	 * a new process starts MainActivity on page 0 in normal diagnosis mode.
	 */
	@Before
	public void singletonsOfANewProcess() throws Exception {
		// Every non-final static of each singleton is reset: int fields to 0 and reference fields
		// to null. Other primitive types are left as they are.
		for (Class<?> singleton : SINGLETONS) {
			for (Field field : singleton.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Final statics cannot be written, so they are skipped.
				if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
					continue;
				}
				// setAccessible lets reflection write the field whatever its access.
				field.setAccessible(true);
				if (field.getType() == int.class) {
					field.setInt(null, 0);
				} else if (!field.getType().isPrimitive()) {
					field.set(null, null);
				}
			}
		}
		MainActivity.mFragmentIndex = 0;
		MainActivity.diagnosis_mode = Constants.DiagnosisMode.MODE_NORMAL;
		MainActivity.hasDiagnosisBegun = false;
	}

	protected MainActivity start() {
		return open(MainActivity.class, null);
	}

	/** Opens the screen the app last asked for of that class, as the system does. */
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent intent;
		// Consumes started intents in order until one targets the class. Intents for other classes
		// before it are dropped, so a later follow or calls cannot see them.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return open(cls, intent);
			}
		}
		// When no matching intent is left, the test fails.
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/**
	 * Selects a drawer page by position with a null view, so the drawer's listener must read only
	 * the position.
	 */
	protected static void page(MainActivity main, int position) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		idle();
	}

	protected static void click(Activity activity, int id) {
		// performClick returns false when the view has no click listener, which fails the test.
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog alert() {
		// The most recently built dialog, which is not necessarily still showing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void press(AlertDialog dialog, int which) {
		// A button the dialog lacks makes getButton return null, and the click then throws.
		assertTrue(dialog.getButton(which).performClick());
		idle();
	}

	/** Bounded wait for the app's threads and the network: the main looper's clock keeps pace with real time. */
	protected static boolean waitReal(BooleanSupplier cond, long ms) throws InterruptedException {
		// Checks every 20 ms. Each step advances the main looper's clock by 20 ms and sleeps 20
		// ms, so both posted work and background threads progress. For ms 3000 that is 150 checks
		// plus one final check.
		for (long t = 0; t < ms; t += 20) {
			if (cond.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return cond.getAsBoolean();
	}

	/** A value the app stored in Profile. */
	protected static <T> T stored(Function<Profile, T> field) {
		// Each getInstance is matched by lostInstance, in line with the count field that
		// newProcess clears on Profile.
		T value = field.apply(Profile.getInstance(Ultilities.applicationContext));
		Profile.lostInstance();
		return value;
	}

	/** The state an earlier run of the app left in Profile. */
	protected void store(Consumer<Profile> change) {
		// Sets the application context before Profile is taken, since newProcess leaves it null.
		Ultilities.applicationContext = app;
		change.accept(Profile.getInstance(app));
		Profile.lostInstance();
	}

	/** Mode 2 with the user's number not stored, the service giving MRT for it, and CoreService running. */
	protected void registeredWithoutNumber() throws InterruptedException {
		registered();
		store(p -> p.setUserPhoneNumber(""));
		// The server gives MRT for the device, the number the tests then expect in REMOTE_CHANGE.
		server.setDeviceMrt(MRT);
		app.startService(new Intent(app, CoreService.class));
		// CoreService must have set the service context within 1 s, before the caller opens any
		// screen.
		assertTrue(runUntil(() -> Ultilities.serviceContext != null, 1000));
	}
}
