/*
 * Collects HTTPS upload settings, including a certificate stream, into a Params object and hands
 * it to an HttpsConnectionClient run on a new thread. request passes whatever mParams holds, so
 * setParams is called first. Each setParams call builds a fresh Params, so a request already
 * started keeps the settings it was given, and every request gets its own thread.
 */
package com.lorrofen.ecarelink.http;

import android.os.Bundle;

import java.io.InputStream;

public class HttpsRequest {
    
    public interface ResponseListener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onError(HttpsError error);
    }
    public class Params {
        public String url;
        public ResponseListener listener;
        public ErrorListener errListener;
        public Bundle params;
        public Bundle dataParams;
        public InputStream Cert;
    }
    
    private Params mParams;
    
    public void setParams(String url,
            ResponseListener listener,
            ErrorListener errListener,
            Bundle params,
            Bundle dataParams,
            InputStream cert)
    {
        mParams = new Params();
        mParams.url = url;
        mParams.listener = listener;
        mParams.errListener = errListener;
        mParams.params = params;
        mParams.dataParams = dataParams;
        mParams.Cert = cert;
    }
    
    public void request() {
        HttpsConnectionClient hcc = new HttpsConnectionClient(mParams);
        Thread thread = new Thread(hcc);
        thread.start();
    }
}
