/*
 * Static helpers that set voice-call and music stream volumes from a 0–100 percentage and switch
 * the speakerphone. initialize must run first, because it stores the AudioManager and both stream
 * maxima in static fields that getCurrentVolume, getMaxVolume and setVolume read. Until then
 * mAudioManager is null and both maxima are -1. Any other stream type fails through junit Assert,
 * which throws AssertionFailedError. The speaker methods get their own AudioManager from the given
 * context, so they work without initialize and do nothing on a null context.
 */
package com.lorrofen.ecarelink.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import junit.framework.Assert;

public class AudioUtils {

	public static enum AudioType {
		UNKNOWN, VOICE_CALL, MUSIC
	};

	/**
	 * Maxima are kept as doubles so that setVolume scales in floating point before it truncates.
	 */
	private static double mMaxVoiceCallVolume = -1;
	private static double mMaxMusicVolume = -1;
	private static AudioManager mAudioManager = null;

	public static void initialize(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVoiceCallVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		mMaxMusicVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getCurrentVolume(int streamType) {
		// The failed assertion throws, so only the two supported streams reach getStreamVolume.
		if (streamType != AudioManager.STREAM_VOICE_CALL && streamType != AudioManager.STREAM_MUSIC) {
			Assert.assertTrue("", false);
		}

		return mAudioManager.getStreamVolume(streamType);
	}

	public static int getMaxVolume(int streamType) {
		int maxVolume = -1;
		if (streamType == AudioManager.STREAM_VOICE_CALL) {
			maxVolume = (int) mMaxVoiceCallVolume;
		} else if (streamType == AudioManager.STREAM_MUSIC) {
			maxVolume = (int) mMaxMusicVolume;
		} else {
			Assert.assertTrue("", false);
		}

		return maxVolume;
	}

	// volume - 0~100
	public static void setVolume(AudioType audioType, double volume) {
		// Example: a stream maximum of 15 with volume 50 gives 15 × (50 / 100.0) = 7.5, cast to 7.
		// Truncation means only 100 reaches the maximum, and this method does no clamping, so
		// keeping volume within 0–100 is up to the caller.
		int newAudioType = -1;
		int newVolume = -1;

		if (audioType == AudioType.VOICE_CALL) {
			newAudioType = AudioManager.STREAM_VOICE_CALL;
			newVolume = (int) (mMaxVoiceCallVolume * (volume / Constants.PERCENTAGE_ONEHUNDRED));
		} else if (audioType == AudioType.MUSIC) {
			newAudioType = AudioManager.STREAM_MUSIC;
			newVolume = (int) (mMaxMusicVolume * (volume / Constants.PERCENTAGE_ONEHUNDRED));
		} else {
			Assert.assertTrue("", false);
		}
		
		Log.i("setStreamVolume", 
			"audioType: " + newAudioType + "\n" +
			"vol: " +newVolume
		);

		// FLAG_SHOW_UI makes the platform show its volume panel with each change.
		mAudioManager.setStreamVolume(newAudioType, newVolume, AudioManager.FLAG_SHOW_UI);
	}

	public static void turnSpeakerOn(Context context) {
		if (context != null) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(true);
		}
	}

	public static void turnSpeakerOff(Context context) {
		if (context != null) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(false);
		}
	}
}
