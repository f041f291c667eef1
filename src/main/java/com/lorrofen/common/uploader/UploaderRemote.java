/*
 * Keeps at most one Uploader per UploadType and forwards the lifecycle calls to it; types with no
 * uploader are ignored.
 */
package com.lorrofen.common.uploader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one uploader per upload type and passes start, pause, resume and release to it.
 */
public class UploaderRemote {

	public enum UploadType {
		LOG
	}

	private Map<UploadType, Uploader> mUploaders = new EnumMap<UploadType, Uploader>(UploadType.class);

	public void setUploader(UploadType type, Uploader uploader) {
		// Setting a type again replaces the earlier uploader without releasing it.
		mUploaders.put(type, uploader);
	}

	public void start(UploadType type) {
		Uploader uploader = mUploaders.get(type);
		if (uploader != null) {
			uploader.start();
		}
	}

	public void pause(UploadType type) {
		Uploader uploader = mUploaders.get(type);
		if (uploader != null) {
			uploader.pause();
		}
	}

	public void resume(UploadType type) {
		Uploader uploader = mUploaders.get(type);
		if (uploader != null) {
			uploader.resume();
		}
	}

	public void release() {
		for (Uploader uploader : mUploaders.values()) {
			uploader.release();
		}
		// After release the map is empty, so start, pause and resume do nothing until setUploader
		// is called again.
		mUploaders.clear();
	}
}
