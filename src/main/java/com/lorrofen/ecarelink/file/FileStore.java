/*
 * Base for resource stores that hand saving to a FileWritable and reading to a FileReadable,
 * either of which may be null. performSave and performGetFile throw the matching checked exception
 * when their delegate is null, and the setters swap delegates after construction.
 */
package com.lorrofen.ecarelink.file;

import android.content.Context;

import java.io.File;

public abstract class FileStore {
	private FileWritable mWritable;
	private FileReadable mReadable;
	
	public FileStore(FileWritable fileWritable, FileReadable fileReadable){
		mWritable = fileWritable;
		mReadable = fileReadable;
	}
	
	public void performSave(Context context, byte[] stream, String timestamp) throws FileWritableException {
		if(mWritable == null)
			throw new FileWritableException("File Store can not be write");
		
		mWritable.save(context, stream, timestamp);
	}
	
	public File performGetFile(int lang) throws FileReadableException {
		if(mReadable == null)
			throw new FileReadableException("File Store can not be read");
		return mReadable.getFile(lang);
	}
	
	public void setFileWritable(FileWritable fileWritable){
		mWritable = fileWritable;
	}
	
	public void setFileReadable(FileReadable fileReadable){
		mReadable = fileReadable;
	}
}
