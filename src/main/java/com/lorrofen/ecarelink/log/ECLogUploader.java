/*
 * Uploads the log service's files one at a time in reaction to its broadcasts. The receiver
 * registered in registReceiver calls upload on buffer-full, early-file-deleted and file-created
 * actions. upload then picks the earliest log, prefixes its name with the device IMEI and passes
 * it to the inherited httpRequest. mFile marks the file in flight: onComplete moves it into the
 * logkeeprecord folder, and each failure callback clears it so a later broadcast can start again.
 */
package com.lorrofen.ecarelink.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lorrofen.common.file.FileTransfer;
import com.lorrofen.common.log.MLogService;
import com.lorrofen.common.uploader.LogUploader;
import com.lorrofen.common.uploader.Uploader;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ECLogUploader extends LogUploader; it is driven by the log service broadcasts
 * and describes how log files are uploaded.
 */
public class ECLogUploader extends LogUploader
{
	/**
	 * The file currently being uploaded; while it is non-null, upload sends nothing until a
	 * completion or failure callback clears it.
	 */
	private File mFile = null;
	/**
	 * Archive folder for uploaded logs under the app's files dir; field initializers run after
	 * super(...) returns, so mContext is read only once the superclass constructor has finished.
	 */
	private String LOG_PATH_SAVE_DIR = mContext.getFilesDir().getAbsolutePath() + File.separator + "logkeeprecord";

	public ECLogUploader(Uploader.UploaderParams uploaderParams, Context context)
	{
		super(uploaderParams, context);

		File dir = new File(LOG_PATH_SAVE_DIR);

		// Creates the archive folder if it is missing, calling mkdirs a second time when the first
		// call reports failure; the second result is not checked.
		if(!dir.isDirectory()){
			boolean mkOk = dir.mkdirs();

			if(!mkOk){
				dir.mkdirs();
			}
		}
	}

	@Override
	protected void registReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorrofen.log.LOG_BUFFER_FULL");
		intentFilter.addAction("com.lorrofen.log.LOG_EARLY_FILE_DELETED");
		intentFilter.addAction("com.lorrofen.log.LOG_SERVICE_START");
		intentFilter.addAction("com.lorrofen.log.LOG_SERVICE_STOP");
		intentFilter.addAction("com.lorrofen.log.LOG_SERVICE_ERROR");
		intentFilter.addAction("com.lorrofen.log.LOG_FILE_CREATED");
		mReceiver = new LogBroadcastReceiver();
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void upload()
	{
		// build the log request params, then upload the earliest log file via httpRequest in LogUploader
		MessageGenerator mg = new MessageGeneratorHttp();
		Bundle b = new Bundle();
		// Marks the request as the LOG command so MessageGeneratorHttp builds the matching
		// content, which is attached as the 'param' attribute.
		b.putInt("commands_index", Command.Commands.LOG.ordinal());

		String c = mg.getContent(b, mContext);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("param", c));
		mUploaderParams.addAttrs(nameValuePairs);
		// Only one file is in flight: while mFile is set, further broadcasts fall through without
		// sending.
		if(mFile == null){
			mFile = MLogService.getInstance(mContext).getEarlyLog();
			if(mFile!= null){
				String filePath = mFile.getAbsolutePath();
				String dirPath = filePath.substring(0, filePath.lastIndexOf(File.separator));

				String deviceNo = Ultilities.getDeviceIMEI(mContext);
				// Without an IMEI no upload happens; mFile is cleared so a later broadcast tries
				// again.
				if (deviceNo == null)
				{
					mFile = null;
					return;
				}

				// rename file if need; a failed rename uploads the file under its own name
				if (!mFile.getName().contains(deviceNo)) {
					// E.g. IMEI 123 and 20160210_1.txt become 123-20160210_1.txt in the same
					// folder; a name already containing the IMEI is kept.
					File newFile = new File(dirPath + File.separator + deviceNo + "-" + mFile.getName());
					if (mFile.renameTo(newFile)) {
						mFile.delete();
						mFile = newFile;
					}
				}
				httpRequest(mFile);
			}
		}
	}

	@Override
	protected void release()
	{
		super.release();
	}

	@Override
	public void onComplete(String result, Object file)
	{
		// Copies the uploaded file into the archive folder, deletes the original and clears mFile
		// so the next upload call takes the next earliest log.
		if (mFile != null)
		{
			String fileName = mFile.getName();
			File newfile = new File(LOG_PATH_SAVE_DIR, fileName);
			transferToBufferFolder(mFile, newfile);
			mFile.delete();
			mFile = null;
		}
		super.onComplete(result, file);
	}

	/**
	 * If exception, need to reset mFile = null
	 */
	@Override
	public void onIOException(IOException e, Object file)
	{
		mFile = null;
		super.onIOException(e, file);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object file)
	{
		mFile = null;
		super.onFileNotFoundException(e, file);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object file)
	{
		mFile = null;
		super.onMalformedURLException(e, file);
	}

	/**
	 * Termination, like busy below, also clears mFile so an upload that did not finish does not
	 * block later broadcasts.
	 */
	@Override
	public void onTerminated()
	{
		mFile = null;
		super.onTerminated();
	}

	@Override
	public void onBusy()
	{
		mFile = null;
		super.onBusy();
	}

	private void transferToBufferFolder(File source, File dest)
	{
		// Serializes file transfers made through this uploader instance.
		synchronized (this)
		{
			FileTransfer.fileTransfer(source, dest);
		}
	}

	/**
	 * Receives the log service broadcasts registered in registReceiver
	 */
	private class LogBroadcastReceiver extends BroadcastReceiver
	{
		public LogBroadcastReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Buffer-full, early-file-deleted and file-created all trigger upload; the start
			// action does nothing, and stop and error only obtain the MLogService instance without
			// using it.
			if ("com.lorrofen.log.LOG_BUFFER_FULL".equals(action))
			{
				ECLogUploader.this.upload();
			}
			else if ("com.lorrofen.log.LOG_EARLY_FILE_DELETED".equals(action))
			{
				ECLogUploader.this.upload();
			}
			else if ("com.lorrofen.log.LOG_SERVICE_START".equals(action))
			{
				// Do action consequences when log service started
			}
			else if ("com.lorrofen.log.LOG_SERVICE_STOP".equals(action))
			{
				// Do action consequences when log service stopped
				MLogService.getInstance(mContext);
			}
			else if ("com.lorrofen.log.LOG_SERVICE_ERROR".equals(action))
			{
				// Do action consequences when log service error occur
				MLogService.getInstance(mContext);
			}
			else if ("com.lorrofen.log.LOG_FILE_CREATED".equals(action))
			{
				// Do action consequences when log service created a new buffer log file
				ECLogUploader.this.upload();
			}
		}
	}
}
