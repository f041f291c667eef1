package com.lorrofen.common.http;

import android.os.Message;

import java.io.InputStream;

/**
 * Converts an HTTP response stream into a Message so results can pass from the request thread to
 * the UI thread.
 */
public abstract class BaseHttpResultHandler {

    /**
     * The method is for you to convert InputStream resources into Message for
     * easy to communicate between UI thread and Background/HTTP thread so that
     * you should be able to update the UI controls.
     * 
     * @param is
     *            the result data return from HTTP server.
     * @return the return Message which compatible with UI thread.
     */
    protected abstract Message handleInputStream(InputStream is);

    /**
     * Does nothing by default. HttpRequestSet.release calls it, so subclasses can free resources
     * here.
     */
    public void release() {
    }

}
