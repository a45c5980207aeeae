// Stand-in for Google Play services base: a result that arrives once; a callback set before or
// after it arrives gets it (on the thread that completes it, or at once).
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private R mResult;
    private boolean mDone;
    private ResultCallback<? super R> mCallback;

    /** Completes the result (the stand-in's way to deliver it). */
    public void setResult(R result) {
        ResultCallback<? super R> callback;
        synchronized (this) {
            mResult = result;
            mDone = true;
            callback = mCallback;
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            if (!mDone) {
                mCallback = callback;
                return;
            }
        }
        callback.onResult(mResult);
    }
}
