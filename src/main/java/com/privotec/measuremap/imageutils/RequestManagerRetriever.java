/*
 * Keeps one AddressWorker for the application, made on first use behind a process-wide singleton.
 * Each overload, whether given a Context, a framework Fragment or a support Fragment, ends in the
 * synchronized get(Context), so concurrent first calls still make only one worker.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;

import com.privotec.measuremap.main.App;

/** Hands out the one AddressWorker of the application. */
public class RequestManagerRetriever {

    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();

    private AddressWorker mWorker;

    public static RequestManagerRetriever get() {
        return INSTANCE;
    }

    public synchronized AddressWorker get(Context context) {
        if (mWorker == null) {
            mWorker = new AddressWorker((App) context.getApplicationContext());
        }
        return mWorker;
    }

    public AddressWorker get(android.app.Fragment fragment) {
        return get(fragment.getActivity());
    }

    public AddressWorker get(android.support.v4.app.Fragment fragment) {
        return get(fragment.getActivity());
    }
}
