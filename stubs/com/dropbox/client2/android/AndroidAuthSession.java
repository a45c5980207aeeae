// Stand-in for Dropbox Core API v1: the session to the local account folder (see DropboxAPI);
// it needs no keys and is always linked.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public boolean isLinked() {
        return true;
    }
}
