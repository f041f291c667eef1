/*
 * Tests log upkeep. LogCheckIntentService runs from the alarm LogCheckScheduler sets; it completes
 * the current log when it is too big, removes completed logs past their kept days or past the file
 * count, and arms the alarm again. The second test drives LogFileHandler directly with a small
 * LogProfile, to check the rotation and expiry rules one at a time. Robolectric only records
 * startService calls, so the tests run the recorded services by hand.
 */
package com.lorrofen.quavovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorrofen.quavovik.LogCheck.LogCheckIntentService;
import com.lorrofen.quavovik.Logger.MSLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

/** Q2: log upkeep from the alarm, and the rotation and expiry rules that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LogCheckTest {
    /**
     * One hour in milliseconds; the L keeps the product a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private Application app;
    private File completed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The folder where the logger built at app start puts completed logs, as the assertions
        // rely on.
        completed = new File(app.getFilesDir(), "completedLog");
    }

    private File completedFile(long age) throws Exception {
        // Both the name (the dtf time age ms ago plus "_log.txt") and the modified time say the
        // same age, whichever the expiry code reads.
        File f = new File(completed, MSLog.dtf.format(new Date(System.currentTimeMillis() - age)) + "_log.txt");
        Files.write(f.toPath(), "old\n".getBytes());
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /** The alarm that LogCheckScheduler set fires: receiver, then the intent service runs LogChecker. */
    private void fireLogCheckAlarm() throws Exception {
        runStartedServices(); // the first check, which LoggerManager starts, arms the alarm
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the scheduled PendingIntent by hand instead of waiting for the alarm time.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        // Runs the broadcast the alarm sent, which starts the intent service.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each recorded intent is handled on this thread. The loop runs until none is left,
            // because handling one may start another.
            Robolectric.buildIntentService(LogCheckIntentService.class, started).create().handleIntent();
        }
    }

    @Test
    public void alarmCompletesOversizeLogAndRemovesExpiredAndSurplusFiles() throws Exception {
        File old = completedFile(3 * 24 * HOUR);
        File twoHours = completedFile(2 * HOUR);
        File oneHour = completedFile(HOUR);
        // 1000 'x' characters; 270 entries hold 270000 characters of message alone, so the file
        // passes the 256 KB the assertion below checks.
        String filler = new String(new char[1000]).replace('\0', 'x');
        for (int i = 0; i < 270; i++) {
            LoggerManager.getLogger().writeLog(new MSLog("Test", filler));
        }
        // Read before the check, because the completed file is named after this line.
        String firstLine = Files.readAllLines(LoggerManager.getFileHandler().getCurrentLogFile().toPath()).get(0);

        fireLogCheckAlarm();

        // Skips the 7-character "Date : " prefix and takes the next 14 characters, the entry's
        // formatted time.
        File done = new File(completed, firstLine.substring(7, 21) + "_log.txt");
        assertTrue("the oversize log is completed under its first entry's time", done.exists());
        assertTrue(done.length() >= 256 * LogProfile.KB);
        // The new current log is under 10 KB, so the large content was moved out.
        assertTrue("a new log is begun", LoggerManager.getFileHandler().getCurrentLogFile().length() < 10 * LogProfile.KB);
        assertFalse("past the kept day", old.exists());
        // With the 3-day file gone, three files would remain. Removing the 2-hour file leaves two:
        // the new one and the 1-hour file.
        assertFalse("past the file count: the oldest goes", twoHours.exists());
        assertTrue(oneHour.exists());
        assertEquals(2, completed.list().length);
        assertTrue("the next check is armed", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    @Test
    public void rotationBySizeAndDateAndExpiryByDaysAndCount() throws Exception {
        // Files over 100 are completed, completed logs are kept 2 days and at most 3 of them, in
        // r/ and rc/ under the files folder.
        LogFileHandler handler = new LogFileHandler(new LogProfile.Builder().setLogDir("r/").setCompletedLogDir("rc/")
                .setMaxFileSize(100).setFileKeepDay(2).setMaxFiles(3).build(), app);
        handler.createLogDirs();
        handler.createLog();
        Field writerField = LogFileHandler.class.getDeclaredField("mLogWriter");
        writerField.setAccessible(true);
        Writer first = (Writer) writerField.get(handler);
        handler.createLog(); // as each check does: the earlier writer is closed
        try {
            first.write("x");
            fail("the earlier writer is left open");
        } catch (IOException closed) {
        }
        File log = handler.getLogFile();

        // under the size limit, first entry from today: stays
        handler.writeLog(new MSLog("T", "short").toString());
        // A short entry from today: nothing is completed, and rc stays empty.
        handler.transferExpiredOverSizeLog();
        assertEquals(0, handler.getBufferLogFileList().length);

        // first entry from yesterday: completed though small, under that entry's time
        String yesterday = MSLog.dtf.format(new Date(System.currentTimeMillis() - 24 * HOUR));
        // Overwrites the log with one line whose time after "Date : " is yesterday's.
        Files.write(log.toPath(), ("Date : " + yesterday + " | x\n").getBytes());
        handler.transferExpiredOverSizeLog();
        assertArrayEquals(new String[] {yesterday + "_log.txt"}, handler.getBufferLogFileList());
        // The current log is emptied once its content has moved.
        assertEquals(0, log.length());

        // expiry by days (2 kept: 36 h stays, 60 h and an unparsable name go), then by count (3 newest kept)
        File rc = new File(app.getFilesDir(), "rc");
        String[] names = new String[4];
        // 36 h is inside the 2 kept days and 60 h is past them; 3 h and 2 h are recent.
        long[] ages = {36 * HOUR, 60 * HOUR, 3 * HOUR, 2 * HOUR};
        for (int i = 0; i < ages.length; i++) {
            names[i] = MSLog.dtf.format(new Date(System.currentTimeMillis() - ages[i])) + "_log.txt";
            File f = new File(rc, names[i]);
            Files.write(f.toPath(), "x".getBytes());
            f.setLastModified(System.currentTimeMillis() - ages[i]);
        }
        Files.write(new File(rc, "notadate_log.txt").toPath(), "x".getBytes());
        // The day rule removes the 60 h file and notadate, leaving yesterday's file, 36 h, 3 h and
        // 2 h. The count rule keeps the 3 newest, so the 36 h file goes too.
        handler.clearExpiredLog();
        String[] kept = handler.getBufferLogFileList();
        // Both arrays are sorted, since File.list gives no fixed order.
        Arrays.sort(kept);
        String[] expected = {yesterday + "_log.txt", names[2], names[3]};
        Arrays.sort(expected);
        assertArrayEquals(expected, kept);
    }
}
