/*
 * Builds a FileBrowserFragment.FileBrowserAdapter off the main thread for one folder, either local
 * storage or Dropbox depending on type, and caches it in mAdapter. loadInBackground wraps the path
 * as a file and lists the folder's children through a filter. Unless the folder is the root, it
 * places the parent first as an extra entry. The loader lifecycle methods (start, deliver, stop,
 * cancel, reset) all work around that cached field. The six-argument constructor also hands a
 * multi-selector and an activity listener to the adapter, while the four-argument one leaves both
 * null.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.privotec.measuremap.files.AwesomeDropboxFile;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.FileBrowserFragment;
import com.privotec.measuremap.listeners.ActivityFileBrowserListener;
import com.privotec.measuremap.utils.AwesomeFileFilter;
import com.privotec.measuremap.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserAdapterLoader extends AsyncTaskLoader<FileBrowserFragment.FileBrowserAdapter> {
    public static final String TAG = "Adapter Loader";
    private String mPath;
    private int type;
    private Context context;
    private ActivityFileBrowserListener activityCallback;
    private MultiSelector mMultiSelector;
    private boolean isLoadFileMode;

    private FileBrowserFragment.FileBrowserAdapter mAdapter;

    public FileBrowserAdapterLoader(Context ctx, String path, int type, boolean loadFileMode) {
        super(ctx);
        context = ctx;
        this.type = type;
        mPath = path;
        isLoadFileMode = loadFileMode;
    }

    public FileBrowserAdapterLoader(Context ctx, MultiSelector multiSelector, ActivityFileBrowserListener listener, String path, int type, boolean loadFileMode) {
        super(ctx);
        mMultiSelector = multiSelector;
        activityCallback = listener;
        context = ctx;
        this.type = type;
        mPath = path;
        isLoadFileMode = loadFileMode;
    }


    @Override
    public FileBrowserFragment.FileBrowserAdapter loadInBackground() {
        Logger.d(TAG, "loadInBackground - reload data started");

        AwesomeFile f = null;
        // Only the local and Dropbox types create a file; any other type leaves f null, so no
        // adapter is built and whatever mAdapter already held, possibly null, is returned.
        switch (type) {
            case AwesomeFile.TYPE_LOCAL:
                f = new AwesomeLocalFile(new File(mPath));
                break;
            case AwesomeFile.TYPE_DROPBOX:
                f = new AwesomeDropboxFile(mPath);
                break;
            default:
                break;
        }
        if (f != null && f.isNotNull() && f.isFolder()) {
            boolean isRoot = true;
            ArrayList<AwesomeFile> listChildren = new ArrayList<>();
            // The parent goes in first, so it sits at index 0 ahead of the children; isRoot tells
            // the adapter whether that leading entry is there.
            if (!f.isRootFile()) {
                try {
                    listChildren.add(f.getParentFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isRoot = false;
            }

            try {
                // If listing throws or returns null, the list keeps only the parent entry, or
                // stays empty at the root, and an adapter is still built from it.
                ArrayList<AwesomeFile> children = f.listFiles(new AwesomeFileFilter(false));
                if (children != null)
                    listChildren.addAll(children);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mAdapter = new FileBrowserFragment.FileBrowserAdapter(context, listChildren, mMultiSelector, activityCallback, isRoot, isLoadFileMode);
        }
        return mAdapter;
    }

    /**
     * Returns the text after the last dot, so "plan.kml" gives "kml"; a name with no dot, or whose
     * only dot is its first character such as ".hidden", gives null.
     */
    public String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf(".");
        if (dot > 0)
            return fileName.substring(dot + 1);
        else
            return null;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        Logger.d(TAG, "onStartLoading - loading playlist data (type=Folders)");
        // A cached adapter is delivered first so the UI shows data right away. A reload is then
        // forced if nothing is cached yet or the content changed since the last load.
        if (mAdapter != null) {
            Logger.d(TAG, "onStartLoading() - deliver exiting (type=Folders)");
            deliverResult(mAdapter);
        }
        if (takeContentChanged() || mAdapter == null) {
            Logger.d(TAG, "onStartLoading() - force load (type=Folders)");
            forceLoad();
        }
    }

    @Override
    public void deliverResult(FileBrowserFragment.FileBrowserAdapter data) {
        Logger.d(TAG, "deliverResult(type)");
        if (isReset() && data != null) {
            onReleaseResources(data);
        }
        FileBrowserFragment.FileBrowserAdapter oldAdapter = data;
        mAdapter = data;
        // Results reach the loader's callbacks only while it is started; while stopped they are
        // only cached in mAdapter and handed out on the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldAdapter != null) {
            onReleaseResources(oldAdapter);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        Logger.d(TAG, "onReset(type)");
        // Any running load is cancelled before the cache is dropped, so the next start builds a
        // fresh adapter instead of reusing the old one.
        onStopLoading();
        if (mAdapter != null) {
            onReleaseResources(mAdapter);
            mAdapter = null;
        }
    }

    @Override
    public void onCanceled(FileBrowserFragment.FileBrowserAdapter data) {
        super.onCanceled(data);
        // A cancelled load's result is never delivered and goes to the release hook instead.
        onReleaseResources(data);
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any background load in progress, and its result then arrives through
        // onCanceled.
        cancelLoad();
    }

    private void onReleaseResources(FileBrowserFragment.FileBrowserAdapter data) {

    }
}
