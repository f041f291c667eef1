package com.lorrofen.ecarelink.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.PhoneTestBase;
import com.lorrofen.ecarelink.media.MP3PlayerManager;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The commands the service pushes. */
public class ECBroadcastReceiverTest extends PhoneTestBase {

	/**
	 * Each read is followed by Profile.lostInstance, so the next poll builds a new Profile instead
	 * of reusing this one.
	 */
	private String ccNumber() {
		String ccn = Profile.getInstance(app).getCCNumber();
		Profile.lostInstance();
		return ccn;
	}

	@Test
	public void pushedCommandsAreCarriedOut() throws Exception {
		registered();
		server.pushOta("PLAY", "START");
		// START must bring the player to STATE_NORMAL, and STOP must return it to STATE_IDLE, each
		// within 2 s.
		assertTrue(runUntil(() -> MP3PlayerManager.getInstance().mState == MP3PlayerManager.STATE_NORMAL, 2000));
		server.pushOta("PLAY", "STOP");
		assertTrue(runUntil(() -> MP3PlayerManager.getInstance().mState == MP3PlayerManager.STATE_IDLE, 2000));

		server.pushOta("CCN", "23456789");
		assertTrue(runUntil(() -> "23456789".equals(ccNumber()), 2000));

		// The value is today's date, the first ten characters of the system time, so the request
		// covers the current log; the answer must be a LOG_RESPONSE carrying a file.
		server.pushOta("LOG_REQUEST", Ultilities.getSystemTime().substring(0, 10));
		assertTrue(runUntil(() -> server.last("LOG_RESPONSE") != null, 10000));
		assertNotNull(server.last("LOG_RESPONSE").file);
	}

	/** MESSAGE: a notification; tapping it opens MainActivity with the message. */
	@Test
	public void pushedMessageIsShownFromItsNotification() throws Exception {
		server.pushOta("MESSAGE", "Hello");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 2000));
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Hello", shadowOf(notification).getContentText());

		// Opening MainActivity with the intent saved in the notification's PendingIntent stands in
		// for the user tapping it.
		open(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
	}

	/** Cut JSON, a missing field, an unknown action: dropped, nothing started. */
	@Test
	public void malformedPushesAreDropped() throws Exception {
		// In order: JSON cut short, a push with no system_time or effective_time, and an unknown
		// REBOOT action.
		server.push("{\"type\":\"OTA\",\"action\":\"PLAY\"");
		server.push("{\"type\":\"OTA\",\"action\":\"PLAY\",\"value\":\"START\"}");
		server.push("{\"type\":\"OTA\",\"action\":\"REBOOT\",\"value\":\"NOW\",\"system_time\":\"2026-01-01 00:00:00\","
				+ "\"effective_time\":\"1800000\"}");
		assertTrue(runUntil(() -> server.pendingPushes().isEmpty(), 2000));
		EcareLinkHost.runFor(1000);
		assertNull(EcareLinkHost.service(CoreService.class));
	}
}
