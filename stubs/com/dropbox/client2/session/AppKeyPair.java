// Stand-in for Dropbox Core API v1: the app's key and secret (the local account needs neither).
package com.dropbox.client2.session;

public class AppKeyPair {
    public AppKeyPair(String key, String secret) {
    }
}
