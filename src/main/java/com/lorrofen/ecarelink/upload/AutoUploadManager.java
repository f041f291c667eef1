/*
 * Starts device log collection and log upload together, and tears both down again. start sets up
 * MLogService with the limits in Constants and the call-center number read from Profile. It then
 * gives an ECLogUploader the log buffer path and the Constants.LOG_PATH endpoint, and starts it
 * through UploaderRemote as UploadType.LOG. A non-null mUploaderRemote marks the started state:
 * repeat calls to start do nothing, and only stop clears it so that start can rebuild everything.
 */
package com.lorrofen.ecarelink.upload;

import android.content.Context;

import com.lorrofen.common.log.MLogService;
import com.lorrofen.common.uploader.Uploader.UploaderParams;
import com.lorrofen.common.uploader.UploaderRemote;
import com.lorrofen.common.uploader.UploaderRemote.UploadType;
import com.lorrofen.ecarelink.log.ECLogUploader;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;

import org.apache.http.message.BasicNameValuePair;

public class AutoUploadManager {

	private Context mContext = null;
	private MLogService mLogService = null;
	private UploaderRemote mUploaderRemote = null;


	/**
	 * The context kept here is replaced by whatever start receives.
	 */
	public AutoUploadManager(Context context){
		mContext = context;
	}
	
	public void start(Context appContext) {
		mContext = appContext;
		
		if (mUploaderRemote == null) {
			Profile profile = Profile.getInstance(mContext);
			String ccNumber = profile.getCCNumber();
			
			mLogService = MLogService.getInstance(mContext);
			mLogService.setLogParams(
					new MLogService.MLogParams(Constants.LOG_FILE_LIMIT, Constants.LOG_FILE_SIZE_LIMIT, Constants.LOG_SWITCH_TIMEOUT, Constants.LOG_FILE_SIZE_CHECK, ccNumber));
	    	 
			mUploaderRemote = new UploaderRemote();
			
			UploaderParams up = new UploaderParams(Constants.LOG_PATH, mLogService.getLogBufferPath());
			// Every log upload carries the attribute "#LOG" under the Constants.PARAM key.
			up.addAttr(new BasicNameValuePair(Constants.PARAM, "#LOG"));
			ECLogUploader logUpload = new ECLogUploader(up, mContext);
			mUploaderRemote.setUploader(UploadType.LOG, logUpload);
			mUploaderRemote.start(UploadType.LOG);
			
			Profile.lostInstance();
		}
	}

	public boolean isStarted() {
		return (mUploaderRemote != null);
	}

	
	public void stop() {
		release();
	}

	/**
	 * Call only between start and stop: before start and after stop mUploaderRemote is null, so
	 * pause and resume would throw NullPointerException.
	 */
	public void pause() {
		mUploaderRemote.pause(UploadType.LOG);
	}

	public void resume() {
		mUploaderRemote.resume(UploadType.LOG);
	}

	/**
	 * Each field is released only if present and then nulled, so calling stop twice, or before
	 * start, is harmless.
	 */
	private void release() {
		if (mUploaderRemote != null) {
			mUploaderRemote.release();
			mUploaderRemote = null;
		}

		if(mLogService != null){
			mLogService.stop();
			mLogService = null;
		}

		mContext = null;
	}

}
