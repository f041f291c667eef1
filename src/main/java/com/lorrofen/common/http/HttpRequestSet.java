package com.lorrofen.common.http;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Describes one request: its type, path, form attributes, file, listener, result handler and
 * bundle.
 */
public class HttpRequestSet {

    public static enum HttpRequestType {
        FILE, POST, BYTES
    };

    /**
     * Defaults to a POST with a 30000 millisecond timeout, the same value as HttpRequest.TIMEOUT.
     */
    private HttpRequestType mType = HttpRequestType.POST;
    private String mPath = null;
    private List<NameValuePair> mAttrs = null;
    private File mFile = null;
    private RequestListener mListener = null;
    private BaseHttpResultHandler mHandler = null;
    private Bundle mBundle = null;
    private int mTimeOut = HttpRequest.TIMEOUT;

    public HttpRequestSet(RequestListener listener, String path) {
        mListener = listener;
        mPath = path;
    }

    /**
     * Passing a file makes this a FILE request.
     */
    public HttpRequestSet(RequestListener listener, String path, File file) {
        mType = HttpRequestType.FILE;
        mListener = listener;
        mPath = path;
        setFile(file);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

    public void setHttpRequestType(HttpRequestType httpRequestType) {
        this.mType = httpRequestType;
    }

    public HttpRequestType getHttpRequestType() {
        return mType;
    }

    public void setAttrs(List<NameValuePair> attrs) {
        this.mAttrs = attrs;
    }

    /**
     * The list is created on the first add, so getAttrs returns null until an attribute is added
     * or set.
     */
    public void addAttr(NameValuePair attr) {
        if (mAttrs == null) {
            mAttrs = new ArrayList<NameValuePair>();
        }
        mAttrs.add(attr);
    }

    public void addAttrs(List<NameValuePair> attrs) {
        if (mAttrs == null) {
            mAttrs = new ArrayList<NameValuePair>();
        }
        mAttrs.addAll(attrs);
    }

    public List<NameValuePair> getAttrs() {
        return mAttrs;
    }

    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public void setRequestListener(RequestListener requestListener) {
        mListener = requestListener;
    }

    public RequestListener getRequestListener() {
        return mListener;
    }

    /**
     * Clears path, file, listener, handler and attributes, and releases the handler before
     * dropping it. The bundle, type and timeout are kept.
     */
    public void release() {
        mPath = null;
        mFile = null;
        mListener = null;
        if (mHandler != null) {
            mHandler.release();
            mHandler = null;
        }
        if (mAttrs != null) {
            mAttrs = null;
        }
    }

    public BaseHttpResultHandler getHandler() {
        return mHandler;
    }

    public void setHandler(BaseHttpResultHandler mHandler) {
        this.mHandler = mHandler;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle mBundle) {
        this.mBundle = mBundle;
    }

}
