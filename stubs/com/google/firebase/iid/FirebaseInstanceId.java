// Stand-in for Firebase Instance ID: a random token made once per install and kept in the
// "firebase" shared preferences of the default FirebaseApp (no messaging server exists).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here; Firebase's may be null until fetched.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase", Context.MODE_PRIVATE);
        String token = prefs.getString("iid-token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("iid-token", token).apply();
        }
        return token;
    }
}
