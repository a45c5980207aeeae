package com.privotec.measuremap.imageutils;

import android.content.Context;

import com.privotec.measuremap.utils.Constants;

import java.io.File;

/** Disk cache helpers. */
public class BaseCache {

    /** A folder named uniqueName in the app's cache dir; null when none can be found. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Passes straight to Constants.Dirs.getDiskCacheDir, so both give the same folder.
        return Constants.Dirs.getDiskCacheDir(context, uniqueName);
    }

    /** Bytes free for this app on the volume holding path. */
    public static long getUsableSpace(File path) {
        // File.getUsableSpace counts only what this app may use and gives 0 when path names no
        // volume.
        return path.getUsableSpace();
    }
}
