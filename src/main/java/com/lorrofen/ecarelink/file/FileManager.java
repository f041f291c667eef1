/*
 * Routes file work to a FileStore picked by a resource-type constant. save accepts only
 * TYPE_PHOTO, which goes to PhotoFileStore, and getFile accepts only TYPE_RETAIL_SHOP_LIST, which
 * goes to RetailShopListStore. Every other type throws the matching checked exception. It also
 * reports external storage state through Environment.
 */
package com.lorrofen.ecarelink.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager {
	private Context mContext;
	public static final int TYPE_PHOTO = 0x00;
	public static final int TYPE_PRIVACY_POLICY = 0x01;
	public static final int TYPE_TERMS_OF_USES = 0x02;
	public static final int TYPE_DECLARATION = 0x03;
	public static final int TYPE_PAIRING_INSTRUCTION = 0x04;
	public static final int TYPE_CONTACT_INFORMATION = 0x05;
	public static final int TYPE_RETAIL_SHOP_LIST = 0x06;
	
	public static final int LANG_ZH = 0x00;
	public static final int LANG_ENG = 0x01;
	
	public static final int FLAG_NONE = 0x00;
	public static final int FLAG_INTERNAL = 0x01;
	public static final int FLAG_EXTERNAL = 0x02;
	
	public FileManager(Context context) {
		mContext = context;
	}
	
	public void save(byte[] stream, int resourceType, String timestamp) throws FileWritableException {
		FileStore fileStore;
		switch(resourceType) {
		case TYPE_PHOTO:
			fileStore = new PhotoFileStore();
			fileStore.performSave(mContext, stream, timestamp);
			break;
		default:
			throw new FileWritableException("Un-Expected File Resource Type");
		}
	}
	
	public File getFile(int resourceType, int lang) throws FileReadableException {
		switch(resourceType) {
			case TYPE_RETAIL_SHOP_LIST:
				FileStore fileStore = new RetailShopListStore();
				// lang, such as LANG_ZH or LANG_ENG, is passed unchanged to the store's reader.
				return fileStore.performGetFile(lang);
			default:
				throw new FileReadableException("Un-Expected FIle Resource Type");
		}
	}
	
	public String getPath(int resourceType) {
		String profilePath = "";
		
		return profilePath;
	}
	
    /**
     * Static so that PhotoWriter can call it; only MEDIA_MOUNTED counts as writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts here, unlike in isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
	
	/**
	 * After release, save hands a null Context to the store.
	 */
	public void release() {
		mContext = null;
	}
}
