package com.vellenia.net;

import android.app.Application;
import android.widget.Toast;

/**
 * Result callbacks of one request, always run on the main thread. The default mode toasts the
 * failure message and, when the session is rejected (status 401), also runs NetInterface's
 * IRelogin; with handleErrors false neither happens, but requestReLoginBack still fires.
 */
public class AbsRequestBack<T> {
    private final boolean mHandleErrors;

    public AbsRequestBack() {
        this(true);
    }

    public AbsRequestBack(boolean handleErrors) {
        mHandleErrors = handleErrors;
    }

    public void requestSuccessBack(T t) {
    }

    /** Runs on every failure: a status other than 200, a reply not in the envelope, or none. */
    public void requestFailAlway(String errMsg) {
    }

    /** Runs when the server reports the session missing or expired. */
    public void requestReLoginBack() {
    }

    void fail(int status, String msg) {
        Application app = NetInterface.getApplication();
        if (mHandleErrors && app != null && msg != null && !msg.isEmpty()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        }
        requestFailAlway(msg);
        if (status == 401) {
            requestReLoginBack();
            if (mHandleErrors && NetInterface.getRelogin() != null) {
                NetInterface.getRelogin().relgoinBefor();
            }
        }
    }
}
