package com.lorrofen.common.http;

public class HttpController {
    public static enum HttpStatus {
        IDLE, // idle status
        NORMAL, // other request http running
        URGENT
    }

    private HttpRequest mHttpManager;

    private volatile HttpStatus mStatus = HttpStatus.IDLE;

    private static HttpController mHttpController;

    /**
     * Created lazily on first call, and every caller then shares this one instance and its status.
     */
    public static HttpController getInstance() {
        if (null == mHttpController)
        {
            mHttpController = new HttpController();
        }   
        return mHttpController;
    };

    public HttpStatus getStatus() {
        return mStatus;
    }

    public void setStatus(HttpStatus hs) {
        mStatus = hs;
    }

    /**
     * Only one POST, FILE or BYTES request runs at a time. Approval moves the status from IDLE to
     * NORMAL; otherwise the listener gets onBusy and nothing starts.
     */
    public void httpRequest(HttpRequestSet hrs) {
        HttpRequestSet.HttpRequestType type = hrs.getHttpRequestType();
        if (isHttpRequestApproved(type)) {
            // The previous request is marked ETerminate and dropped first, so mHttpManager is null
            // when the next check runs.
            releaseHttpRequest();
            if (mHttpManager == null) {
                switch (hrs.getHttpRequestType()) {
                case POST:
                case FILE:
                case BYTES:
                    mHttpManager = new CommonFileHttpRequest(hrs);
                    break;
                default:
                    break;
                }
                mHttpManager.httpRequest(hrs);
            }
            mHttpManager.startRequest();
        } else {
            hrs.getRequestListener().onBusy();
        }
    }

    private boolean isHttpRequestApproved(HttpRequestSet.HttpRequestType type) {
        boolean ret = true;
        switch (type) {
        case POST:
        case BYTES:
        case FILE:
            ret = handleCommonRequestApprove();
            break;
        default:
            break;
        }
        return ret;
    }

    private boolean handleCommonRequestApprove() {
        boolean ret = false;
        switch (mStatus) {
        case IDLE:
            ret = true;
            setStatus(HttpStatus.NORMAL);
            break;
        default:
            break;
        }
        return ret;
    }

    public void reset(HttpStatus hs) {
        // Resets only if hs ranks at or above the current status in declaration order (IDLE <
        // NORMAL < URGENT). For example, reset(NORMAL) clears NORMAL but not URGENT.
        if (hs.ordinal() >= mStatus.ordinal()) {
            mHttpManager = null;
            setStatus(HttpStatus.IDLE);
        }
    }

    private void releaseHttpRequest() {
        if (mHttpManager != null) {
            mHttpManager.setStatus(HttpRequest.ThreadStatus.ETerminate);
            mHttpManager = null;
        }
    }

}
