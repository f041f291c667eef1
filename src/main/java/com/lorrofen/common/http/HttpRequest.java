package com.lorrofen.common.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each request runs on its own thread. A Thread can be started only once, so one instance serves
 * one request.
 */
public abstract class HttpRequest extends Thread {
    protected static final String CHARSET_UTF8 = "utf-8";
    protected static final int TIMEOUT = 30000;
    protected ThreadStatus m_ThreadStatus = ThreadStatus.EIdle;
    protected DefaultHttpClient m_HttpClient = null;
    protected HttpRequestSet mHttpRequestSet = null;
    protected RequestListener mListener = null;

    public enum ThreadStatus {
        EIdle, ERunning, ETerminate
    }

    public abstract void doRequest() throws FileNotFoundException, MalformedURLException, IOException;

    public HttpRequest() {
        m_ThreadStatus = ThreadStatus.EIdle;
    }

    /**
     * Must be called before startRequest, because it sets the listener and client that run and
     * release use. One timeout value covers both connecting and reading.
     */
    public void httpRequest(HttpRequestSet httpRequestSet) {
        m_HttpClient = new DefaultHttpClient();
        mHttpRequestSet = httpRequestSet;
        mListener = mHttpRequestSet.getRequestListener();
        HttpParams param = m_HttpClient.getParams();
        final int timeout = httpRequestSet.getTimeOut();
        HttpConnectionParams.setConnectionTimeout(param, timeout);
        HttpConnectionParams.setSoTimeout(param, timeout);
    }

    public void startRequest() {
        start();
    }

    /**
     * The finally block always calls release, which sets the controller back to IDLE so the next
     * request is approved. On an exception the listener is told before release clears it.
     */
    public void run() {
        m_ThreadStatus = ThreadStatus.ERunning;
        try {
            doRequest();
        } catch (FileNotFoundException e) {
            mListener.onFileNotFoundException(e, null);
            return;
        } catch (MalformedURLException e) {
            mListener.onMalformedURLException(e, null);
            return;
        } catch (IOException e) {
            mListener.onIOException(e, null);
            return;
        } finally {
            release();
        }
    }

    public void release() {
        if (m_HttpClient != null) {
            if (m_HttpClient.getConnectionManager() != null) {
                m_HttpClient.getConnectionManager().shutdown();
            }
        }
        if (mHttpRequestSet != null) {
            mHttpRequestSet.release();
            mHttpRequestSet = null;
        }
        mListener = null;
        m_HttpClient = null;
        mHttpRequestSet = null;
        m_ThreadStatus = ThreadStatus.EIdle;
        HttpController.getInstance().setStatus(HttpController.HttpStatus.IDLE);
    }

    /**
     * When another thread has set ETerminate, this reports onTerminated instead of onComplete. A
     * null path with no termination reports nothing.
     */
    protected void httpRequestComplete(String filePath) {
        if (m_ThreadStatus == HttpRequest.ThreadStatus.ETerminate) {
            // if terminate, abort the handle
            mListener.onTerminated();
            m_ThreadStatus = ThreadStatus.EIdle;
        } else {
            if (filePath != null) {
                mListener.onComplete(filePath, null);
            }
            m_ThreadStatus = ThreadStatus.EIdle;
        }
    }

    public ThreadStatus getStatus() {
        return m_ThreadStatus;
    }

    public void setStatus(ThreadStatus status) {
        m_ThreadStatus = status;
    }
}
