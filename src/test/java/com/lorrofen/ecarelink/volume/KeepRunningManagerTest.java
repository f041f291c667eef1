package com.lorrofen.ecarelink.volume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** EmergencyManager calls start on every redial: the audio loop must not stack. */
@RunWith(RobolectricTestRunner.class)
public class KeepRunningManagerTest {

	@Test
	public void startTwice_keepsOneLoop_andStopEndsIt() {
		final int[] runs = {0};
		KeepRunningManager manager = new KeepRunningManager();
		manager.addKeepRunning(new KeepRunningManager.KeepRunning() {
			@Override
			public void keep() {
				runs[0]++;
			}
		});
		manager.start();
		manager.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(3, runs[0]);

		manager.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, runs[0]);
	}
}
