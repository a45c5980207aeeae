// Stand-in for Firebase Storage: the bucket is the folder firebase-storage in the app's files dir
// of the default FirebaseApp; download URLs are file: URIs into it.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage sInstance;
    private final FirebaseApp mApp;
    final File mRoot;

    private FirebaseStorage(FirebaseApp app) {
        mApp = app;
        mRoot = new File(app.getApplicationContext().getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseStorage(app);
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Accepts the URLs StorageReference.getDownloadUrl gives out. */
    public StorageReference getReferenceFromUrl(String url) {
        String path = Uri.parse(url).getPath();
        String root = mRoot.getPath() + "/";
        if (!url.startsWith("file:") || path == null || !path.startsWith(root)) {
            throw new IllegalArgumentException("not a URL of this storage: " + url);
        }
        return new StorageReference(this, path.substring(root.length()));
    }
}
