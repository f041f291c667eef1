/*
 * Walks the registration path from the main screen: the video that must be watched first, the
 * registration form's checks, the declaration, the pairing screen that bonds the button and sends
 * REGISTER, and the later status check. Most tests start MainActivity so CoreService runs, then
 * open NewPairingActivity with the details the declaration passes. The pairing helpers drive
 * Bluetooth through Robolectric shadows and broadcasts. The server's answers are set before the
 * screen acts, so the tests can check what REGISTER, CHECK_REMOTE_VALIDATE, REG_STATUS and
 * REMOTE_CHANGE carried and what Profile keeps afterwards.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.VideoView;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.standin.ServiceStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The video, registration and declaration, pairing and registering, and the registration status. */
public class RegistrationFlowTest extends FlowTestBase {
	/**
	 * Valid entries; MOBILE passes the mobile rule that 81234567 fails below.
	 */
	private static final String NAME = "Chan Tai Man", MOBILE = "91234567", EMAIL = "chan@example.com";

	/** Next on the registration screen; its check answers after 1.5 s. */
	private static void next(RegistrationActivity registration, String name, String mobile, String email) {
		((EditText) registration.findViewById(R.id.editText_name)).setText(name);
		((EditText) registration.findViewById(R.id.editText_mobile)).setText(mobile);
		((EditText) registration.findViewById(R.id.editText_email)).setText(email);
		// Sets the fields and clicks Next. The 1.5 s advance lets the delayed check answer before
		// the caller reads the alert or the started intent.
		click(registration, R.id.button_next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/** The pairing screen as the declaration opens it, after the app's start. */
	private NewPairingActivity pairingScreen() throws Exception {
		start();
		assertTrue(runUntil(() -> Ultilities.serviceContext != null, 1000));
		// The extras the declaration passes: the name, the mobile as mrt, and the email.
		Intent declared = new Intent(app, NewPairingActivity.class).putExtra("name", NAME).putExtra("mrt", MOBILE)
				.putExtra("email", EMAIL);
		return open(NewPairingActivity.class, declared);
	}

	/** Begin pairing: the earlier bond is removed, discovery finds the button, which accepts the bond the app asks for. */
	private void beginPairingAndBond(NewPairingActivity pairing) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice button = adapter.getRemoteDevice(EcareLinkHost.BUTTON_ADDRESS);
		// The button starts bonded, so the test sees begin remove the earlier bond.
		shadowOf(button).setCreatedBond(true);

		click(pairing, R.id.button_pairing_begin);
		// The bond is already gone when the click returns, and discovery must start within 5 s.
		assertEquals(BluetoothDevice.BOND_NONE, button.getBondState());
		assertTrue(waitReal(adapter::isDiscovering, 5000));

		// createBond on the button will now succeed, so when the app asks for the bond on
		// ACTION_FOUND the state becomes BOND_BONDED.
		shadowOf(button).setCreatedBond(true);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, button));
		idle();
		assertEquals(BluetoothDevice.BOND_BONDED, button.getBondState());
		// The bonded state is then broadcast with EXTRA_BOND_STATE. This helper does not idle
		// afterwards and leaves that to the caller's wait.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, button)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
	}

	/** Registering asks for the video first; the video played to its end counts as watched. */
	@Test
	public void watchedVideoOpensRegistration() throws Exception {
		MainActivity main = start();
		click(main, R.id.button_register);
		// While the video is not yet watched, register shows the watch-video alert instead of
		// opening registration.
		assertEquals(main.getString(R.string.main_alert_watchVideo), message(alert()));

		click(main, R.id.button_show_video);
		ShowVideoActivity video = follow(ShowVideoActivity.class);
		VideoView view = (VideoView) video.findViewById(R.id.videoView_demo_video);
		// The video URI must end with the path this test expects.
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/2131099652"));
		// Calls the completion listener directly, as if playback reached its end; the screen then
		// finishes and Profile marks the video viewed.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		assertTrue(stored(Profile::isViewedVideo));

		// The home page is chosen again, and register must now open RegistrationActivity.
		page(main, 0);
		click(main, R.id.button_register);
		follow(RegistrationActivity.class);
	}

	/** Each rule's alert, then a valid entry through the declaration (decline returns) to pairing. */
	@Test
	public void registrationRulesThenDeclarationToPairing() throws Exception {
		store(p -> p.setViewedVideo(true));
		MainActivity main = start();
		click(main, R.id.button_register);
		RegistrationActivity registration = follow(RegistrationActivity.class);

		// A name of 51 characters, and below an email of 101 characters (95 plus six for the
		// domain), each break a length rule.
		String longName = new String(new char[51]).replace('\0', 'n');
		String longEmail = new String(new char[95]).replace('\0', 'e') + "@x.com";
		// Each row is a name, a mobile, an email and the expected alert: a blank name, the long
		// name, a refused mobile, an email without @, and the long email.
		Object[][] rules = { { " ", MOBILE, "", R.string.registration_alert_missName },
				{ longName, MOBILE, "", R.string.registration_alert_nameLengthLimit },
				{ NAME, "81234567", "", R.string.registration_alert_invalidMobile },
				{ NAME, MOBILE, "chan.example.com", R.string.registration_alert_invalidEmail },
				{ NAME, MOBILE, longEmail, R.string.registration_alert_emailLengthLimit } };
		for (Object[] rule : rules) {
			next(registration, (String) rule[0], (String) rule[1], (String) rule[2]);
			AlertDialog alert = alert();
			assertTrue(alert.isShowing());
			assertEquals(registration.getString((Integer) rule[3]), message(alert));
			// The negative button dismisses the alert and keeps the form.
			press(alert, AlertDialog.BUTTON_NEGATIVE);
		}
		// None of the refused entries started a screen.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());

		next(registration, NAME, MOBILE, EMAIL);
		// A valid entry stores the mobile before the declaration opens.
		assertEquals(MOBILE, stored(Profile::getUserPhoneNumber));
		DeclarationActivity declaration = follow(DeclarationActivity.class);
		click(declaration, R.id.button_declaration_decline);
		// Decline finishes only the declaration, so the form can be submitted again.
		assertTrue(declaration.isFinishing());

		// An empty email is accepted and must reach pairing as an empty extra.
		next(registration, NAME, MOBILE, "");
		declaration = follow(DeclarationActivity.class);
		click(declaration, R.id.button_declaration_agree);
		Intent pairing = shadowOf(declaration).getNextStartedActivity();
		assertEquals(NewPairingActivity.class.getName(), pairing.getComponent().getClassName());
		assertEquals(NAME, pairing.getStringExtra("name"));
		assertEquals(MOBILE, pairing.getStringExtra("mrt"));
		assertEquals("", pairing.getStringExtra("email"));
	}

	/** Mode 0: the button found, bonded and validated, then REGISTER with the location; the reference shown. */
	@Test
	public void pairingRegistersWithLocationAndShowsReference() throws Exception {
		NewPairingActivity pairing = pairingScreen();
		beginPairingAndBond(pairing);

		assertTrue(waitReal(() -> server.last("REGISTER") != null, 10000));
		// The button is validated by its address before REGISTER is sent.
		assertEquals(EcareLinkHost.BUTTON_ADDRESS, server.last("CHECK_REMOTE_VALIDATE").get("btsn"));
		ServiceStandIn.Received register = server.last("REGISTER");
		assertEquals(NAME, register.get("name"));
		assertEquals(MOBILE, register.get("mrt"));
		assertEquals(EMAIL, register.get("email"));
		assertEquals(EcareLinkHost.BUTTON_ADDRESS, register.get("btsn"));
		// gps_response Y shows that REGISTER included a location.
		assertEquals("Y", register.get("gps_response"));

		assertTrue(waitReal(() -> !stored(Profile::getRegistrationRef).isEmpty(), 5000));
		String ref = stored(Profile::getRegistrationRef);
		AlertDialog result = alert();
		assertEquals(String.format(pairing.getString(R.string.newPairing_alert_registrationSuccess), ref), message(result));
		assertEquals(EcareLinkHost.BUTTON_ADDRESS, Profile.currentPairedBTAddr());
		press(result, AlertDialog.BUTTON_NEUTRAL);
		follow(MainActivity.class);
		// The mode stays 0 after this success; the other tests reach mode 2 only through an
		// approved status or an existing user.
		assertEquals(0, Profile.currentMode());
	}

	/** Mode 0: a button of another hardware version connects to the app and is confirmed, then REGISTER. */
	@Test
	public void buttonOfAnotherVersionConnectsAndIsConfirmedBeforeRegister() throws Exception {
		// With the server reporting this version for the button, pairing waits for the button to
		// connect before it registers.
		server.setButtonVersion(EcareLinkHost.BUTTON_ADDRESS, "201501");
		NewPairingActivity pairing = pairingScreen();
		beginPairingAndBond(pairing);
		assertTrue(waitReal(() -> pairing.getString(R.string.newPairing_dialog_pairing).equals(message(alert())), 10000));

		// A button press makes it connect, and the confirm alert must follow within 10 s.
		EcareLinkHost.pressButton();
		assertTrue(waitReal(() -> pairing.getString(R.string.newPairing_alert_confirmRemoteButton).equals(message(alert())), 10000));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitReal(() -> server.last("REGISTER") != null, 10000));
		assertEquals(EcareLinkHost.BUTTON_ADDRESS, server.last("REGISTER").get("btsn"));
		assertEquals("Y", server.last("REGISTER").get("gps_response"));
		assertTrue(waitReal(() -> !stored(Profile::getRegistrationRef).isEmpty(), 5000));
		assertEquals(String.format(pairing.getString(R.string.newPairing_alert_registrationSuccess),
				stored(Profile::getRegistrationRef)), message(alert()));
		assertEquals(EcareLinkHost.BUTTON_ADDRESS, Profile.currentPairedBTAddr());
	}

	/** Skip and submit registers without a button; the service knows the user ("active"): mode 2. */
	@Test
	public void skipAndSubmitOfAnActiveUserSwitchesToMode2() throws Exception {
		// The server answers REGISTER with active, the case of a user the service already knows.
		server.setRegisterAnswer("active");
		NewPairingActivity pairing = pairingScreen();
		click(pairing, R.id.button_skip_and_submit);

		assertTrue(waitReal(() -> server.last("REGISTER") != null, 10000));
		// Skip sends REGISTER with an empty btsn.
		assertEquals("", server.last("REGISTER").get("btsn"));
		assertTrue(waitReal(() -> pairing.getString(R.string.newPairing_alert_user_exist).equals(message(alert())), 5000));
		press(alert(), AlertDialog.BUTTON_NEUTRAL);

		// After the existing-user alert the mode is 2, and the reopened MainActivity must have the
		// logo view.
		assertEquals(2, Profile.currentMode());
		MainActivity active = follow(MainActivity.class);
		assertTrue(active.findViewById(R.id.imageView_logo) != null);
	}

	/** The status asked on the video screen: rejected clears the registration; approved switches to mode 2. */
	@Test
	public void registrationStatusRejectedThenApproved() throws Exception {
		// A pending registration: reference R999, with the number and the button stored.
		store(p -> {
			p.setViewedVideo(true);
			p.setRegistrationRef("R999");
			p.setUserPhoneNumber(MOBILE);
			p.setPairedBTAddr(EcareLinkHost.BUTTON_ADDRESS);
		});
		MainActivity main = start();
		// Opening the video screen sends REG_STATUS with the stored reference. The server's
		// default answer here clears the reference, the number and the button, and leaves mode 0.
		click(main, R.id.button_show_video);
		follow(ShowVideoActivity.class);
		assertTrue(waitReal(() -> stored(Profile::getRegistrationRef).isEmpty(), 5000));
		assertEquals("R999", server.last("REG_STATUS").get("reg_ref_id"));
		assertEquals("", stored(Profile::getUserPhoneNumber));
		assertEquals("", Profile.currentPairedBTAddr());
		assertEquals(0, Profile.currentMode());

		store(p -> p.setRegistrationRef("R1000"));
		// An approved status switches to mode 2 and starts MainActivity again.
		server.setRegistrationStatus("approved");
		click(main, R.id.button_show_video);
		follow(ShowVideoActivity.class);
		assertTrue(waitReal(() -> Profile.currentMode() == 2, 5000));
		MainActivity active = follow(MainActivity.class);
		assertTrue(active.findViewById(R.id.imageView_logo) != null);
	}

	/** Skip and submit; the phone's first fix is at that place. */
	private void skipAndSubmitAt(NewPairingActivity pairing, double latitude, double longitude) {
		// Skip is clicked first, then the location is simulated, and the looper is idled once
		// after both.
		assertTrue(pairing.findViewById(R.id.button_skip_and_submit).performClick());
		// A GPS location with 5 m accuracy, whose wall-clock and elapsed times are both set to
		// now.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** A fix south and west of the equator and Greenwich is a fix. */
	@Test
	public void skipAndSubmitSendsASouthWesternFix() throws Exception {
		// A negative latitude and longitude must still count as a location.
		skipAndSubmitAt(pairingScreen(), -33.45, -70.66);
		assertTrue(waitReal(() -> server.last("REGISTER") != null, 10000));
		assertEquals("Y", server.last("REGISTER").get("gps_response"));
	}

	/** The service fails the registration after the user left the screen: the failure shows. */
	@Test
	public void registrationFailingAfterTheScreenStoppedShowsTheFailure() throws Exception {
		server.setStatus("REGISTER", 500);
		start();
		assertTrue(runUntil(() -> Ultilities.serviceContext != null, 1000));
		// Built by hand, so the test can stop the screen while REGISTER is pending.
		ActivityController<NewPairingActivity> pairing = Robolectric.buildActivity(NewPairingActivity.class,
				new Intent(app, NewPairingActivity.class).putExtra("name", NAME).putExtra("mrt", MOBILE)
						.putExtra("email", EMAIL)).setup();
		skipAndSubmitAt(pairing.get(), EcareLinkHost.LATITUDE, EcareLinkHost.LONGITUDE);
		pairing.pause().stop();
		assertTrue(waitReal(() -> app.getString(R.string.autoPairing_alert_registrationFail).equals(message(alert())), 10000));
		pairing.destroy();
	}

	/** Mode 2, the user's number not stored: REMOTE_CHANGE carries the number the service gives. */
	@Test
	public void remoteChangeCarriesTheNumberTheServiceGives() throws Exception {
		registeredWithoutNumber();
		// Opened without extras; in mode 2, bonding must send REMOTE_CHANGE.
		beginPairingAndBond(open(NewPairingActivity.class, new Intent(app, NewPairingActivity.class)));
		assertTrue(waitReal(() -> server.last("REMOTE_CHANGE") != null, 10000));
		assertEquals(MRT, server.last("REMOTE_CHANGE").get("mrt"));
	}

	/** Up during the check closes the screen; the pending check then finds it gone. */
	@Test
	public void upDuringTheCheckClosesTheScreen() {
		// No start() here, so the form is empty when Next is clicked.
		ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
		click(registration.get(), R.id.button_next);
		assertTrue(shadowOf(registration.get()).clickMenuItem(android.R.id.home));
		registration.pause().stop().destroy();
		// Runs the 1.5 s delayed check after the screen is destroyed; the test passes only if that
		// throws nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}
}
