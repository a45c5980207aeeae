// Stand-in for Firebase Authentication: the local account. It signed in without an e-mail
// address (as an anonymous account does), so getEmail() is null.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return null;
    }
}
