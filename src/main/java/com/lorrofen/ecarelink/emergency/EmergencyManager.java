/*
 * Runs one emergency flow: it hangs up any ongoing call, blocks the UI, sends a panic report, then
 * dials the call-center number repeatedly and falls back to a second emergency number. start()
 * reads both numbers from Profile and saves the current volumes. The panic callbacks then start
 * the heartbeat, store the number as a temporary contact and call makeEmergencyCall(). Call-state
 * updates from CallMakerManager decide whether to redial or finish, and heartbeat OTA commands can
 * hang up or change volume and speaker. finish() tears everything down and restores the audio
 * settings.
 */
package com.lorrofen.ecarelink.emergency;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.signal.SignalStrengthManager;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.ecarelink.volume.DisableMuteKeepRunning;
import com.lorrofen.ecarelink.volume.KeepRunningManager;
import com.lorrofen.ecarelink.volume.VoiceKeepRunning;

import java.util.ArrayList;

/**
 * Observes four sources: call-state changes, heartbeat OTA commands, signal-strength readings and
 * the result of the panic report.
 */
public class EmergencyManager implements CallMakerManager.CallMakerManagerObserver,
		EmergencyHeartBeatHandler.EmergencyHeartBeatCommandObserver, SignalStrengthManager.SignalStrengthObserver,
		EmergencyPanicHandler.EmergencyPanicObserver {

	private static final String TAG = "EmergencyManager";  

	public interface EmergencyManagerObserver {
		public void emergencyStart();
		public void emergencyCancel();
		public void emergencyStopMusic();
		public void emergencyEnd();
		public void emergencyCallConnected();
		public void emergencyCalling();
	}

	public static final int STATE_IDLE = 0;
	public static final int STATE_CANCELABLE = 1;
	public static final int STATE_EMERGENCY = 2;
	public static final int STATE_END = 3;

	public static int emergency_state = 0;
	private EmergencyManagerObserver mObserver;
	private static EmergencyManager mInstance = null;
	/**
	 * Number of getInstance() calls not yet matched by loseInstance(); the singleton is dropped
	 * only when it falls to zero or below.
	 */
	private static int count = 0;

	private static final int CANCELABLE_TIMEOUT = 5000;
	private static final int dialing_success_flag = CANCELABLE_TIMEOUT;
	/**
	 * Length of the window in which repeated dial attempts count as one; call_count advances only
	 * when an attempt starts more than 30 s after the first dial of the current window.
	 */
	private static final int redial_interval = 30000;
	/**
	 * Fallback delay after placing a call: if no DIALING state arrives within 6 s, redial() is
	 * scheduled.
	 */
	private static final int redial_fail_interval = 6000;
	private Runnable cancelable_runnable;
	private Runnable blockUI_runnable;
	private Runnable redial_runnable;
	private UIBlocker mBlocker;
	private Runnable delay_runnable;
	/**
	 * With call_count 0 to 2 the call center is dialed, at 3 the emergency number is dialed and
	 * the flow finishes, and at 4 or more the flow finishes without dialing.
	 */
	private static final int MAX_CALL_COUNT = 4;
	private static final int EME_CALL_COUNT = 3;
	private static boolean dial_flag = false;
	/**
	 * dial_time_check and first_dial_timestamp are static and start() does not reset them, so the
	 * redial window carries over between flows in the same process.
	 */
	private static boolean dial_time_check = false;
	private static long first_dial_timestamp = 0;
	/**
	 * Set when the call reaches DIALING and compared at END to tell a short failed call from one
	 * that lasted over 5 s.
	 */
	private long callMakeTime;


	private static SignalStrengthManager mSSManager;

	private static int currentSignal; 

	public int mState = STATE_IDLE;
	private String mCallNumber;
	private String mEMENumber;
	private Context mContext;
	private CallMakerManager mCallMaker;
	private int call_count;
	private EmergencyHeartBeatHandler mHeartBeatHandler;
	private EmergencyPanicHandler mPanicHandler;
	private int currentMediaVolume;
	private int currentCallVolume;
	public boolean isTakingPhoto = false;
	private Handler cancelable_handler = new Handler();
	private Handler blockUI_handler = new Handler();
	private KeepRunningManager mKeepRunningManager;
	private VoiceKeepRunning mVoiceKeepRunning;

	private boolean isAnsweringCall = false;
	private boolean hasBeenAnswered = false;
	private boolean stopRedial = false;

	private EmergencyManager(){}

	/**
	 * Lazily creates the shared instance and counts the caller, so each call must be paired with a
	 * loseInstance().
	 */
	public static EmergencyManager getInstance(){
		if(mInstance == null){
			mInstance = new EmergencyManager();
		}
		count++;
		return mInstance;
	}

	/**
	 * Drops the shared instance only after the last holder lets go; the next getInstance() then
	 * builds a fresh one.
	 */
	public static void loseInstance(){
		count--;
		if(mInstance != null && count<=0){
			mInstance = null;
		}
	}

	public void setObserver(EmergencyManagerObserver observer){
		this.mObserver = observer;
	}

	public void removeObserver(EmergencyManagerObserver observer){
		if(this.mObserver == observer){
			this.mObserver = null;
		}
	}

	/**
	 * 
	 * @param status true => start in the cancelable state
	 * 										false => emergency immediately
	 */
	public void start(Context context, boolean status){
		Ultilities.Log("Log", "Emergency start");
		mContext = context;
		mSSManager = SignalStrengthManager.getInstance();
		mSSManager.start(this, mContext);
		Profile profile = Profile.getInstance(Ultilities.serviceContext);
		mCallNumber = profile.getCCNumber();
		mEMENumber = profile.getEmcNumber();
		Profile.lostInstance();
		// Volumes are captured before anything changes them, so finish() can put them back.
		storeCurrentVolumeSetting();
		mBlocker = new UIBlocker();

		mCallMaker = new CallMakerManager(mContext);
		mCallMaker.setObserver(this);
		mCallMaker.startListenCallState();
		// Hangs up whatever call is active before the emergency flow begins.
		mCallMaker.handUp();

		call_count = 0;
		stopRedial = false;
		hasBeenAnswered = false;
		// startTimer() sets STATE_EMERGENCY right away in both cases; status only decides whether
		// startTimer() or runEmergency() makes the blockUI() call.
		mState = status ? STATE_CANCELABLE : STATE_EMERGENCY;
		// mObserver is used without a null check here and in runEmergency(), so setObserver() must
		// come before start().
		mObserver.emergencyStart();
		startTimer();

		mKeepRunningManager = new KeepRunningManager();
		mVoiceKeepRunning = new VoiceKeepRunning();
		mKeepRunningManager.addKeepRunning(new DisableMuteKeepRunning());
		mKeepRunningManager.addKeepRunning(mVoiceKeepRunning);
	}

	/**
	 * Ends the flow: marks STATE_END, removes the temporary contact, releases the signal and call
	 * managers, cancels every pending runnable, lifts the UI block, stops keep-running, then
	 * resets speaker and volumes before notifying the observer. The handlers stay usable, unlike
	 * after release().
	 */
	public void finish(){
		Log.i(TAG, "finish().");
		stopRedial = true;
		mState = STATE_END;
		deleteContact();

		if(mSSManager != null){
			SignalStrengthManager.loseInstance();
			mSSManager = null;
		}

		if(mCallMaker != null){
			mCallMaker.removeObserver();
			mCallMaker.release();
			mCallMaker = null;
		}

		if(cancelable_runnable != null){
			cancelable_handler.removeCallbacks(cancelable_runnable);
			cancelable_runnable = null;
		}

		if(blockUI_runnable != null){
			blockUI_handler.removeCallbacks(blockUI_runnable);
			blockUI_runnable = null;
		}

		if(redial_runnable != null){
			redial_handler.removeCallbacks(redial_runnable);
			redial_runnable = null;
		}

		if(delay_runnable != null){
			delay_handler.removeCallbacks(delay_runnable);
			delay_runnable = null;
		}

		if(mHeartBeatHandler != null){
			mHeartBeatHandler.stop();
			mHeartBeatHandler = null;
		}

		if(mPanicHandler != null){
			mPanicHandler = null;
		}

		call_count = 0;

		if(mBlocker != null){
			if(mBlocker.isUIBlocking()){
				mBlocker.releaseBlockedUI();
			}
			mBlocker = null;
		}

		if(mKeepRunningManager != null){
			mKeepRunningManager.stop();
		}
		turnOffSpeakerphone();
		restoreVolumeSetting();

		// Removes the call-center number from the call log after the flow.
		Ultilities.deleteNumFromCallLog(Ultilities.applicationContext.getContentResolver(), mCallNumber);
		Ultilities.Log("Log", "Emergency flow END.");
		if(mObserver != null){
			mObserver.emergencyEnd();
		}
	}

	/**
	 * Cancels pending runnables and nulls the handlers, which the dial, redial and UI paths post
	 * to, so it belongs after the flow is over and not before another start().
	 */
	public void release(){
		Ultilities.Log(TAG, "Emergency release");
		if(cancelable_handler != null){
			cancelable_handler.removeCallbacks(cancelable_runnable);
			cancelable_handler = null;
		}

		if(blockUI_handler != null){
			blockUI_handler.removeCallbacks(blockUI_runnable);
			blockUI_handler = null;
		}

		if(redial_handler != null){
			redial_handler.removeCallbacks(redial_runnable);
			redial_handler = null;
		}
		if(delay_handler != null){
			delay_handler.removeCallbacks(delay_runnable);
			delay_handler = null;
		}

		if(mHeartBeatHandler != null){
			mHeartBeatHandler.stop();
			mHeartBeatHandler = null;
		}

		if(mPanicHandler != null){
			mPanicHandler = null;
		}
	}
	/**
	 * With STATE_EMERGENCY already set (start with status false), the UI is blocked here;
	 * otherwise runEmergency() blocks it when the blocker reports no block.
	 */
	private void startTimer(){
		if(mState == STATE_EMERGENCY){
			blockUI();
		}
		mState = STATE_EMERGENCY;
		runEmergency();
	}

	/**
	 * Heartbeat starts before dialing so OTA commands can arrive during the call; the number is
	 * stored as a contact named "eCareLink Call Center" before the first dial.
	 */
	private void sendPanicCompleted(){
		mHeartBeatHandler = new EmergencyHeartBeatHandler(mContext, this);
		mHeartBeatHandler.start();
		writeContact();
		makeEmergencyCall();

	}

	/**
	 * Sends the panic report; its success or failure callback continues to sendPanicCompleted().
	 */
	private void runEmergency(){
		mObserver.emergencyCalling();
		if(!mBlocker.isUIBlocking()){
			blockUI();
		}
		mPanicHandler = new EmergencyPanicHandler(mContext, this);
		mPanicHandler.start();
	}

	/**
	 * The front-pulling runnable is built once and not posted here; makeEmergencyCall() posts it 3
	 * s after each call-center dial.
	 */
	private void blockUI(){
		mBlocker.blockUI(Ultilities.applicationContext);
		if(blockUI_runnable == null){
			// keeps pulling the activity back to the front while the emergency is running
			blockUI_runnable = new Runnable() {
				@Override
				public void run() {
					if(mState == STATE_EMERGENCY && !isTakingPhoto){
						bringActivityToFront();
					}
					// Reposts itself every 99 ms, so it runs until finish(), release() or the next
					// makeEmergencyCall() removes it.
					blockUI_handler.postDelayed(this, 99);
				}
			};
		}
	}

	/**
	 * Places the next attempt: it advances call_count once per 30 s window, then dials the call
	 * center (counts 0 to 2) with fallback timers, dials the emergency number (count 3) and
	 * finishes, or finishes at 4.
	 */
	private void makeEmergencyCall(){
		Log.i(TAG, "makeEmergencyCall call_count: " + call_count);
		Ultilities.Log(TAG, "makeEmergencyCall call_count: " + call_count);
		mKeepRunningManager.start();

		// Example: with the first dial at t=0, retries at 9 s, 18 s and 27 s keep call_count; a
		// retry at 36 s raises it to 1 and clears the flag, so that attempt opens a new window at
		// 36 s.
		if(first_dial_timestamp>0 && dial_time_check && System.currentTimeMillis() > (first_dial_timestamp+redial_interval)){
			call_count++;
			dial_time_check = false;
		}

		// Only before the first counted attempt is a ringing or pre-existing off-hook call hung
		// up.
		if(call_count==0 && (mCallMaker.mState==CallMakerManager.CALL_STATE_INCOMING ||
				mCallMaker.mState==CallMakerManager.OFF_HOOK_BEFORE_EMERGENCY)){
			mCallMaker.handUp();
		}

		if(call_count>=MAX_CALL_COUNT){
			finish();
		}else{
			// Pending front-pulling and redial runnables are removed first so each stays posted at
			// most once.
			if(blockUI_runnable != null){
				blockUI_handler.removeCallbacks(blockUI_runnable);
			}
			if(redial_runnable != null){
				redial_handler.removeCallbacks(redial_runnable);
			}
			if(redial_runnable == null){
				redial_runnable = new Runnable() {

					@Override
					public void run() {
						Log.i(TAG, "redial_runnable");
						redial();
					}
				};
			}
			Log.i(TAG, "makeEmergencyCall before make call");
			// Starts a new 30 s window when none is open.
			if(!dial_time_check){
				first_dial_timestamp = System.currentTimeMillis();
				dial_time_check = true;
			}

			StringBuffer callData = new StringBuffer();
			dial_flag = false;
			// The emergency-number attempt is counted and followed at once by finish(), which
			// cancels all redial timers, so no further dial follows it.
			if(call_count>=EME_CALL_COUNT){
				callData.append("tel:" + mEMENumber);
				mCallMaker.makeCall(callData.toString());
				call_count++;
				finish();
			}else{
				callData.append("tel:" + mCallNumber);
				mCallMaker.makeCall(callData.toString());
				Log.i(TAG, "mCallMaker.makeCall(callData.toString());tel:" + mCallNumber);
				Ultilities.Log(TAG, "mCallMaker.makeCall(callData.toString());tel:" + mCallNumber);
				blockUI_handler.postDelayed(blockUI_runnable, 3000);
				// Fallback if DIALING never arrives; the DIALING branch of updateCallState()
				// removes it.
				redial_handler.postDelayed(redial_runnable, redial_fail_interval);
			}
		}
	}

	private Handler redial_handler = new Handler();
	private Handler delay_handler = new Handler();

	/**
	 * Schedules makeEmergencyCall() after 3 s; each call replaces delay_runnable, so finish() and
	 * release() can cancel only the latest one.
	 */
	private void redial(){
			delay_runnable = new Runnable() {
				
				@Override
				public void run() {
					makeEmergencyCall();
					delay_handler.removeCallbacks(this);
				}
			};
			delay_handler.postDelayed(delay_runnable, 3000);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context, and
	 * FLAG_ACTIVITY_SINGLE_TOP reuses the instance already on top instead of stacking copies.
	 */
	private void bringActivityToFront(){
		Intent intent = new Intent(Ultilities.serviceContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Ultilities.serviceContext.startActivity(intent);
	}

	/**
	 * Actions are matched case-insensitively by independent checks; "none" and unknown strings
	 * change nothing.
	 */
	private void handleAction(String action){
		if(action.equalsIgnoreCase("none")){

		}
		if(action.equalsIgnoreCase("hangup")){
			// Setting call_count to the maximum makes any pending delayed makeEmergencyCall()
			// finish instead of dialing.
			call_count = MAX_CALL_COUNT;
			stopRedial = true;
			if(mCallMaker!= null){
				mCallMaker.handUp();
			}
			Ultilities.Log("Log", "Emergency call is hung up");
			finish();
		}
		if(action.equalsIgnoreCase("volume_high")){
			// Levels 100, 70 and 50 use the same 0–100 scale that storeCurrentVolumeSetting()
			// saves, and the keep-running voice watcher gets the resulting stream index so it
			// holds that level.
			AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, 100);
			if(mVoiceKeepRunning != null){
				mVoiceKeepRunning.setVolume(AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL));
			}
			Ultilities.Log("Log", "Emergency change volume high");
		}
		if(action.equalsIgnoreCase("volume_mid")){
			AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, 70);
			if(mVoiceKeepRunning != null){
				mVoiceKeepRunning.setVolume(AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL));
			}
			Ultilities.Log("Log", "Emergency change volume mid");
		}
		if(action.equalsIgnoreCase("volume_low")){
			AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, 50);
			if(mVoiceKeepRunning != null){
				mVoiceKeepRunning.setVolume(AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL));
			}
			Ultilities.Log("Log", "Emergency change volume low");
		}
		if(action.equalsIgnoreCase("speaker_on")){
			AudioUtils.turnSpeakerOn(mContext);
			Ultilities.Log("Log", "Emergency turn speaker on");
		}
		if(action.equalsIgnoreCase("speaker_off")){
			AudioUtils.turnSpeakerOff(mContext);
			Ultilities.Log("Log", "Emergency turn speak off");
		}
	}

	/**
	 * Saves each volume as a percentage of its stream maximum with integer division; for example a
	 * call volume of 5 out of 7 is stored as 500/7 = 71.
	 */
	private void storeCurrentVolumeSetting(){
		int maxMusic = AudioUtils.getMaxVolume(AudioManager.STREAM_MUSIC);
		int maxCall = AudioUtils.getMaxVolume(AudioManager.STREAM_VOICE_CALL);
		currentMediaVolume = (AudioUtils.getCurrentVolume(AudioManager.STREAM_MUSIC)*100)/maxMusic;
		currentCallVolume = (AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL)*100)/maxCall;
		Log.i(TAG, "currentMediaVolume:"+currentMediaVolume+" - "+AudioUtils.getCurrentVolume(AudioManager.STREAM_MUSIC));
		Log.i(TAG, "currentCallVolume:"+currentCallVolume+" - "+AudioUtils.getCurrentVolume(AudioManager.STREAM_VOICE_CALL));
	}

	private void restoreVolumeSetting(){
		Log.i(TAG, "currentMediaVolume:"+currentMediaVolume);
		Log.i(TAG, "currentCallVolume:"+currentCallVolume);
		AudioUtils.setVolume(AudioUtils.AudioType.MUSIC, currentMediaVolume);
		AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, currentCallVolume);
	}

	private void upMuzicVolume(){
		AudioUtils.setVolume(AudioUtils.AudioType.MUSIC, 100);
	}

	private void upCallVolume(){
		Handler handler = new Handler();
		Runnable runnabler = new Runnable() {      

			@Override
			public void run(){
				AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, 100); 
			}
		};
		handler.postDelayed(runnabler, 1000);
	}

	private void restoreCallVolume(){
		AudioUtils.setVolume(AudioUtils.AudioType.VOICE_CALL, currentCallVolume);  
	}

	/**
	 * Inserts one raw contact in a single batch: the account row, a display name and the
	 * call-center number as a mobile phone. Null account type and name make it a local contact.
	 */
	private void writeContact(){
		ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		int rawContactInsertIndex = ops.size();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "eCareLink Call Center")
				.build());

		ops.add(ContentProviderOperation.
				newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
						rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, 
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mCallNumber)
								.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
										ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
										.build());
		// A failed batch is only logged, and sendPanicCompleted() still goes on to dial.
		try {
			Ultilities.baseContext.getContentResolver()
			.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.i(TAG, "writeContact fail");
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Log.i(TAG, "writeContact fail");
			e.printStackTrace();
		}
	}

	/**
	 * Finds raw contacts by the fixed display name, deletes all of them, and deletes the data rows
	 * of the first match's id only; if nothing matches, nothing is deleted.
	 */
	private void deleteContact(){
		String name = "eCareLink Call Center";
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver =  Ultilities.baseContext.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[]{BaseColumns._ID}, "display_name=?", new String[]{name}, null);
		if(cursor != null && cursor.moveToFirst()){
			int id = cursor.getInt(0);
			resolver.delete(uri, "display_name=?", new String[]{name});
			uri = Uri.parse("content://com.android.contacts/data");
			resolver.delete(uri, "raw_contact_id=?", new String[]{id + ""});
		}
		if(cursor != null){
			cursor.close();
		}
	}
	/**
	 * Switches to in-call mode with the speaker on 500 ms later on the current thread's handler,
	 * after DIALING is reported.
	 */
	private void turnOnSpeakerphone() {

		Handler handler = new Handler();
		Runnable runnabler = new Runnable() {      

			@Override
			public void run(){
				AudioManager audioManager = (AudioManager)(Ultilities.applicationContext.getSystemService(Context.AUDIO_SERVICE));
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(true);
			}
		};
		handler.postDelayed(runnabler, 500);

	}

	/**
	 * Reverses turnOnSpeakerphone() immediately and returns the audio mode to normal.
	 */
	private void turnOffSpeakerphone() {
		AudioManager audioManager = (AudioManager)(Ultilities.applicationContext.getSystemService(Context.AUDIO_SERVICE));
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void updateCallState() {
		switch (mCallMaker.mState) {
		case CallMakerManager.CALL_STATE_IDLE:
			Ultilities.Log("EmergencyManager", "Call State : IDLE");
			Log.i(TAG, "CallMakerManager.CALL_STATE_IDLE");
			break;
		case CallMakerManager.CALL_STATE_INCOMING:
			Ultilities.Log("EmergencyManager", "Call State : INCOMING");
			Log.i(TAG, "CallMakerManager.CALL_STATE_INCOMING");
			break;
		case CallMakerManager.CALL_STATE_DIALING:
			Ultilities.Log("EmergencyManager", "Call State : DIALING");
			Log.i(TAG, "CallMakerManager.CALL_STATE_DIALING");
			Log.i(TAG, "currentSignal: "+ currentSignal);
			callMakeTime = System.currentTimeMillis();
			if(call_count<=MAX_CALL_COUNT){
				hasDialingOut = true;
				redial_handler.removeCallbacks(redial_runnable);
				turnOnSpeakerphone();
				// Call volume goes to 100 one second after dialing starts.
				upCallVolume();
				// If the call is still dialing 5 s later, the observer is told to stop music.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable(){
					@Override
					public void run()
					{
						if(mCallMaker!=null){
							if( mCallMaker.mState==CallMakerManager.CALL_STATE_DIALING){
								mObserver.emergencyStopMusic();
							}
						}
					}
				}, CANCELABLE_TIMEOUT);
			}
			break;
		case CallMakerManager.CALL_STATE_END:
			Log.i(TAG, "CallMakerManager.CALL_STATE_END");
			Ultilities.Log("EmergencyManager", "Call State : END");
			if(hasDialingOut){
				int check_interval = CANCELABLE_TIMEOUT;
				hasDialingOut = false;
				// Example: dialing at t=0 and ending at t=2 s keeps call_count, so the call is
				// retried 3 s later; ending at t=8 s sets call_count to the maximum, so the
				// delayed makeEmergencyCall() finishes.
				if((callMakeTime+check_interval)<System.currentTimeMillis()){
					Ultilities.Log(TAG, "OFFHOOK over 5 second!");
					dial_time_check = false;
					call_count = MAX_CALL_COUNT;
				}
				// Runs in both cases; the next makeEmergencyCall() either dials again or finishes,
				// depending on call_count.
				redial();
			}
			break;
		case CallMakerManager.OFF_HOOK_BEFORE_EMERGENCY:
			Ultilities.Log("EmergencyManager", "Call State : OFF HOOK BEFORE EMERGENCY");
			Log.i(TAG, "CallMakerManager.OFF_HOOK_BEFORE_EMERGENCY");
			// Recorded when a call was already off-hook before the emergency.
			isAnsweringCall = true;
			break;
		}
	}

	/**
	 * Stops retries: the cancelled fallback no longer fires, and a makeEmergencyCall() still
	 * pending from redial() finishes instead of dialing.
	 */
	public void stopReDial(){
		call_count = MAX_CALL_COUNT; 
		redial_handler.removeCallbacks(redial_runnable);
	}
	
	@Override
	public void onReceivedOTA(String ota) {
		if(ota != null){
			Ultilities.Log(TAG, "received OTA command :" + ota);
		}
		if(!ota.equalsIgnoreCase("hangup") &&!ota.equalsIgnoreCase("none") && mContext!=null){
			AudioUtils.turnSpeakerOn(mContext);	
		}
		handleAction(ota);
	}

	@Override
	public void onCallCenterPickUpCall() {
		if(!hasBeenAnswered){
			mObserver.emergencyCallConnected();
			Ultilities.Log("Log", "Emergency Call Center pick up call.");
		}
	}

	/**
	 * Set on DIALING and cleared at END, so only an END that follows this flow's own dial triggers
	 * a redial.
	 */
	private boolean hasDialingOut = false;

	@Override
	public void onGetSignalStrengthStart() {
	}

	@Override
	public void signalStrengthReady(int value) {
		currentSignal = value;	
	}

	@Override
	public void onPanicFail() {
		Ultilities.Log(TAG, "on sent panic fail");
		sendPanicCompleted();
	}

	@Override
	public void onPanicSuccess() {
		Ultilities.Log(TAG, "on sent panic success");
		sendPanicCompleted();
	}

}
