/*
 * Tests CoreService's own jobs on a simulated phone. A boot broadcast starts the service and arms
 * its alarms. Health checks go out as ALIVE on the interval alarm and on a pushed GET STATUS. A
 * pushed SET changes and re-arms the interval. The button's battery report arrives over a
 * Bluetooth socket, a front-camera photo is uploaded, and a log upload follows the log-switch
 * alarm. Profile is read through short-lived instances followed by lostInstance, so each read
 * builds a new one.
 */
package com.lorrofen.ecarelink.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.lorrofen.common.log.MLogService;
import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.PhoneTestBase;
import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.TestPhotoCapture;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.host.PhoneBluetooth;
import com.lorrofen.standin.ServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.OutputStream;

/** The service's own jobs: health check, its interval, button battery, photo, log upload. */
public class CoreServiceTest extends PhoneTestBase {

	/**
	 * The BOOT_COMPLETED broadcast must start CoreService within 1 s.
	 */
	private void boot() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(runUntil(() -> EcareLinkHost.service(CoreService.class) != null, 1000));
	}

	private long healthCheckInterval() {
		long interval = Profile.getInstance(app).getHealthCheckInterval();
		Profile.lostInstance();
		return interval;
	}

	/** After boot the interval alarm, and a pushed GET STATUS, each send ALIVE with the fix. */
	@Test
	public void healthCheckSendsAliveOnAlarmAndOnGetStatus() throws Exception {
		registered();
		// Two minutes between checks, so the 130 s wait covers the first alarm with 10 s to spare.
		Profile.getInstance(app).setHealthCheckInterval(120000);
		Profile.lostInstance();
		boot();
		assertTrue(runUntil(() -> server.last("ALIVE") != null, 130000));
		ServiceStandIn.Received alive = server.last("ALIVE");
		// Coordinates go out with six decimals, formatted like the host's fixed position.
		assertEquals(String.format("%.6f", EcareLinkHost.LATITUDE), alive.get("lat"));
		assertEquals(String.format("%.6f", EcareLinkHost.LONGITUDE), alive.get("long"));
		assertEquals("80", alive.get("batt_level"));

		server.pushOta("GET", "STATUS");
		// The pushed GET STATUS must add a second ALIVE without waiting for the alarm.
		assertTrue(runUntil(() -> server.received("ALIVE").size() == 2, 5000));
	}

	/** A pushed SET 5 stores 5 minutes and re-arms the alarm with it. */
	@Test
	public void pushedIntervalIsStoredAndArmed() throws Exception {
		registered();
		boot();
		server.pushOta("SET", "5");
		// SET 5 is in minutes: 5 × 60000 = 300000 ms.
		assertTrue(runUntil(() -> healthCheckInterval() == 300000, 2000));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == 300000));
		// No alarm with a one-hour interval is left, so the old alarm was replaced rather than
		// joined.
		assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> a.interval == 3600000));
	}

	/** What the button sends after connecting is its battery: stored, sent, shown; a tap explains it. */
	@Test
	public void buttonBatteryIsStoredSentAndShown() throws Exception {
		registered();
		MainActivity main = open(MainActivity.class, null);
		// The phone must be listening before the button connects; bytes written to the feeder are
		// what the phone reads from the socket.
		assertTrue(runUntil(() -> !PhoneBluetooth.listening.isEmpty(), 2000));
		BluetoothSocket socket = EcareLinkHost.pressButton();
		OutputStream button = shadowOf(socket).getInputStreamFeeder();
		button.write("2.4".getBytes());
		button.flush();
		assertTrue(runUntil(() -> server.last("REMOTE_BATT") != null, 5000));
		assertEquals("2.4", server.last("REMOTE_BATT").get("remote_batt"));

		View icon = main.findViewById(R.id.imageView_remote_battery_indicator);
		// The remote battery icon appears after the report, and tapping it shows the
		// replace-battery alert.
		assertTrue(runUntil(() -> icon.getVisibility() == View.VISIBLE, 1000));
		icon.performClick();
		assertEquals(main.getString(R.string.main_alert_replaceBattery),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the connection was also a press: cancel its grace time
		main.findViewById(R.id.imageView_logo).performClick();
		assertTrue(runUntil(() -> !MainActivity.isRunningEmergency, 2000));
	}

	/** The test screen's front camera button: photo taken with the front camera, saved, posted. */
	@Test
	public void photoIsTakenSavedAndPosted() throws Exception {
		TestPhotoCapture screen = open(TestPhotoCapture.class, null);
		screen.findViewById(R.id.frontCam).performClick();
		assertTrue(runUntil(() -> server.last("PHOTO_HTTPS") != null, 5000));
		// The front camera is the one opened with id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		String name = server.last("PHOTO_HTTPS").fileName;
		// The name is ecphoto_ followed by 14 digits, and a copy sits under Pictures/eCareLink.
		assertTrue(name, name.matches("ecphoto_\\d{14}\\.jpg"));
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "eCareLink");
		assertTrue(new File(album, name).exists());
	}

	/** The log upload the service starts: a day on, its entries are posted to LOG_PATH and the file kept. */
	@Test
	public void serviceUploadsItsLog() throws Exception {
		EcareLinkHost.tearDown();
		EcareLinkHost.setUp(app, true);
		server = EcareLinkHost.server;
		boot();
		Ultilities.Log("Test", "an entry to upload");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the scheduled alarm whose PendingIntent carries SWITCH_LOG_FILE_ACTION, standing
		// in for the day passing; get() throws if no such alarm was armed.
		alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> MLogService.SWITCH_LOG_FILE_ACTION
				.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get());
		assertTrue(runUntil(() -> server.last("LOG") != null, 10000));
		ServiceStandIn.Received sent = server.last("LOG");
		assertTrue(new String(sent.file, "UTF-8").contains("an entry to upload"));
		// After posting, the file is kept under logkeeprecord with the name it was sent with.
		File kept = new File(new File(app.getFilesDir(), "logkeeprecord"), sent.fileName);
		assertTrue(runUntil(kept::exists, 2000));
	}
}
