// Stand-in for Firebase Storage: the outcome of StorageReference.getStream; its snapshot holds the
// open stream of the stored object (the reader closes it).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;

public class StreamDownloadTask extends Task<StreamDownloadTask.TaskSnapshot> {
    StreamDownloadTask() {
    }

    public static class TaskSnapshot {
        private final InputStream mStream;

        TaskSnapshot(InputStream stream) {
            mStream = stream;
        }

        public InputStream getStream() {
            return mStream;
        }
    }
}
