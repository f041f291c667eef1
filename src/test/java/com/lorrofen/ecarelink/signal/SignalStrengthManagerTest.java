/*
 * Checks, under Robolectric, that SignalStrengthManager serves several observers from one shared
 * instance. start calls onGetSignalStrengthStart on each observer at once, and the reading arrives
 * later, when the main looper runs. Each observer appends its callbacks as strings to its own
 * list, so order and count can be compared as text. Each test ends by calling loseInstance on the
 * manager.
 */
package com.lorrofen.ecarelink.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Emergency and panic handler read the signal from the one manager at the same time. */
@RunWith(RobolectricTestRunner.class)
public class SignalStrengthManagerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static context is set before every test, ahead of any manager call that could read
		// it.
		Ultilities.applicationContext = app;
	}

	/** Two observers: each gets one reading, after start has returned. */
	@Test
	public void twoObservers_eachGetOneReadingAfterStart() {
		// Only the LTE part carries values; the other technologies use their no-argument defaults.
		// The test does not state the level it expects, only that it is above 0.
		SignalStrength signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(-60, -90, -10, 100, 15, 1), new CellSignalStrengthNr());
		// The shadow TelephonyManager hands back this object when the signal strength is asked
		// for.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(signal);
		List<String> emergency = new ArrayList<String>();
		List<String> panic = new ArrayList<String>();

		SignalStrengthManager.getInstance().start(observer(emergency), app);
		SignalStrengthManager.getInstance().start(observer(panic), app);
		// Only the start callback has come so far: the reading is posted, not delivered inside
		// start.
		assertEquals("[start]", emergency.toString());
		assertEquals("[start]", panic.toString());

		// Two passes, so that work posted while the first pass runs is also run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(signal.getLevel() > 0);
		assertEquals("[start, " + signal.getLevel() + "]", emergency.toString());
		assertEquals("[start, " + signal.getLevel() + "]", panic.toString());
		// One call for each of the two start calls above.
		SignalStrengthManager.loseInstance();
		SignalStrengthManager.loseInstance();
	}

	/** No reading from the phone gives -1; after reset a pending reading never arrives. */
	@Test
	public void noSignal_givesMinusOne_andResetDropsThePendingReading() {
		List<String> readings = new ArrayList<String>();
		SignalStrengthManager manager = SignalStrengthManager.getInstance();
		manager.start(observer(readings), app);
		shadowOf(Looper.getMainLooper()).idle();
		// With no signal strength set on the shadow, the reported value is -1.
		assertEquals("[start, -1]", readings.toString());

		manager.start(observer(readings), app);
		// reset comes after start but before the looper runs, so the posted reading is dropped and
		// the log gains only the second "start".
		manager.reset();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[start, -1, start]", readings.toString());
		SignalStrengthManager.loseInstance();
	}

	/**
	 * Both callbacks append to the same log, so one list shows the order of start and reading.
	 */
	private static SignalStrengthManager.SignalStrengthObserver observer(final List<String> log) {
		return new SignalStrengthManager.SignalStrengthObserver() {
			@Override
			public void onGetSignalStrengthStart() {
				log.add("start");
			}

			@Override
			public void signalStrengthReady(int value) {
				log.add(String.valueOf(value));
			}
		};
	}
}
