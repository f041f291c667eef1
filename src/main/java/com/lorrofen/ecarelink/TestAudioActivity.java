/*
 * Manual test screen for buzzer sounds, speaker routing and volume. The buzzer buttons call
 * MP3PlayerManager directly, each sound type with its own logging observer. The speaker and volume
 * buttons send commands to CoreService as an int "commands_index" extra. onClick routes each
 * button id to one action, and AudioUtils is initialized in onCreate before any button is wired.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.media.MP3PlayerManager;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Command;

public class TestAudioActivity extends Activity implements View.OnClickListener {

	private Button mStartBuzzer;
	private Button mStopBuzzer;
	private Button mStartEmergencyBuzzer;
	private Button mStopEmergencyBuzzer;
	private Button mSpeakerOn;
	private Button mSpeakerOff;
	private Button mHighVolume;
	private Button mMidVolume;
	private Button mLowVolume;
	/**
	 * Shared player from MP3PlayerManager.getInstance; both start and stop pick the sound by
	 * Mp3Type.
	 */
	private MP3PlayerManager mManager;
	/**
	 * The observers only log, and each message is tagged normal or emergency so the two sounds can
	 * be told apart in the log.
	 */
	private MP3PlayerManager.MP3PlayerObserver mNormalBuzzerObserver;
	private MP3PlayerManager.MP3PlayerObserver mEmergencyBuzzerObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_audioplay);
		AudioUtils.initialize(this);

		mStartBuzzer = (Button) findViewById(R.id.button1);
		mStartBuzzer.setOnClickListener(this);
		mStopBuzzer = (Button) findViewById(R.id.button2);
		mStopBuzzer.setOnClickListener(this);

		mStartEmergencyBuzzer = (Button) findViewById(R.id.button3);
		mStartEmergencyBuzzer.setOnClickListener(this);
		mStopEmergencyBuzzer = (Button) findViewById(R.id.button4);
		mStopEmergencyBuzzer.setOnClickListener(this);

		mSpeakerOn = (Button) findViewById(R.id.speakerOn);
		mSpeakerOn.setOnClickListener(this);
		mSpeakerOff = (Button) findViewById(R.id.speakerOff);
		mSpeakerOff.setOnClickListener(this);

		mHighVolume = (Button) findViewById(R.id.highVolume);
		mHighVolume.setOnClickListener(this);
		mMidVolume = (Button) findViewById(R.id.midVolume);
		mMidVolume.setOnClickListener(this);
		mLowVolume = (Button) findViewById(R.id.lowVolume);
		mLowVolume.setOnClickListener(this);

		mManager = MP3PlayerManager.getInstance();
		mNormalBuzzerObserver = new MP3PlayerManager.MP3PlayerObserver() {

			@Override
			public void onFail() {
				Log.i("TestAudioActivity", "normal fail");
			}

			@Override
			public void onCancel() {
				Log.i("TestAudioActivity", "normal cancel");
			}

			@Override
			public void onCompleted() {
				Log.i("TestAudioActivity", "normal completed");
			}

			@Override
			public void onStart() {
				Log.i("TestAudioActivity", "normal start");
			}
		};

		mEmergencyBuzzerObserver = new MP3PlayerManager.MP3PlayerObserver() {

			@Override
			public void onFail() {
				Log.i("TestAudioActivity", "emergency fail");
			}

			@Override
			public void onCancel() {
				Log.i("TestAudioActivity", "emergency cancel");
			}

			@Override
			public void onCompleted() {
				Log.i("TestAudioActivity", "emergency completed");
			}

			@Override
			public void onStart() {
				Log.i("TestAudioActivity", "emergency start");
			}
		};
	}

	private void startBuzzer() {
		// Starts the normal sound with its own observer, using this activity as the context.
		mManager.start(MP3PlayerManager.Mp3Type.MP3_NORMAL, mNormalBuzzerObserver, this);
	}

	private void startEmergencyBuzzer() {
		mManager.start(MP3PlayerManager.Mp3Type.MP3_EMERGENCY, mEmergencyBuzzerObserver, this);
	}

	private void stopBuzzer() {
		// Stopping names only the type, so it acts on the sound started with the same Mp3Type.
		mManager.stop(MP3PlayerManager.Mp3Type.MP3_NORMAL);
	}

	private void stopEmergencyBuzzer() {
		mManager.stop(MP3PlayerManager.Mp3Type.MP3_EMERGENCY);
	}

	/**
	 * The command travels as the ordinal of Command.Commands, so the service must decode it with
	 * the same enum order; reordering the enum changes what each number means.
	 */
	private void speakerOn() {		
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.SPEAKER_ON.ordinal());		
		intent.putExtras(bundle);		
		// startService creates CoreService if it is not running, then hands this intent to its
		// start handler.
		startService(intent);
	}

	private void speakerOff() {		
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("commands_index", Command.Commands.SPEAKER_OFF.ordinal());		
		intent.putExtras(bundle);		
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button1:
				startBuzzer();
				break;
			case R.id.button2:
				stopBuzzer();
				break;
			case R.id.button3:
				startEmergencyBuzzer();
				break;
			case R.id.button4:
				stopEmergencyBuzzer();
				break;
			case R.id.speakerOn:
				speakerOn();
				break;
			case R.id.speakerOff:
				speakerOff();
				break;
			case R.id.highVolume:
				// putExtra stores the same "commands_index" key that the Bundle form in speakerOn
				// puts in the extras, so both reach the service the same way.
				startService(new Intent(this, CoreService.class).putExtra("commands_index", Command.Commands.VOLUME_HIGH.ordinal()));
				break;
			case R.id.midVolume:
				startService(new Intent(this, CoreService.class).putExtra("commands_index", Command.Commands.VOLUME_MID.ordinal()));
				break;
			case R.id.lowVolume:
				startService(new Intent(this, CoreService.class).putExtra("commands_index", Command.Commands.VOLUME_LOW.ordinal()));
				break;
			// Ids with no case are ignored.
			default:
				break;
		}
	}

}
