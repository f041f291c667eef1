/*
 * Collects upload settings into an HttpParams and starts an HttpConnectionClient for them on a new
 * thread. request passes whatever mParams holds, so setParams is called first. Each request gets
 * its own thread, and the listeners run there, not on the caller's thread. setParams builds a
 * fresh HttpParams each time, so a request already started keeps its settings.
 */
package com.lorrofen.ecarelink.http;

import android.os.Bundle;

import java.io.InputStream;

public class HttpRequest {
    
    public interface ResponseListener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onError(HttpError error);
    }
    public class HttpParams {
        public String url;
        public ResponseListener listener;
        public ErrorListener errListener;
        public Bundle params;
        public Bundle dataParams;
        public InputStream Cert;
    }
    
    private HttpParams mParams;
    
    public void setParams(String url,
            ResponseListener listener,
            ErrorListener errListener,
            Bundle params,
            Bundle dataParams)
    {
        mParams = new HttpParams();
        mParams.url = url;
        mParams.listener = listener;
        mParams.errListener = errListener;
        mParams.params = params;
        mParams.dataParams = dataParams;
    }
    
    public void request() {
        HttpConnectionClient hcc = new HttpConnectionClient(mParams);
        Thread thread = new Thread(hcc);
        thread.start();
    }
}
