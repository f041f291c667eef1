/*
 * Base of the uploaders: four lifecycle methods that UploaderRemote calls, and a holder for the
 * upload URL, the local folder and the form attributes.
 */
package com.lorrofen.common.uploader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * An uploader that UploaderRemote starts, pauses, resumes and releases.
 */
public abstract class Uploader {

	/**
	 * Where to upload, the local folder of the files, and the form attributes sent with each file.
	 */
	public static class UploaderParams {
		private String mUploadUrl;
		private String mLocalDir;
		/**
		 * The list starts empty and only grows. getAttrs returns the list itself, so a caller that
		 * keeps a request's attributes copies it, as LogUploader does.
		 */
		private List<NameValuePair> mAttrs = new ArrayList<NameValuePair>();

		public UploaderParams(String uploadUrl, String localDir) {
			mUploadUrl = uploadUrl;
			mLocalDir = localDir;
		}

		public void addAttr(NameValuePair attr) {
			mAttrs.add(attr);
		}

		public void addAttrs(List<NameValuePair> attrs) {
			// A null list throws NullPointerException.
			mAttrs.addAll(attrs);
		}

		public String getUploadUrl() {
			return mUploadUrl;
		}

		public List<NameValuePair> getAttrs() {
			return mAttrs;
		}
	}

	protected abstract void start();

	protected abstract void pause();

	protected abstract void resume();

	protected abstract void release();
}
