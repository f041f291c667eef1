/*
 * Tests one PositionManager location round, which the Google (fused), GPS and LBS listeners feed,
 * by simulating fixes on Robolectric's shadow LocationManager. The test class is itself the
 * observer: onPositionReady copies the per-source response flags and adds the position into
 * result, which stays null until the round ends. setUp enables all three providers and starts a
 * round, and tearDown drops the singleton so every test begins with a fresh manager. Main-looper
 * idling drives delivery and the 60 s timeout.
 */
package com.lorrofen.ecarelink.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** A position round through the Google (fused), GPS and LBS listeners. */
@RunWith(RobolectricTestRunner.class)
public class PositionManagerTest implements PositionObserver {
	private ShadowLocationManager locationManager;
	private PositionManager positionManager;
	/**
	 * Null until a round answers; set only by onPositionReady.
	 */
	private Bundle result;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		locationManager = shadowOf(app.getSystemService(LocationManager.class));
		// All three providers are enabled before the round starts, so each listener has a provider
		// to register on.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
		positionManager = PositionManager.getInstance();
		positionManager.doGetLocation(app, this);
	}

	@After
	public void tearDown() {
		// Drops the singleton so the next test's getInstance builds a new manager with no round in
		// progress.
		PositionManager.lostInstance();
	}

	/** Each source reports; the first fix under 50 m ends the round with the most accurate fix. */
	@Test
	public void fixesFromTheThreeListeners_bestOneEndsTheRound() {
		// Both fixes are coarser than 50 m, so they are recorded as responses but do not end the
		// round.
		locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 120));
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 80));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(result);

		// The 30 m fused fix is under 50 m and ends the round; the answer still marks GPS and LBS
		// as having responded, and gpsState joins the sources that did.
		locationManager.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 30));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GOOGLE", result.getString("provider"));
		assertEquals(30, result.getDouble("accuracy"), 0.01);
		assertEquals(22.3, result.getDouble("latitude"), 1e-9);
		assertEquals("GPS|WIFI_CELL", result.getString("gpsState"));
		assertEquals("Y", result.getString("response_google"));
		assertEquals("Y", result.getString("response_gps"));
		assertEquals("Y", result.getString("response_lbs"));
	}

	/** With no fix the 60 s timeout answers UNAVAILABLE. */
	@Test
	public void noFix_answersUnavailableAtTheTimeout() {
		// At 59 s the round is still open; two more seconds pass the 60 s timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("UNAVAILABLE", result.getString("provider"));
		assertEquals(-1, result.getDouble("latitude"), 0);
		assertEquals("N", result.getString("response_google"));
		assertEquals("N", result.getString("response_gps"));
		assertEquals("N", result.getString("response_lbs"));
	}

	/** A phone with no network provider: LBS listens to the provider its criteria pick. */
	@Test
	public void noNetworkProvider_lbsListensToTheChosenProvider() {
		// The first 61 s let the round from setUp time out, so the new round below starts after it
		// has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		locationManager.removeProvider(LocationManager.NETWORK_PROVIDER);
		positionManager.doGetLocation(RuntimeEnvironment.getApplication(), this);
		// With the network provider gone, the LBS listener sits on the provider its criteria
		// chose, so this GPS fix counts as an LBS response when the timeout answers.
		locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 120));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("Y", result.getString("response_lbs"));
	}

	/** A second observer joins a running round: when it ends, no source listens on. */
	@Test
	public void secondObserverJoins_noListenerIsLeftAfterTheRound() {
		// The same observer joins the round already running from setUp; one fix ends the round for
		// both, and every listener must be removed.
		positionManager.doGetLocation(RuntimeEnvironment.getApplication(), this);
		locationManager.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 30));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
	}

	/** An observer that asks again inside its answer is answered by the next round. */
	@Test
	public void observerAskingAgainInItsAnswer_isAnsweredByTheNextRound() {
		final int[] answers = {0};
		positionManager.doGetLocation(RuntimeEnvironment.getApplication(), new PositionObserver() {
			@Override
			public void onListenPositionStart() {
			}

			@Override
			public void onPositionReady(double latitude, double longitude, double accuracy, String provider,
					String gpsState, String time, Bundle responses) {
				// The first answer asks for a new round from inside the callback; the second fix
				// must answer that round, so two answers in total.
				if (++answers[0] == 1) {
					positionManager.doGetLocation(RuntimeEnvironment.getApplication(), this);
				}
			}
		});
		locationManager.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 30));
		shadowOf(Looper.getMainLooper()).idle();
		locationManager.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 30));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, answers[0]);
	}

	/**
	 * Every fix has the same coordinates, so only the provider and accuracy vary between sources.
	 */
	private static Location fix(String provider, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(22.3);
		location.setLongitude(114.2);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Override
	public void onListenPositionStart() {
	}

	@Override
	public void onPositionReady(double latitude, double longitude, double accuracy, String provider,
			String gpsState, String time, Bundle responses) {
		// Copies the response flags first, then adds the position fields, so the assertions read
		// everything from one Bundle.
		result = new Bundle(responses);
		result.putDouble("latitude", latitude);
		result.putDouble("accuracy", accuracy);
		result.putString("provider", provider);
		result.putString("gpsState", gpsState);
	}
}
