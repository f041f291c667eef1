/*
 * Saves photo bytes as a JPEG named from the timestamp, in an eCareLink folder under the public
 * Pictures directory.
 */
package com.lorrofen.ecarelink.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoWriter implements FileWritable {
	private final static String TAG = "Photo Writer";
	@Override
	public void save(Context context, byte[] stream, String timestamp) throws FileWritableException {
		File pictureFile;
		String fileName;
		// If external storage is not writable, save returns without writing or throwing.
		if(FileManager.isExternalStorageWritable()) {
			// Strip separators from the timestamp to build the file name
			fileName = timestamp.replace(":", "");
			fileName = fileName.replace(" ", "");
			fileName = fileName.replace("-", "");
			File intendedDirectory = getAlbumStorageDir();
			// A repeated timestamp maps to the same path, and FileOutputStream replaces the
			// earlier file.
			pictureFile = new File(intendedDirectory, "ecphoto_" + fileName + ".jpg");
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
				fos.write(stream);
			} catch (FileNotFoundException e) {
				throw new FileWritableException("File not found");
			} catch (IOException e) {
				throw new FileWritableException("Error occurs when writing File");
			}
		}
	}
	
    public File getAlbumStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "eCareLink");
        // mkdirs also returns false when the folder already exists, so this logs on every save
        // after the first, and the path is returned either way.
        if (!file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }
        return file;
    }
}
