/*
 * Covers timing on the main looper under Robolectric. KeepRunningManager's repeated keep calls
 * must not double when start is called twice. MP3PlayerManager's clips raise the music stream from
 * the user's 7 to 15 while they play and must give 7 back when stopped, completed or preempted.
 * setUp gives every clip a length of CLIP_MS through ShadowMediaPlayer, so completion is reached
 * by advancing the looper clock. tearDown calls MP3PlayerManager.loseInstance between tests.
 */
package com.lorrofen.ecarelink.volume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.lorrofen.ecarelink.media.MP3PlayerManager;
import com.lorrofen.ecarelink.media.MP3PlayerManager.Mp3Type;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** EmergencyManager calls start on every redial: the audio loop must not stack. */
@RunWith(RobolectricTestRunner.class)
public class KeepRunningManagerTest {
	/**
	 * The duration ShadowMediaPlayer reports for every clip; the completion tests idle past it.
	 */
	private static final int CLIP_MS = 7000;
	private AudioManager audio;

	/** The buzzer clips (MP3PlayerManager) hold the music volume while they play, from the user's level 7. */
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		// AudioUtils is initialized with the app before any volume is set or read.
		AudioUtils.initialize(app);
		audio = (AudioManager) app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Every data source gets a 7000 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
	}

	@After
	public void tearDown() {
		MP3PlayerManager.loseInstance();
	}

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
		// A second start while the loop runs.
		manager.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// One loop gives 3 keep calls in 2500 ms of looper time; a second, stacked loop would
		// raise the count.
		assertEquals(3, runs[0]);

		manager.stop();
		// Five more seconds with no new calls shows that stop ended the loop, not just one pass of
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, runs[0]);
	}

	@Test
	public void normalClipStopped_givesTheMusicVolumeBack() {
		play(Mp3Type.MP3_NORMAL);
		// While the normal clip plays, the music stream is at 15.
		assertEquals(15, music());
		MP3PlayerManager.getInstance().stop(Mp3Type.MP3_NORMAL);
		// Two seconds of looper time let any posted restore run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(7, music());
	}

	@Test
	public void emergencyClipCompleted_givesTheMusicVolumeBack() {
		play(Mp3Type.MP3_EMERGENCY);
		// CLIP_MS + 2000 lets the clip complete on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 2000));
		assertEquals(7, music());
	}

	@Test
	public void normalClipCompleted_musicVolumeIsNoLongerHeld() {
		play(Mp3Type.MP3_NORMAL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 1000));
		// The user lowers the volume after completion. It must stay at 3, so nothing may apply 15
		// again.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(3, music());
	}

	@Test
	public void emergencyPreemptingANormalClip_givesTheUsersVolumeBack() {
		play(Mp3Type.MP3_NORMAL);
		// The emergency clip starts while the normal one holds the volume at 15. Stopping it must
		// restore the user's 7, not the 15 the normal clip had set.
		play(Mp3Type.MP3_EMERGENCY);
		MP3PlayerManager.getInstance().stop(Mp3Type.MP3_EMERGENCY);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(7, music());
	}

	@Test
	public void playedAndPreemptedClips_releaseEveryPlayer() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created from here on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		play(Mp3Type.MP3_NORMAL);
		play(Mp3Type.MP3_EMERGENCY);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 1000));
		// One player per clip, and both must end in END, the state that release puts a player in.
		assertEquals(2, players.size());
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	private void play(Mp3Type type) {
		MP3PlayerManager.getInstance().start(type, null, RuntimeEnvironment.getApplication());
		// Idling after start lets playback begin before the test asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int music() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
}
