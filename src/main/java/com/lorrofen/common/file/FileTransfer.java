/*
 * Copies a file's bytes through an 8 KB buffer and reports failure through its boolean result and
 * the log, never by throwing.
 */
package com.lorrofen.common.file;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files; the callers remove the source afterwards.
 */
public class FileTransfer {
	private static final String TAG = "FileTransfer";

	/**
	 * Copies src to dest, replacing dest. Returns false when the copy failed.
	 */
	public static boolean fileTransfer(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// dest is opened only after src opened, so when src cannot be read, dest is left as it
			// was; otherwise its old content is truncated.
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end of the file, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "fileTransfer " + src + " -> " + dest, e);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// Close errors are only logged; the result already returned stands.
				Log.e(TAG, "close", e);
			}
		}
	}
}
