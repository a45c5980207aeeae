// Stand-in for Firebase core: the one default app of this device. It comes into being on the
// first call that hands over a Context (getApps(Context) from the Application, or
// FirebaseAnalytics.getInstance(Context)); the other stand-ins keep their data in its files dir.
// A new Application (as each Robolectric test has) makes a new default app.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sDefault == null || sDefault.mContext != app) {
            sDefault = new FirebaseApp(app);
        }
        return Collections.singletonList(sDefault);
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
