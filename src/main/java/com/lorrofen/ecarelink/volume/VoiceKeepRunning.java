package com.lorrofen.ecarelink.volume;

import android.content.Context;
import android.media.AudioManager;

import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Holds the call volume at a stream step: the maximum until setVolume gives another. Needs
 * AudioUtils.initialize.
 */
public class VoiceKeepRunning implements KeepRunningManager.KeepRunning {
	private int mVolume = -1;

	public void setVolume(int volume) {
		mVolume = volume;
	}

	@Override
	public void keep() {
		int volume = mVolume < 0 ? AudioUtils.getMaxVolume(AudioManager.STREAM_VOICE_CALL) : mVolume;
		if (AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL) != volume) {
			AudioManager audioManager = (AudioManager) Ultilities.applicationContext.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
		}
	}
}
