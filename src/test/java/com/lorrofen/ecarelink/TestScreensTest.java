/*
 * Opens each test screen and clicks its buttons. It checks either the service intent a click
 * queued, with the command's ordinal in commands_index, or the line the screen logged. Started
 * services are peeked and not taken, and the phone runs them later. Because of this, clicked first
 * waits for an empty queue, so the intent it returns belongs to this click and not to an earlier
 * one.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command.Commands;
import com.lorrofen.ecarelink.utilities.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Each test screen's button runs the method or sends the command its name gives. */
public class TestScreensTest extends FlowTestBase {

	/** What the click asked the phone to start, left for the phone to run. */
	private Intent clicked(Activity screen, int buttonId) throws Exception {
		// The phone takes queued service starts as it runs them; waiting for an empty queue keeps
		// an earlier click's intent from being returned as this one's.
		assertTrue(runUntil(() -> shadowOf(app).peekNextStartedService() == null, 1000));
		assertTrue(screen.findViewById(buttonId).performClick());
		// Peeks rather than takes, so the phone still runs the started service; null means the
		// click started nothing.
		return shadowOf(app).peekNextStartedService();
	}

	private Intent command(Activity screen, int buttonId, Commands command) throws Exception {
		Intent intent = clicked(screen, buttonId);
		assertEquals(CoreService.class.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison, because no ordinal is
		// negative.
		assertEquals(command.ordinal(), intent.getIntExtra("commands_index", -1));
		return intent;
	}

	/** The screen's own observers only log what they are told. */
	private static boolean logged(String tag, String message) throws InterruptedException {
		// ShadowLog keeps every line since the last clear, so a message logged earlier in the test
		// also satisfies this check.
		return runUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(message)), 3000);
	}

	@Test
	public void eachButtonRunsWhatItsNameGives() throws Exception {
		TestCommandActivity commands = open(TestCommandActivity.class, null);
		command(commands, R.id.getGPSCommand, Commands.GET_GPS);
		command(commands, R.id.startNormalBuzzer, Commands.PLAY_BUZZER);
		command(commands, R.id.stopNormalBuzzer, Commands.STOP_BUZZER);
		// no method or command stands behind these two
		assertNull(clicked(commands, R.id.sendBatteryLow));
		assertNull(clicked(commands, R.id.sendBatteryRecharged));

		TestAudioActivity audio = open(TestAudioActivity.class, null);
		String tag = "TestAudioActivity";
		click(audio, R.id.button1);
		assertTrue(logged(tag, "normal start"));
		click(audio, R.id.button2);
		assertTrue(logged(tag, "normal cancel"));
		click(audio, R.id.button3);
		assertTrue(logged(tag, "emergency start"));
		click(audio, R.id.button4);
		assertTrue(logged(tag, "emergency cancel"));
		command(audio, R.id.speakerOn, Commands.SPEAKER_ON);
		command(audio, R.id.speakerOff, Commands.SPEAKER_OFF);
		command(audio, R.id.highVolume, Commands.VOLUME_HIGH);
		command(audio, R.id.midVolume, Commands.VOLUME_MID);
		command(audio, R.id.lowVolume, Commands.VOLUME_LOW);

		TestBlockUI block = open(TestBlockUI.class, null);
		Intent blockUI = clicked(block, R.id.button1);
		// The block screen's first button starts its own overlay service instead of CoreService.
		assertEquals(TestBlockUIService.class.getName(), blockUI.getComponent().getClassName());
		assertTrue(logged("Test Block UI", "block UI start"));
		assertNull(clicked(block, R.id.button2));

		TestHealthCheckAndGetPosition health = open(TestHealthCheckAndGetPosition.class, null);
		tag = "TestHealthCheckAndGetPosition";
		click(health, R.id.button1);
		assertTrue(logged(tag, "listen position start"));
		click(health, R.id.button2);
		assertTrue(logged(tag, "health check ready"));
		click(health, R.id.button3);
		assertTrue(logged(tag, "Signal Strength ready"));
		// the reset lets the next reading start again
		ShadowLog.clear();
		click(health, R.id.button4);
		click(health, R.id.button3);
		assertTrue(logged(tag, "Signal Strength ready"));
		// The last argument is the float delta, so the extra must be exactly 1; the default of 0
		// makes a missing extra fail.
		assertEquals(1f, command(health, R.id.changeHealthCheckOneMin, Commands.HEALTH_CHECK_TIME_CHANGE)
				.getFloatExtra("health_check_interval", 0), 0);
		assertEquals(2f, command(health, R.id.changeHealthCheckTwoMin, Commands.HEALTH_CHECK_TIME_CHANGE)
				.getFloatExtra("health_check_interval", 0), 0);

		TestSIMMountInOutActivity sim = open(TestSIMMountInOutActivity.class, null);
		click(sim, R.id.startDetect);
		assertTrue(logged("TestSIMMountInOutActivity", "Sim Changed"));
		// The detection stores the SIM value in Profile, and stored reads it back through
		// Profile::getSIM.
		assertEquals("45400", stored(Profile::getSIM));
		click(sim, R.id.stopDetect);
	}

	/** The system restarts the sticky overlay service after ending it, with no intent. */
	@Test
	public void blockUIServiceRestartedWithoutIntent() {
		// create runs only onCreate. A null intent with start id 2 is how the system restarts a
		// sticky service, and the service must still answer START_STICKY.
		TestBlockUIService service = Robolectric.buildService(TestBlockUIService.class).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
	}
}
