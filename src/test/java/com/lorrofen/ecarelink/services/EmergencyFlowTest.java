package com.lorrofen.ecarelink.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.PhoneTestBase;
import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.host.PhoneBluetooth;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The emergency from the logo or the button, and the call centre's control of it. The emergency
 * package is instrumented so that its System.currentTimeMillis() is the phone's clock, as its handlers' is.
 */
@Config(instrumentedPackages = "com.lorrofen.ecarelink.emergency")
public class EmergencyFlowTest extends PhoneTestBase {
	private static final String CCN = "20000000";
	/**
	 * Compared as the exact string the calls list records for the emergency dial.
	 */
	private static final String EMC = "112,1";

	private MainActivity startRegistered() throws InterruptedException {
		registered();
		MainActivity main = open(MainActivity.class, null);
		// Waits until the Bluetooth manager runs, so button connections and the emergency flow
		// have a running service behind them.
		assertTrue(runUntil(() -> CoreService.isBTMangaerRunning, 2000));
		return main;
	}

	private void tapLogo(MainActivity main) {
		main.findViewById(R.id.imageView_logo).performClick();
	}

	/**
	 * Sets the shadow's call state, which the app sees as the call going off-hook or idle.
	 */
	private void setCallState(int state) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state);
	}

	/**
	 * Grace buzzer, PANIC, heartbeats, the call centre called and picking up, the screen blocked meanwhile; the
	 * call's end ends the flow.
	 */
	@Test
	public void logoTapRunsEmergencyToItsEnd() throws Exception {
		MainActivity main = startRegistered();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The window count before the tap; the emergency adds one window and its end removes it.
		int shown = windows.getViews().size();
		tapLogo(main);
		// state_emergency goes 1 in the grace time, 2 once PANIC is sent and the call centre
		// dialled, and 3 after the call centre turns active.
		assertTrue(runUntil(() -> MainActivity.state_emergency == 1, 2000));
		assertTrue(MainActivity.isRunningEmergency);
		assertTrue(runUntil(() -> MainActivity.state_emergency == 2 && !calls().isEmpty(), 15000));
		assertEquals(MRT, server.last("PANIC").get("mrt"));
		assertEquals(CCN, calls().get(0));
		assertEquals(shown + 1, windows.getViews().size());
		// Off-hook means the call was answered, which starts the TALKING heartbeats.
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(runUntil(() -> server.last("TALKING") != null, 5000));

		server.setCallCentreActive(true);
		assertTrue(runUntil(() -> MainActivity.state_emergency == 3, 10000));
		// Ten seconds with the call centre active must not bring any redial: the final list still
		// holds one call.
		EcareLinkHost.runFor(10000);
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 10000));
		assertFalse(MainActivity.isRunningEmergency);
		assertEquals(List.of(CCN), calls());
		assertEquals(shown, windows.getViews().size());
	}

	/** The paired button connecting starts the grace time; a tap within it cancels: nothing is sent. */
	@Test
	public void buttonPressThenTapCancelsInGraceTime() throws Exception {
		MainActivity main = startRegistered();
		assertTrue(runUntil(() -> !PhoneBluetooth.listening.isEmpty(), 2000));
		EcareLinkHost.pressButton();
		assertTrue(runUntil(() -> MainActivity.state_emergency == 1, 3000));
		tapLogo(main);
		assertTrue(runUntil(() -> !MainActivity.isRunningEmergency, 2000));
		EcareLinkHost.runFor(10000);
		assertEquals(0, MainActivity.state_emergency);
		assertTrue(server.received("PANIC").isEmpty());
		assertTrue(calls().isEmpty());
	}

	/** The heartbeat's action and the pushed VOLUME_* and HANGUP commands. */
	@Test
	public void callCentreControlsTheCall() throws Exception {
		MainActivity main = startRegistered();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		tapLogo(main);
		assertTrue(runUntil(() -> !calls().isEmpty(), 15000));

		server.queueHeartbeatAction("volume_mid");
		// volume_mid sets the voice-call volume to (int)(max × 0.7), so a maximum of 5 would give
		// 3, and turns the speaker on.
		assertTrue(runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == (int) (max * 0.7), 10000));
		assertTrue(audio.isSpeakerphoneOn());
		// A push with an empty value is enough for VOLUME_HIGH and HANGUP.
		server.pushOta("VOLUME_HIGH", "");
		assertTrue(runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == max, 2000));
		server.pushOta("HANGUP", "");
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 2000));
		assertFalse(MainActivity.isRunningEmergency);
	}

	/**
	 * No call gets through: the call centre is redialled every 9 s (6 s without a dialling state, then 3 s), a new
	 * attempt counted only when a dial starts more than 30 s after its window's first: 4 dials in each of three
	 * windows, then the emergency number once, and the flow ends.
	 */
	@Test
	public void unansweredCallsGoToTheEmergencyNumberAfterThreeWindows() throws Exception {
		MainActivity main = startRegistered();
		tapLogo(main);
		// Dials at 0, 9, 18 and 27 s fall inside one 30 s window, and the one at 36 s starts the
		// next; three windows make 12 dials, about 108 s, well under the 200 s bound.
		assertTrue(runUntil(() -> calls().contains(EMC), 200000));
		List<String> calls = calls();
		assertEquals(13, calls.size());
		// Indexes 0 to 11 are the call centre and 12 is the single emergency dial.
		assertEquals(11, calls.lastIndexOf(CCN));
		assertEquals(12, calls.indexOf(EMC));
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 1000));
	}

	/** A heartbeat answered without a data object ends the heartbeats; the calls go on. */
	@Test
	public void heartbeatWithoutDataStops() throws Exception {
		// The TALKING answer is set before the emergency starts; the flow gets one heartbeat and
		// no more in the next 20 s, while redials go on.
		server.setStatus("TALKING", 200);
		MainActivity main = startRegistered();
		tapLogo(main);
		assertTrue(runUntil(() -> server.last("TALKING") != null, 15000));
		EcareLinkHost.runFor(20000);
		assertEquals(1, server.received("TALKING").size());
		assertTrue(calls().size() > 1);
		server.pushOta("HANGUP", "");
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 2000));
	}

	/** A PANIC the service refuses is tried three times; the call centre is called all the same. */
	@Test
	public void refusedPanicIsRetriedThenTheCallMade() throws Exception {
		server.setStatus("PANIC", 500);
		MainActivity main = startRegistered();
		tapLogo(main);
		assertTrue(runUntil(() -> !calls().isEmpty(), 20000));
		// The PANIC is sent three times, and the call centre is still dialled after the last
		// refusal.
		assertEquals(3, server.received("PANIC").size());
		assertEquals(CCN, calls().get(0));
		server.pushOta("HANGUP", "");
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 2000));
	}

	/** No number stored when the PANIC goes out: the service is asked for it, then the PANIC is sent with it. */
	@Test
	public void panicWithoutStoredNumberIsSentWithTheServicesNumber() throws Exception {
		MainActivity main = startRegistered();
		// The number is cleared only after GCM_REGISTER has been received, so the PANIC below goes
		// out with no stored number.
		assertTrue(runUntil(() -> server.last("GCM_REGISTER") != null, 5000));
		Profile.getInstance(app).setUserPhoneNumber("");
		Profile.lostInstance();
		server.setDeviceMrt("85298765432");
		tapLogo(main);
		assertTrue(runUntil(() -> !calls().isEmpty(), 15000));
		assertEquals(1, server.received("PANIC").size());
		assertEquals("85298765432", server.last("PANIC").get("mrt"));
		server.pushOta("HANGUP", "");
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 2000));
	}

	/** An update from code version 26 keeps the call-centre number stored before it. */
	@Test
	public void updateKeepsTheStoredCallCentreNumber() throws Exception {
		// Preferences written before the app starts make it look like an install at code version
		// 26 with a stored number, and the first emergency call must dial that number.
		app.getSharedPreferences("eCareLink_session", Context.MODE_PRIVATE).edit()
				.putInt("app_code_version", 26).putString("call_center_number", "30000000").commit();
		MainActivity main = startRegistered();
		tapLogo(main);
		assertTrue(runUntil(() -> !calls().isEmpty(), 15000));
		assertEquals("30000000", calls().get(0));
		server.pushOta("HANGUP", "");
		assertTrue(runUntil(() -> MainActivity.state_emergency == 0, 2000));
	}
}
