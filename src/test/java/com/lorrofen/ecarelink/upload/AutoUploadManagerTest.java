/*
 * Drives the log upload end to end under Robolectric. Entries are written through Ultilities.Log,
 * the MLogService switch alarm is fired by hand, and the upload is checked against what
 * EcareLinkHost's server received. setUp clears MLogService's static fields by reflection and
 * starts the host; tearDown stops the manager and the host. A second test checks that getEarlyLog
 * picks the buffer file with the earliest time, whatever comes before the time in its name.
 */
package com.lorrofen.ecarelink.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import com.lorrofen.common.log.MLogService;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Entries logged through Ultilities.Log are buffered by MLogService; when its switch
 * alarm moves the log to the buffer, AutoUploadManager's ECLogUploader posts the buffer file to
 * Constants.LOG_PATH (the stand-in on port 443) beside a LOG message and keeps the sent file as a record.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadManagerTest {
	private ServiceStandIn server;
	private Application app;
	private AutoUploadManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		// a new process of the app: no log service left from an earlier test (it would write into that test's folders)
		for (String name : new String[] { "mInstance", "mContext" }) {
			Field field = MLogService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		EcareLinkHost.setUp(app, true);
		// The server that EcareLinkHost.setUp started; the assertions below read what it received.
		server = EcareLinkHost.server;
	}

	@After
	public void tearDown() {
		if (manager != null) {
			// The manager stays null in the test that never builds it.
			manager.stop();
		}
		EcareLinkHost.tearDown();
		// Cleared so that a later test does not pick up this test's application.
		Ultilities.applicationContext = null;
	}

	@Test
	public void loggedEntriesAreUploadedAndKept() throws Exception {
		// Stored before the manager starts; it is later asserted as the upload's mrt field.
		Profile.getInstance(app).setUserPhoneNumber("85291234567");
		Profile.lostInstance();
		manager = new AutoUploadManager(app);
		manager.start(app);
		Ultilities.Log("Log", "first entry");
		Ultilities.Log("Log", "second entry");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		PendingIntent switchLog = null;
		// Picks the switch alarm out of all scheduled ones by its intent action; if several match,
		// the last one wins.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (MLogService.SWITCH_LOG_FILE_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				switchLog = alarm.operation;
			}
		}
		assertNotNull(switchLog);
		Field writerField = MLogService.class.getDeclaredField("writer");
		writerField.setAccessible(true);
		// The writer in use before the switch is kept, so the test can check afterwards that the
		// switch closed it.
		Writer before = (Writer) writerField.get(MLogService.getInstance(app));
		switchLog.send();

		File keep = new File(app.getFilesDir(), "logkeeprecord");
		// Idles the main looper until logkeeprecord holds a file, or until 20000 ms pass.
		assertTrue(ServiceStandIn.idleMainLooperUntil(() -> keep.list() != null && keep.list().length > 0, 20000));

		ServiceStandIn.Received sent = server.last("LOG");
		assertEquals("/uMNS/API/eCareLinkAndroid/LogSubmit.php", sent.path);
		// The first "param" form value is the marker "#LOG".
		assertEquals("#LOG", sent.params.get(0));
		assertEquals(EcareLinkHost.IMEI, sent.get("imei"));
		assertEquals("85291234567", sent.get("mrt"));
		Profile profile = Profile.getInstance(app);
		String ccn = profile.getCCNumber();
		Profile.lostInstance();
		// The name is the IMEI, the CCNumber read from Profile and a 14-digit time, joined by "-"
		// and ending in ".txt".
		assertTrue(sent.fileName, sent.fileName.matches(EcareLinkHost.IMEI + "-" + ccn + "-\\d{14}\\.txt"));
		String text = new String(sent.file, "UTF-8");
		// Entries are stored as JSON with a msg field, and both entries must appear in the
		// uploaded text.
		assertTrue(text, text.contains("\"msg\":\"first entry\"") && text.contains("\"msg\":\"second entry\""));

		File record = new File(keep, sent.fileName);
		// The kept record matches the uploaded file byte for byte, and the buffer folder is left
		// empty.
		assertArrayEquals(sent.file, Files.readAllBytes(record.toPath()));
		assertEquals(0, new File(app.getFilesDir(), "buffer").list().length);
		try {
			// Writing to a closed Writer throws IOException, which the catch below expects.
			before.write("x");
			fail("the switch leaves the earlier log's writer open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void earliestBufferLogIsFoundWhateverTheNamesPrefix() throws Exception {
		MLogService service = MLogService.getInstance(app);
		// A plain sort by name would pick names[0], since "-" sorts before any digit. The test
		// expects names[4], whose time part is the earliest.
		String[] names = { "-20260105080000.txt", "85291234567-20260103080000.txt", EcareLinkHost.IMEI + "-85291234567-20260102080000.txt",
				"85291234567-20260104080000.txt", EcareLinkHost.IMEI + "--20260101080000.txt", "-20260106080000.txt" };
		for (String name : names) {
			Files.write(new File(service.getLogBufferPath(), name).toPath(), "x".getBytes());
		}
		assertEquals(names[4], service.getEarlyLog().getName());
	}
}
