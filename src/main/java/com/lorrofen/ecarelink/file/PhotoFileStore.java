/*
 * Photo store whose no-argument form writes through PhotoWriter and has no reader, so
 * performGetFile throws.
 */
package com.lorrofen.ecarelink.file;

public class PhotoFileStore extends FileStore {

	public PhotoFileStore(FileWritable fileWritable, FileReadable fileReadable) {
		super(fileWritable, fileReadable);
	}
	
	public PhotoFileStore() {
		super(new PhotoWriter(), null);
	}

}
