/*
 * Links the Uploader lifecycle to a subclass's broadcast receiver and to HttpController requests,
 * with this object as each request's listener. The callbacks only log and ignore extra, so a
 * subclass that must act on a result overrides them.
 */
package com.lorrofen.common.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.lorrofen.common.http.HttpController;
import com.lorrofen.common.http.HttpRequestSet;
import com.lorrofen.common.http.RequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Uploads log files through the HttpController. A subclass registers the receiver that triggers
 * its uploads and says what one upload sends; start and resume register it and try an upload,
 * pause and release unregister it.
 */
public abstract class LogUploader extends Uploader implements RequestListener {
	private static final String TAG = "LogUploader";

	/**
	 * Used to unregister mReceiver, so it has to be the context the subclass registered the
	 * receiver with.
	 */
	protected Context mContext;
	/**
	 * Null means nothing is registered and there is nothing to unregister.
	 */
	protected BroadcastReceiver mReceiver;
	protected Uploader.UploaderParams mUploaderParams;

	public LogUploader(Uploader.UploaderParams uploaderParams, Context context) {
		mUploaderParams = uploaderParams;
		mContext = context;
	}

	/**
	 * Implementations have to store the receiver in mReceiver, or pause and release cannot remove
	 * it.
	 */
	protected abstract void registReceiver();

	protected abstract void upload();

	@Override
	protected void start() {
		registReceiver();
		// An upload is tried right away, not only when the next broadcast arrives.
		upload();
	}

	@Override
	protected void pause() {
		unregistReceiver();
	}

	@Override
	protected void resume() {
		// A resume re-registers the receiver and tries one more upload.
		start();
	}

	@Override
	protected void release() {
		unregistReceiver();
	}

	private void unregistReceiver() {
		// Setting mReceiver to null afterwards means that pause followed by release, or a second
		// release, unregisters only once.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Posts the file with a copy of the attributes, so later additions don't touch a running request.
	 */
	protected void httpRequest(File file) {
		// Passing this as the listener routes the request's outcome to the on* methods below.
		HttpRequestSet hrs = new HttpRequestSet(this, mUploaderParams.getUploadUrl(), file);
		hrs.setAttrs(new ArrayList<NameValuePair>(mUploaderParams.getAttrs()));
		HttpController.getInstance().httpRequest(hrs);
	}

	@Override
	public void onComplete(String result, Object extra) {
		Log.i(TAG, "onComplete " + result);
	}

	@Override
	public void onIOException(IOException e, Object extra) {
		Log.e(TAG, "onIOException", e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object extra) {
		Log.e(TAG, "onFileNotFoundException", e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object extra) {
		Log.e(TAG, "onMalformedURLException", e);
	}

	@Override
	public void onTerminated() {
		Log.i(TAG, "onTerminated");
	}

	@Override
	public void onBusy() {
		Log.i(TAG, "onBusy");
	}
}
