// Stand-in for Dropbox Core API v1: told how many bytes of a transfer are done.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
