// Stand-in for Firebase Authentication: one local account, always signed in. Its uid is made
// once per install and kept in the "firebase" shared preferences of the default FirebaseApp.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;
    private final FirebaseApp mApp;
    private final FirebaseUser mUser;

    private FirebaseAuth(FirebaseApp app) {
        mApp = app;
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("firebase", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", uid).apply();
        }
        mUser = new FirebaseUser(uid);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseAuth(app);
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }
}
