package com.lorrofen.ecarelink.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;

import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.AudioUtils.AudioType;
import com.lorrofen.ecarelink.volume.KeepRunningManager;
import com.lorrofen.ecarelink.volume.MaxMusicKeepRunning;

/**
 * Singleton that plays one raw clip at a time and reports to a single observer. Every terminal
 * state passes through STATE_END, which resets back to STATE_IDLE.
 */
public class MP3PlayerManager {
    public static final int MAX_VOLUME = 100;

    private KeepRunningManager mKeepRunningManager;
    
    private MediaPlayer mMediaPlayer;
    
    private MP3PlayerObserver mObserver;

    private static final String TAG = "MP3PlayerManager";
    
    public int mState = STATE_IDLE;

    public final static int STATE_IDLE = 0;

    public final static int STATE_NORMAL = 1;

    public final static int STATE_EMERGENCY = 2;

    public final static int STATE_FAIL = 3;
    
    public final static int STATE_CANCEL = 4;
    
    public final static int STATE_COMPLETED = 5;
    
    public final static int STATE_END = 6;    
    
    private static MP3PlayerManager mInstance;
    
    /**
     * Music volume saved before a clip, as a percentage of the stream maximum; -1 while none is
     * saved. An emergency clip that preempts a normal one keeps the level the normal clip saved.
     */
    private int mCurrentVolume = -1;
    
    public enum Mp3Type {
        MP3_NORMAL, MP3_EMERGENCY
    };
    
    
    /**
     * Lazily creates the shared instance. The check and the creation are not synchronized.
     */
    public static MP3PlayerManager getInstance() {
        if (null == mInstance) {
            mInstance = new MP3PlayerManager();
        }
        return mInstance;
    }


    /**
     * Releases the player and clears the shared instance, so the next getInstance() builds a fresh
     * one.
     */
    public static void loseInstance() {
        if (null != mInstance) {
            mInstance.release();
        }
    }
    
    
    /**
     * An emergency clip preempts a normal one, but nothing preempts an emergency clip. A normal
     * clip is accepted only from STATE_IDLE. Returns true only when playback was started.
     */
    public boolean start(Mp3Type type, MP3PlayerObserver observer, Context context) {
        int resId = -1;
        boolean isCareProcess = false;
        
        if (mState == STATE_EMERGENCY) {
            Log.i(TAG, "media play mp3 rejected, becasue state emergency started");
            return false;
        }

        switch (type) {
        case MP3_NORMAL:
            if (mState != STATE_IDLE) {
                Log.i(TAG, "media play mp3 rejected, becasue state not idle");
                return false;
            }

            Log.i(TAG, "media play mp3 success");

            // This already sets STATE_NORMAL before the new observer is stored, so the
            // updateStatus below repeats it to give the new observer its onStart.
            isCareProcess = handleNormalBuzzerRequest();
            mObserver = observer;
            resId = R.raw.mobilelkhp;
            updateStatus(STATE_NORMAL);
            break;

        case MP3_EMERGENCY:
            // Cancels any running clip and notifies the old observer before the new one takes
            // over and gets its onStart.
            handleEmergencyBuzzerRequest(observer);
            resId = R.raw.mobilelink_7sec;
            isCareProcess = true;
            break;
        }

        // The manager is kept in a field so stop() can end it.
        if (isCareProcess) {            
            // To keep running the same volume music; a preempted clip's helper ends first
            if (mKeepRunningManager != null) {
                mKeepRunningManager.stop();
            }
            mKeepRunningManager = new KeepRunningManager();
            mKeepRunningManager.addKeepRunning(new MaxMusicKeepRunning());
            mKeepRunningManager.start();
            
            // To start media player
            play(resId, context);
            return true;
        }
        return false;
    }
    
    /**
     * Volume is forced to MAX_VOLUME for both clip types, and the previous level is saved unless a
     * preempted clip saved it already. Completion and IllegalStateException both restore
     * mCurrentVolume and end in STATE_END, whose reset() restores it for a cancel too.
     */
    private void play(int id, Context context) {
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }

        try {
            // Set music volume to maximum, remembering the current level unless one is saved
            if(mCurrentVolume >= 0){
               AudioUtils.setVolume(AudioType.MUSIC, ((double) MAX_VOLUME));
            }else{
               int maxVolume = AudioUtils.getMaxVolume(AudioManager.STREAM_MUSIC);
               // Integer percentage rounded up, so that setVolume's truncation gives the level
               // back, e.g. level 7 of a maximum of 15 gives (700 + 14) / 15 = 47.
               mCurrentVolume = (AudioUtils.getCurrentVolume(AudioManager.STREAM_MUSIC) * 100 + maxVolume - 1) / maxVolume;
               AudioUtils.setVolume(AudioType.MUSIC, ((double) MAX_VOLUME));
            } 
            
            mMediaPlayer = MediaPlayer.create(context, id);

            mMediaPlayer.start();
            mMediaPlayer.setLooping(false);

            // Looping is off, so this fires once. It restores the saved volume and drives
            // COMPLETED, then END, then reset.
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "=====> playMP3 - mediaPlayer completed!!!");
                    // Set volume back to previous settings
                    AudioUtils.setVolume(AudioType.MUSIC, mCurrentVolume);
                    updateStatus(STATE_COMPLETED);

                }
            });
        } catch (IllegalStateException e) {
            Log.d(TAG, "=====> playMP3" + e.toString());
            // Set volume back to previous settings
            AudioUtils.setVolume(AudioType.MUSIC, mCurrentVolume);
            updateStatus(STATE_FAIL);
        }
    }
    
    private boolean handleNormalBuzzerRequest() {
        boolean isCareProcess = false;
        if (mState == STATE_IDLE) {
            updateStatus((STATE_NORMAL));
            isCareProcess = true;
        }
        return isCareProcess;
    }
    
    private void handleEmergencyBuzzerRequest(MP3PlayerObserver observer) {
        cancelNormalBuzzerByEmergency();
        mObserver = observer;
        updateStatus(STATE_EMERGENCY);
    }

    /**
     * Notifies the current observer of cancellation and stops the player. State and observer are
     * left for the caller to replace.
     */
    private void cancelNormalBuzzerByEmergency() {
        if (mObserver != null) {
            mObserver.onCancel();
        }
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.i(TAG, "cancelNormalBuzzerByEmergency() -- exception: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The keep-running helper is always stopped. A normal stop is ignored while an emergency clip
     * plays, so only an emergency stop ends it. Both paths finish through STATE_CANCEL, which
     * calls onCancel and resets.
     */
    public void stop(Mp3Type type) {
        Log.i(TAG, "Media Stop by type :" + type);
        
        if(mKeepRunningManager != null){
            mKeepRunningManager.stop();  
        }
        
        if (type == Mp3Type.MP3_NORMAL && mState != STATE_EMERGENCY) {
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.i(TAG, "stop() -- exception: " + e);
                e.printStackTrace();
            }
            updateStatus((STATE_CANCEL));
        }

        if (type == Mp3Type.MP3_EMERGENCY) {
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.i(TAG, "stop -- exception: " + e);
                e.printStackTrace();
            }
            updateStatus(STATE_CANCEL);
        }
    }
    
    /**
     * mState is set first, so observers see the new state inside their callbacks. FAIL, CANCEL and
     * COMPLETED recurse into STATE_END, whose reset() drops the observer.
     */
    private void updateStatus(int status) {
        mState = status;
        switch (status) {
        case STATE_NORMAL:
        case STATE_EMERGENCY:
            if (mObserver != null) {
                mObserver.onStart();
            }
            break;

        case STATE_FAIL:
            if (mObserver != null) {
                mObserver.onFail();
            }
            updateStatus(STATE_END);
            break;

        case STATE_CANCEL:
            if (mObserver != null) {
                mObserver.onCancel();
            }
            updateStatus(STATE_END);
            break;

        case STATE_COMPLETED:
            if (mObserver != null) {
                mObserver.onCompleted();
            }
            updateStatus(STATE_END);
            break;

        case STATE_END:
            reset();
            break;
        }
    }
    
    /**
     * Clears the observer only if it is the one registered, so an older caller cannot detach a
     * newer observer.
     */
    public void removeObserver(MP3PlayerObserver observer){
    	if(mObserver != null && mObserver.equals(observer)){
    		mObserver = null;
    	}
    }
    
    /**
     * Returns to STATE_IDLE, ends the keep-running helper, puts the saved volume back and drops the
     * observer without notifying it.
     */
    private void reset() {
        Log.i(TAG, "media reset");
        
        mState = STATE_IDLE;
        
        if (mKeepRunningManager != null) {
            mKeepRunningManager.stop();
        }
        if (mCurrentVolume >= 0) {
            AudioUtils.setVolume(AudioType.MUSIC, mCurrentVolume);
            mCurrentVolume = -1;
        }
        
        if(null != mMediaPlayer){
           try{
              if(mMediaPlayer.isPlaying()) {
                 mMediaPlayer.stop();
              }
           }catch(IllegalStateException e){
              Log.i(TAG, "reset() -- exception: " + e);
              e.printStackTrace();
           }
           mMediaPlayer.release();
        }
        mObserver = null;
    }

    public void release() {
        reset();
        mInstance = null;
    }
    
    public interface MP3PlayerObserver {
        /**
         * Called when mp3 started.
         */
        public void onStart();

        /**
         * Called when mp3 failed.
         */
        public void onFail();

        /**
         * Called when mp3 cancelled.
         */
        public void onCancel();

        /**
         * Called when mp3 completed.
         */
        public void onCompleted();
    }

}
