// Stand-in for Firebase Analytics: each event goes to the log (tag "FirebaseAnalytics") with the
// user id and its parameters. getInstance(Context) also brings the default FirebaseApp into being.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;
    private String mUserId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.getApps(context);
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name).append(" user=").append(mUserId);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.toString());
    }
}
