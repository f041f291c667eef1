/*
 * Writing side of a FileStore: saves a byte stream with a timestamp, or throws
 * FileWritableException.
 */
package com.lorrofen.ecarelink.file;

import android.content.Context;

public interface FileWritable {
	public void save(Context context, byte[] stream, String timestamp) throws FileWritableException;
}
