// Stand-in for Firebase Storage: a path under the local bucket folder. Transfers run at once, so
// the tasks they return are already complete.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        if (("/" + path + "/").contains("/../")) {
            throw new IllegalArgumentException("bad path: " + path);
        }
        return new StorageReference(mStorage, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    private File file() {
        return new File(mStorage.mRoot, mPath);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            task.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        Task<Uri> task = new Task<>();
        File file = file();
        if (file.isFile()) {
            task.setResult(Uri.fromFile(file));
        } else {
            // A missing object fails this task with FileNotFoundException in this stub, whereas
            // Firebase Storage fails it with a StorageException for an object not found.
            task.setException(new FileNotFoundException("no object at " + mPath));
        }
        return task;
    }

    public StreamDownloadTask getStream() {
        StreamDownloadTask task = new StreamDownloadTask();
        try {
            task.setResult(new StreamDownloadTask.TaskSnapshot(new FileInputStream(file())));
        } catch (FileNotFoundException e) {
            task.setException(e);
        }
        return task;
    }
}
