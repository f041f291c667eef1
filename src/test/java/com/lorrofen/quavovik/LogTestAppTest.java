/*
 * Runs MainActivity of the log test app under Robolectric and reads the current log file written
 * by the logger that LogApplication builds. Start writes numbered test entries until Stop is
 * clicked, so the test sleeps in real time between clicks and reads the file after each step.
 */
package com.lorrofen.quavovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

/** Q1: the log test screen, with the logger that LogApplication builds. */
@RunWith(RobolectricTestRunner.class)
public class LogTestAppTest {

    private static List<String> log() throws Exception {
        return Files.readAllLines(LoggerManager.getFileHandler().getCurrentLogFile().toPath());
    }

    @Test
    public void startWritesEntriesUntilStopAndFileListIsLogged() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnStart).performClick();
        // 450 ms is enough time for entries 1 to 3 to be written.
        Thread.sleep(450);
        activity.findViewById(R.id.btnStop).performClick();
        Thread.sleep(250);
        List<String> afterStop = log();
        assertTrue(afterStop.stream().anyMatch(l -> l.endsWith("| Msg : Test No :1")));
        assertTrue(afterStop.stream().anyMatch(l -> l.endsWith("| Msg : Test No :3")));
        // Another 300 ms with no new lines shows that Stop ended the writing.
        Thread.sleep(300);
        assertEquals("no entries after Stop", afterStop.size(), log().size());

        activity.findViewById(R.id.btnFileList).performClick();
        List<String> withList = log();
        int entry = withList.size() - 1;
        while (!withList.get(entry).contains("| Type :                  Log |")) entry--;
        assertEquals("the list follows its entry", "log.txt", withList.get(entry + 1).trim());
    }
}
