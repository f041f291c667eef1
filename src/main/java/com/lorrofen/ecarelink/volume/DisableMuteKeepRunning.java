package com.lorrofen.ecarelink.volume;

import android.content.Context;
import android.media.AudioManager;

import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Keeps the microphone unmuted.
 */
public class DisableMuteKeepRunning implements KeepRunningManager.KeepRunning {

	@Override
	public void keep() {
		AudioManager audioManager = (AudioManager) Ultilities.applicationContext.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
		}
	}
}
