package com.lorrofen.ecarelink.volume;

import android.content.Context;
import android.media.AudioManager;

import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Holds the music volume at its maximum. Needs AudioUtils.initialize.
 */
public class MaxMusicKeepRunning implements KeepRunningManager.KeepRunning {

	@Override
	public void keep() {
		int max = AudioUtils.getMaxVolume(AudioManager.STREAM_MUSIC);
		if (AudioUtils.getCurrentVolume(AudioManager.STREAM_MUSIC) != max) {
			AudioManager audioManager = (AudioManager) Ultilities.applicationContext.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		}
	}
}
