// Stand-in for Firebase Storage: the outcome of StorageReference.putBytes.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    UploadTask() {
    }

    /**
     * Carries no upload details, unlike Firebase's snapshot.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
