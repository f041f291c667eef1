/*
 * Each test stores a paired address in Profile, starts a BluetoothManager on an enabled shadow
 * adapter and lets a device connect through PhoneBluetooth. It then watches two effects:
 * CoreService starts carrying a commands_index, and ACTION_NOTIFY broadcasts carrying a
 * notify_type. The manager listens and reads off the test thread, so every result is polled
 * against a deadline. PhoneBluetooth.listening records each listen, which is how a resumed listen
 * is counted. Static state is reset on both sides of a test: listening is cleared before it, and
 * hasPairingFinished is set back to true after it.
 */
package com.lorrofen.ecarelink.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lorrofen.ecarelink.notifier.CommandNotifier.CommandNotify;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.IntentAction;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.PhoneBluetooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/** The remote button reaching the app through BluetoothConnection and BluetoothManager. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	private static final String PAIRED = "00:11:22:33:44:55";
	/**
	 * Only the last byte differs from PAIRED.
	 */
	private static final String OTHER = "00:11:22:33:44:66";

	private Application app;
	private BluetoothManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		// listening is static and keeps its entries between tests; clearing it makes the size
		// counts start at zero.
		PhoneBluetooth.listening.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = new BluetoothManager(app);
	}

	@After
	public void tearDown() {
		manager.stop();
		// Restores the static flag that the pairing test sets to false, so later tests start with
		// pairing finished.
		BluetoothManager.hasPairingFinished = true;
	}

	/** The stored button connecting is the press: emergency start, then its battery voltage. */
	@Test
	public void pairedButtonConnecting_startsTheEmergencyAndStoresItsBattery() throws Exception {
		storePairedAddress(PAIRED);
		manager.start();
		BluetoothSocket socket = buttonConnects(PAIRED);

		Intent start = nextCoreServiceCommand(5000);
		assertNotNull(start);
		assertEquals(Command.Commands.START_EMERGENCY_FLOW.ordinal(), start.getIntExtra("commands_index", -1));
		assertTrue(notified(CommandNotify.BLUETOOTH_RUN_EMERGENCY));

		((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().write("2.45".getBytes());
		Intent battery = nextCoreServiceCommand(5000);
		assertEquals(Command.Commands.REMOTE_BATTERY.ordinal(), battery.getIntExtra("commands_index", -1));
		assertEquals(2.45f, Profile.getInstance(app).getRemoteBatteryLevel(), 0.001f);
		Profile.lostInstance();
	}

	/** Another button is turned away, and the manager listens again afterwards. */
	@Test
	public void unknownButton_isTurnedAwayAndListeningResumes() throws Exception {
		storePairedAddress(PAIRED);
		manager.start();
		buttonConnects(OTHER);

		// Two entries mean the first listen plus a new one after the unknown device was dropped.
		// The test waits up to 8 s because the manager listens again on its own thread.
		long end = System.currentTimeMillis() + 8000;
		while (PhoneBluetooth.listening.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, PhoneBluetooth.listening.size());
		// With a wait of 0, the queue is drained once, followed by a single 20 ms sleep, and then
		// null is returned.
		assertNull(nextCoreServiceCommand(0));
		assertFalse(notified(CommandNotify.BLUETOOTH_RUN_EMERGENCY));
		assertFalse(notified(CommandNotify.BLUETOOTH_CONNECT_FAIL));
	}

	/** During a pairing a new button asks for confirmation; the confirm stores its address. */
	@Test
	public void confirmedFirstConnection_savesTheAddress() throws Exception {
		// An empty stored address together with hasPairingFinished false starts the manager in
		// pairing mode.
		storePairedAddress("");
		BluetoothManager.hasPairingFinished = false;
		manager.start();
		buttonConnects(OTHER);

		long end = System.currentTimeMillis() + 5000;
		while (!notified(CommandNotify.BLUETOOTH_CONNECT_CONFIRM) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(notified(CommandNotify.BLUETOOTH_CONNECT_CONFIRM));
		// The address is not stored until confirmConnection(true).
		assertEquals("", Profile.currentPairedBTAddr());

		manager.confirmConnection(true);
		assertEquals(OTHER, Profile.currentPairedBTAddr());
		assertTrue(notified(CommandNotify.BLUETOOTH_CONNECT_SUCCESS));
		// A pairing connection must not start any CoreService command.
		assertNull(nextCoreServiceCommand(0));
	}

	/** stop() while the button is connected ends the link: it is not reported lost, nothing listens again. */
	@Test
	public void stopWhileConnected_isNoLostConnection() throws Exception {
		final CountDownLatch lost = new CountDownLatch(1);
		// connectLost only counts down the latch, so any report of a lost link after stop() shows
		// up in the await below.
		manager = new BluetoothManager(app) {
			@Override
			public void connectLost() {
				lost.countDown();
			}
		};
		storePairedAddress(PAIRED);
		manager.start();
		buttonConnects(PAIRED);
		assertNotNull(nextCoreServiceCommand(5000));
		manager.stop();
		// A count-down within one second would mean stop was reported as a lost connection.
		assertFalse(lost.await(1, TimeUnit.SECONDS));
	}

	/** An observer removed, stop() still ends the connection. */
	@Test
	public void stopAfterRemoveObserver_ends() {
		// The connection is built but never started. The test passes as long as stop returns
		// without throwing once its only observer is gone.
		BluetoothConnection connection = new BluetoothConnection(manager);
		connection.removeObserver(manager);
		connection.stop();
	}

	private void storePairedAddress(String addr) {
		Profile.getInstance(app).setPairedBTAddr(addr);
		Profile.lostInstance();
	}

	private BluetoothSocket buttonConnects(String addr) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		shadowOf(device).setName("ECLBTN");
		return PhoneBluetooth.connect(device);
	}

	/** The next command BluetoothManager started CoreService with, or null after the wait. */
	private Intent nextCoreServiceCommand(long waitMs) throws InterruptedException {
		// The do-while drains the queue at least once, so a wait of 0 still finds a command that
		// is already queued. getNextStartedService takes intents, so starts of other services are
		// discarded while searching.
		long end = System.currentTimeMillis() + waitMs;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (CoreService.class.getName().equals(intent.getComponent().getClassName())) {
					return intent;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private boolean notified(CommandNotify type) {
		// getBroadcastIntents keeps every broadcast sent so far, so a notification stays seen for
		// the rest of the test.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (IntentAction.ACTION_NOTIFY.equals(intent.getAction())
					&& intent.getIntExtra("notify_type", -1) == type.ordinal()) {
				return true;
			}
		}
		return false;
	}
}
