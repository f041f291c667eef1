/*
 * Drives AutoPairingActivity and TransitionAcivity as a user would, on the phone FlowTestBase
 * prepares, and checks what reaches the server and what Profile keeps. The pairing tests follow a
 * fixed order. The app starts and CoreService must set Ultilities.serviceContext before the screen
 * opens with the user's details as extras. A row is tapped, the Bluetooth bond is reported through
 * broadcasts, the button connects to a socket the app listens on, and the confirm dialog leads to
 * REGISTER or REMOTE_CHANGE. Waits use waitReal because the app's threads and network calls run
 * outside the main looper.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.host.PhoneBluetooth;
import com.lorrofen.standin.ServiceStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** AutoPairingActivity and TransitionAcivity, opened by an explicit intent. */
public class AutoPairingTest extends FlowTestBase {
	/**
	 * Address of a button not yet bonded, distinct from EcareLinkHost.BUTTON_ADDRESS, so the
	 * paired list holds two rows once bonding is done.
	 */
	private static final String NEW_BUTTON = "00:11:22:33:44:66";

	/** The user taps the row of a list, as AutoPairingActivity's listeners read it. */
	private static String tapRow(ListView list, int row) {
		// performItemClick hands a view to the listener, so a row view is built from the adapter
		// first; the position and the id are both the row index.
		View view = list.getAdapter().getView(row, null, list);
		list.performItemClick(view, row, row);
		idle();
		// Returns the row's text, for example a name, a newline and an address, so the caller can
		// check which device was tapped.
		return String.valueOf(list.getAdapter().getItem(row));
	}

	@Test
	public void scanPairConfirmAndRegister() throws Exception {
		start();
		// The pairing screen is opened only after CoreService has set the service context, waiting
		// up to 1 s.
		assertTrue(runUntil(() -> Ultilities.serviceContext != null, 1000));
		AutoPairingActivity pairing = open(AutoPairingActivity.class, new Intent(app, AutoPairingActivity.class)
				.putExtra("name", "Chan Tai Man").putExtra("mrt", "91234567").putExtra("email", ""));
		ListView paired = (ListView) pairing.findViewById(R.id.paired_devices);
		ListView found = (ListView) pairing.findViewById(R.id.new_devices);
		String rowOfButton = pairing.getString(R.string.remote_button_name) + "\n" + EcareLinkHost.BUTTON_ADDRESS;
		// Before any scan, row 0 of the paired list is the already bonded button, shown as the
		// button name string, a newline and its address.
		assertEquals(rowOfButton, paired.getAdapter().getItem(0));

		// the new-devices tab scans
		TabHost tabs = (TabHost) pairing.findViewById(R.id.tabhost);
		// Tab 1 is the new-devices tab; switching to it must start discovery.
		tabs.setCurrentTab(1);
		idle();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice button = adapter.getRemoteDevice(NEW_BUTTON);
		// The found device is given the name ECLBTN before the ACTION_FOUND broadcast, and row 0
		// of the found list must then end with its address.
		shadowOf(button).setName("ECLBTN");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, button));
		idle();
		assertTrue(tapRow(found, 0).endsWith(NEW_BUTTON));

		// the OS bond: the phone reports bonding, then bonded
		shadowOf(button).setBondState(BluetoothDevice.BOND_BONDING);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, button));
		idle();
		shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(EcareLinkHost.BUTTON_ADDRESS), button)));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, button));
		idle();
		// Only the bonded report raises the success alert, and dismissing it must return to tab 0.
		assertEquals(pairing.getString(R.string.autoPairing_alert_OSpairingSuccess), message(alert()));
		press(alert(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, tabs.getCurrentTab());

		// the paired button: the app listens, the button connects, the user confirms
		int row = paired.getAdapter().getItem(0).toString().endsWith(NEW_BUTTON) ? 0 : 1;
		// The socket count is taken before the tap, so the wait below sees a new listening socket
		// rather than an older one.
		int sockets = PhoneBluetooth.listening.size();
		tapRow(paired, row);
		assertEquals(pairing.getString(R.string.autoPairing_alert_pressButton5sencod), message(alert()));
		assertTrue(waitReal(() -> PhoneBluetooth.listening.size() > sockets, 3000));
		// The button can connect only once the app listens; the confirm dialog must then appear
		// within 5 s.
		PhoneBluetooth.connect(button);
		assertTrue(waitReal(() -> pairing.getString(R.string.autoPairing_alert_confirmRemoteButton).equals(message(alert())), 5000));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		// Confirming stores the new address as the paired button.
		assertEquals(NEW_BUTTON, Profile.currentPairedBTAddr());

		// REGISTER goes out from a background thread, so it is awaited in real time for up to 10 s
		// and must carry the new address as btsn.
		assertTrue(waitReal(() -> server.last("REGISTER") != null, 10000));
		assertEquals(NEW_BUTTON, server.last("REGISTER").get("btsn"));
		assertTrue(waitReal(() -> !stored(Profile::getRegistrationRef).isEmpty(), 5000));
		// The success alert formats the reference Profile now holds; stored reads it through its
		// own Profile instance.
		assertEquals(String.format(pairing.getString(R.string.autoPairing_alert_registrationSuccess),
				stored(Profile::getRegistrationRef)), message(alert()));
		press(alert(), AlertDialog.BUTTON_NEUTRAL);
		// Dismissing the alert must start MainActivity.
		follow(MainActivity.class);
	}

	/** TransitionAcivity: the finish dialog leads back to the main screen's home page. */
	@Test
	public void transitionFinishesToHome() {
		start();
		// A page other than home, so the last check shows that the dialog resets the index to 0.
		MainActivity.mFragmentIndex = 3;
		TransitionAcivity transition = open(TransitionAcivity.class, null);
		assertEquals(transition.getString(R.string.registrationFinished), message(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		// The main looper is advanced by 100 ms, so work the press posted with a delay also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// MainActivity must be started with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((follow(MainActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(0, MainActivity.mFragmentIndex);
	}

	/** TransitionAcivity stopped and started again (back from another app) shows its finish dialog once. */
	@Test
	public void transitionRestartedShowsOneFinishDialog() {
		start();
		ActivityController<TransitionAcivity> transition = Robolectric.buildActivity(TransitionAcivity.class).setup();
		// A restart runs the start callbacks again; the count of showing dialogs checks that the
		// second start added no dialog.
		transition.pause().stop().restart().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		// This controller is not in the list phoneOff closes, so the test closes it itself.
		transition.pause().stop().destroy();
	}

	/** The screen opens, the user cancels the pairing and skips it, which sends REGISTER. */
	private ActivityController<AutoPairingActivity> cancelPairingAndRegister() throws Exception {
		start();
		assertTrue(runUntil(() -> Ultilities.serviceContext != null, 1000));
		// Built here rather than through open, so the caller drives the lifecycle; phoneOff does
		// not close it.
		ActivityController<AutoPairingActivity> pairing = Robolectric.buildActivity(AutoPairingActivity.class,
				new Intent(app, AutoPairingActivity.class).putExtra("name", "Chan Tai Man").putExtra("mrt", "91234567")
						.putExtra("email", "")).setup();
		// Tapping the paired button's row starts pairing. The negative button cancels it, and the
		// positive button of the next alert skips, which sends REGISTER with no button.
		tapRow((ListView) pairing.get().findViewById(R.id.paired_devices), 0);
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		return pairing;
	}

	/** The service fails the registration after the user left the screen: the failure shows. */
	@Test
	public void registrationFailingAfterTheScreenStoppedShowsTheFailure() throws Exception {
		// A 500 status from the server for REGISTER makes the registration fail.
		server.setStatus("REGISTER", 500);
		ActivityController<AutoPairingActivity> pairing = cancelPairingAndRegister();
		// The screen is stopped before the answer arrives, and the failure alert must still
		// appear.
		pairing.pause().stop();
		assertTrue(waitReal(() -> app.getString(R.string.autoPairing_alert_registrationFail).equals(message(alert())), 10000));
		pairing.destroy();
	}

	/** The service refuses the registration: the failure shows. */
	@Test
	public void registrationRefusedShowsTheFailure() throws Exception {
		// NCK as the register answer is the refusal case.
		server.setRegisterAnswer(ServiceStandIn.NCK);
		cancelPairingAndRegister();
		assertTrue(waitReal(() -> app.getString(R.string.autoPairing_alert_registrationFail).equals(message(alert())), 10000));
	}

	/** Mode 2, the user's number not stored: REMOTE_CHANGE carries the number the service gives. */
	@Test
	public void remoteChangeCarriesTheNumberTheServiceGives() throws Exception {
		// Mode 2, no stored number, and the server set to give MRT; the screen opens without
		// extras.
		registeredWithoutNumber();
		AutoPairingActivity pairing = open(AutoPairingActivity.class, new Intent(app, AutoPairingActivity.class));
		tapRow((ListView) pairing.findViewById(R.id.paired_devices), 0);
		assertTrue(waitReal(() -> !PhoneBluetooth.listening.isEmpty(), 3000));
		// The bonded button connects to the socket the app opened after the tap.
		PhoneBluetooth.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EcareLinkHost.BUTTON_ADDRESS));
		assertTrue(waitReal(() -> pairing.getString(R.string.autoPairing_alert_confirmRemoteButton).equals(message(alert())), 5000));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitReal(() -> server.last("REMOTE_CHANGE") != null, 10000));
		// Profile held an empty number, so the number in REMOTE_CHANGE can only come from the
		// server.
		assertEquals(MRT, server.last("REMOTE_CHANGE").get("mrt"));
	}
}
