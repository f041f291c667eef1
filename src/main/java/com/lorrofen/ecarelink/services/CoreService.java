package com.lorrofen.ecarelink.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.bluetooth.BluetoothManager;
import com.lorrofen.ecarelink.commands.CommandsManager;
import com.lorrofen.ecarelink.emergency.EmergencyManager;
import com.lorrofen.ecarelink.file.FileManager;
import com.lorrofen.ecarelink.file.FileWritableException;
import com.lorrofen.ecarelink.healthcheck.HealthCheckManager;
import com.lorrofen.ecarelink.http.HttpsError;
import com.lorrofen.ecarelink.http.HttpsRequest;
import com.lorrofen.ecarelink.log_new.LogSubmitManager;
import com.lorrofen.ecarelink.log_new.LogSubmitObserver;
import com.lorrofen.ecarelink.media.MP3PlayerManager;
import com.lorrofen.ecarelink.media.MP3PlayerManager.Mp3Type;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.notifier.CommandNotifier;
import com.lorrofen.ecarelink.notifier.CommandNotifier.CommandNotify;
import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;
import com.lorrofen.ecarelink.upload.AutoUploadManager;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The app's long-running part. It carries out the commands sent to it (int extra "commands_index" =
 * Command.Commands ordinal), runs the emergency flow, and in mode 2 (active) listens for the remote
 * button and keeps the health-check alarm armed.
 */
public class CoreService extends Service implements CommandsManager.ModeChangeCallback,
		EmergencyManager.EmergencyManagerObserver, HealthCheckManager.HealthCheckObserver, PositionObserver,
		LogSubmitObserver {
	private static final String TAG = "CoreService";

	/**
	 * true between startBluetooth and stopBluetoothConnection.
	 */
	public static boolean isBTMangaerRunning = false;
	private static BluetoothManager mBluetoothManager;

	private HealthCheckManager mHealthCheckManager;
	private AutoUploadManager mAutoUploadManager;
	private EmergencyManager mEmergencyManager;
	private PositionManager mPositionManager;
	/**
	 * true while the grace buzzer plays, the time in which a second tap cancels the emergency.
	 */
	private boolean isGraceTime = false;

	// ------------- Remote button

	/**
	 * Can run before the service is created (the pairing screens call it right after startService).
	 */
	public static void startBluetooth() {
		Ultilities.Log(TAG, "startBluetooth");
		if (mBluetoothManager == null) {
			mBluetoothManager = new BluetoothManager(Ultilities.applicationContext);
		}
		mBluetoothManager.start();
		isBTMangaerRunning = true;
	}

	public static void stopBluetoothConnection() {
		Ultilities.Log(TAG, "stopBluetoothConnection");
		if (mBluetoothManager != null) {
			mBluetoothManager.stop();
			mBluetoothManager = null;
		}
		isBTMangaerRunning = false;
	}

	/**
	 * The user's answer to BLUETOOTH_CONNECT_CONFIRM.
	 */
	public static void confirmConnection(boolean accept) {
		if (mBluetoothManager != null) {
			mBluetoothManager.confirmConnection(accept);
		}
	}

	// ------------- Service

	@Override
	public void onCreate() {
		super.onCreate();
		if (Ultilities.applicationContext == null) {
			Ultilities.applicationContext = getApplicationContext();
		}
		Ultilities.serviceContext = this;
		Ultilities.baseContext = getBaseContext();
		Ultilities.Log(TAG, "onCreate");
		AudioUtils.initialize(this);

		mHealthCheckManager = HealthCheckManager.getInstance(this);
		mHealthCheckManager.setObserver(this);

		mAutoUploadManager = new AutoUploadManager(this);
		mAutoUploadManager.start(getApplicationContext());

		if (Profile.currentMode() == 2) {
			startActiveMode();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			handleCommand(intent.getExtras());
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Ultilities.Log(TAG, "onDestroy");
		stopBluetoothConnection();
		mAutoUploadManager.stop();
		mHealthCheckManager.removeObserver();
		HealthCheckManager.loseInstance();
		if (mPositionManager != null) {
			mPositionManager.removeObserver(this);
			PositionManager.lostInstance();
		}
		MP3PlayerManager.loseInstance();
		Ultilities.serviceContext = null;
		super.onDestroy();
	}

	/**
	 * Mode 2: the remote button is listened for and the health-check alarm runs at Profile's
	 * interval.
	 */
	private void startActiveMode() {
		startBluetooth();
		if (!mHealthCheckManager.isHealthCheckAlarmStarted(this)) {
			long interval = Profile.getInstance(this).getHealthCheckInterval();
			Profile.lostInstance();
			mHealthCheckManager.changeInterval(interval / 60000f, this);
		}
	}

	private void handleCommand(Bundle bundle) {
		int idx = bundle.getInt("commands_index", Command.Commands.UNKNOWN.ordinal());
		if (idx <= Command.Commands.UNKNOWN.ordinal() || idx >= Command.Commands.values().length) {
			return;
		}
		Command.Commands command = Command.Commands.values()[idx];
		Ultilities.Log(TAG, "command " + command);

		switch (command) {
		case START_EMERGENCY_FLOW:
			startEmergencyFlow();
			break;
		case CANCEL_EMERGENCY_FLOW:
			if (isGraceTime) {
				MP3PlayerManager.getInstance().stop(Mp3Type.MP3_EMERGENCY);
			}
			break;
		case HANG_UP_EMERGENCY_CALL:
			if (mEmergencyManager != null) {
				mEmergencyManager.onReceivedOTA("hangup");
			}
			break;
		case VOLUME_HIGH:
			setCallVolume("volume_high", 100);
			break;
		case VOLUME_MID:
			setCallVolume("volume_mid", 70);
			break;
		case VOLUME_LOW:
			setCallVolume("volume_low", 50);
			break;
		case SPEAKER_ON:
			AudioUtils.turnSpeakerOn(this);
			break;
		case SPEAKER_OFF:
			AudioUtils.turnSpeakerOff(this);
			break;
		case HEALTH_CHECK:
		case GET_SIGNAL:
			mHealthCheckManager.handleCommand(bundle, this);
			break;
		case HEALTH_CHECK_TIME_CHANGE:
			mHealthCheckManager.changeInterval(bundle.getFloat(Command.COMMAND_HEALTH_CHECK_INTERVAL), this);
			break;
		case GET_GPS:
			if (mPositionManager == null) {
				mPositionManager = PositionManager.getInstance();
			}
			mPositionManager.doGetLocation(this, this);
			break;
		case PLAY_BUZZER:
			MP3PlayerManager.getInstance().start(Mp3Type.MP3_NORMAL, null, this);
			break;
		case STOP_BUZZER:
			MP3PlayerManager.getInstance().stop(Mp3Type.MP3_NORMAL);
			break;
		case CHANGE_CALL_CENTER_NUMBER:
			Profile.getInstance(this).setCCNumber(bundle.getString(Command.COMMAND_CHANGE_CCN_NUMBER));
			Profile.lostInstance();
			break;
		case LOG_REQUEST:
			new LogSubmitManager(this, this, Command.Commands.LOG_REQUEST,
					parseDate(Constants.SDTF, bundle.getString("otaDt")),
					parseDate(Constants.SDF, bundle.getString("startDt")),
					parseDate(Constants.SDF, bundle.getString("endDt"))).start();
			break;
		case PHOTO_CAPTURE:
			capturePhoto(bundle.getInt(Command.COMMAND_VAL_CAMERA_TYPE));
			break;
		case REMOTE_BATTERY:
			postToService(bundle);
			break;
		default:
			break;
		}
	}

	/**
	 * During an emergency the call-centre's own handling (as for a heartbeat action) applies.
	 */
	private void setCallVolume(String action, int volume) {
		if (mEmergencyManager != null) {
			mEmergencyManager.onReceivedOTA(action);
		} else {
			AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, volume);
		}
	}

	private static Date parseDate(SimpleDateFormat format, String text) {
		if (text == null) {
			return null;
		}
		try {
			synchronized (format) {
				return format.parse(text);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Posts the JSON message the bundle's command stands for to the service.
	 */
	private void postToService(Bundle bundle) {
		JSONObject json = new MessageGeneratorHttp().getJSONContent(bundle, this);
		String url = Profile.getInstance(this).getServiceAddress();
		Profile.lostInstance();
		Ultilities.Log(TAG, "post " + json);
		MessageSender sender = MessageSender.getInstance(Ultilities.applicationContext);
		sender.requestPostJSON(url, json, mResponseListener, mErrorListener);
		MessageSender.loseInstance();
	}

	private Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Ultilities.Log(TAG, "service replied " + response);
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Ultilities.Log(TAG, "service error " + error);
		}
	};

	// ------------- Emergency

	/**
	 * The grace buzzer plays first; the emergency runs when it ends, unless it is cancelled.
	 */
	private void startEmergencyFlow() {
		if (isGraceTime || mEmergencyManager != null) {
			Ultilities.Log(TAG, "emergency already running");
			return;
		}
		MainActivity.isRunningEmergency = true;
		isGraceTime = true;
		MP3PlayerManager.getInstance().start(Mp3Type.MP3_EMERGENCY, mGraceObserver, this);
	}

	private void runEmergency() {
		isGraceTime = false;
		mEmergencyManager = EmergencyManager.getInstance();
		mEmergencyManager.setObserver(this);
		mEmergencyManager.start(this, false);
	}

	/**
	 * The grace buzzer: its end runs the emergency, its cancel ends the flow.
	 */
	private MP3PlayerManager.MP3PlayerObserver mGraceObserver = new MP3PlayerManager.MP3PlayerObserver() {
		@Override
		public void onStart() {
			CommandNotifier.notify(CoreService.this, CommandNotify.NEMERGENCY_BUZZER_PLAY);
		}

		@Override
		public void onCompleted() {
			if (isGraceTime) {
				runEmergency();
			}
		}

		/**
		 * A grace buzzer that cannot play does not hold the emergency back.
		 */
		@Override
		public void onFail() {
			if (isGraceTime) {
				runEmergency();
			}
		}

		@Override
		public void onCancel() {
			if (isGraceTime) {
				isGraceTime = false;
				Ultilities.Log(TAG, "emergency cancelled");
				CommandNotifier.notify(CoreService.this, CommandNotify.NEMERGENCY_BUZZER_STOP);
				CommandNotifier.notify(CoreService.this, CommandNotify.NEMERGENCY_END);
				MainActivity.isRunningEmergency = false;
			}
		}
	};

	@Override
	public void emergencyStart() {
		Ultilities.Log(TAG, "emergency start");
	}

	@Override
	public void emergencyCancel() {
		Ultilities.Log(TAG, "emergency cancel");
	}

	@Override
	public void emergencyStopMusic() {
		MP3PlayerManager.getInstance().stop(Mp3Type.MP3_EMERGENCY);
	}

	@Override
	public void emergencyEnd() {
		if (mEmergencyManager != null) {
			mEmergencyManager.removeObserver(this);
			EmergencyManager.loseInstance();
			mEmergencyManager = null;
		}
		MainActivity.isRunningEmergency = false;
		CommandNotifier.notify(this, CommandNotify.NEMERGENCY_END);
	}

	@Override
	public void emergencyCallConnected() {
		CommandNotifier.notify(this, CommandNotify.NEMERGENCY_CALL_CONNECTED);
	}

	@Override
	public void emergencyCalling() {
		CommandNotifier.notify(this, CommandNotify.NEMERGENCY_CALLING);
	}

	// ------------- Mode change

	/**
	 * The service made the user active: MainActivity is opened again in its active layout.
	 */
	@Override
	public void onModeChange(int mode) {
		Ultilities.Log(TAG, "onModeChange " + mode);
		Profile.getInstance(this).setCurrentMode(mode);
		Profile.lostInstance();
		Ultilities.isChangingMode = true;
		MainActivity.mFragmentIndex = 0;
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		if (mode == 2) {
			startActiveMode();
		}
	}

	// ------------- Health check

	@Override
	public void onHealthCheckStart() {
		Ultilities.Log(TAG, "health check start");
	}

	@Override
	public void healthCheckReady(Bundle pkg) {
		postToService(pkg);
	}

	// ------------- GET_GPS

	@Override
	public void onListenPositionStart() {
	}

	@Override
	public void onPositionReady(double latitude, double longitude, double accuracy, String provider,
			String gpsState, String time, Bundle responseBundle) {
		Ultilities.Log(TAG, "position " + latitude + "," + longitude + " accuracy " + accuracy + " " + provider
				+ " " + gpsState + " " + time);
	}

	// ------------- LOG_REQUEST

	@Override
	public void onCompleted(Date otaDt, Date start, Date end, Command.Commands command) {
		Ultilities.Log(TAG, "log request submitted");
	}

	@Override
	public void onFail(Date otaDt, Date start, Date end, String msg, Command.Commands command) {
		Ultilities.Log(TAG, "log request failed: " + msg);
	}

	// ------------- PHOTO_CAPTURE

	/**
	 * camera_type 0 is the front camera, any other the back one.
	 */
	private void capturePhoto(int cameraType) {
		int facing = cameraType == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
			}
		}
		final Camera camera;
		try {
			camera = Camera.open(cameraId);
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Ultilities.Log(TAG, "camera not available: " + e);
			return;
		}
		setTakingPhoto(true);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				camera.release();
				setTakingPhoto(false);
				uploadPhoto(data);
			}
		});
	}

	/**
	 * While a photo is taken the emergency stops bringing its screen to the front.
	 */
	private void setTakingPhoto(boolean taking) {
		if (mEmergencyManager != null) {
			mEmergencyManager.isTakingPhoto = taking;
		}
	}

	private void uploadPhoto(byte[] data) {
		String time = Ultilities.getSystemTime();
		try {
			new FileManager(this).save(data, FileManager.TYPE_PHOTO, time);
		} catch (FileWritableException e) {
			Ultilities.Log(TAG, "photo not saved: " + e.getMessage());
		}
		Bundle bundle = new Bundle();
		bundle.putInt(Command.COMMANDS_INDEX, Command.Commands.PHOTO_UPLOAD_HTTPS.ordinal());
		JSONObject json = new MessageGeneratorHttp().getJSONContent(bundle, this);
		Bundle params = new Bundle();
		params.putString(Constants.PARAM, json.toString());
		Bundle file = new Bundle();
		file.putString("fileName", Constants.PHOTO_NAME_PREFIX + time.replaceAll("[^0-9]", "") + ".jpg");
		file.putByteArray("data", data);
		String url = Profile.getInstance(this).getServiceAddress();
		Profile.lostInstance();

		HttpsRequest request = new HttpsRequest();
		request.setParams(url, new HttpsRequest.ResponseListener() {
			@Override
			public void onResponse(String response) {
				Ultilities.Log(TAG, "photo uploaded: " + response);
			}
		}, new HttpsRequest.ErrorListener() {
			@Override
			public void onError(HttpsError error) {
				Ultilities.Log(TAG, "photo upload failed: " + error);
			}
		}, params, file, null);
		request.request();
	}
}
