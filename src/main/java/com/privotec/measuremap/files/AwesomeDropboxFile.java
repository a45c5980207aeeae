/*
 * Wraps one Dropbox metadata entry as an AwesomeFile, so browsing code can treat cloud and local
 * files alike. An instance is built either from an entry already fetched, such as a child from a
 * folder listing or an upload result, or from a path, which makes a blocking metadata request
 * through the app-wide DropboxAPI. Every accessor reads the cached entry and returns null or false
 * when that entry is missing, so a failed lookup yields an object whose isNotNull and exists
 * report false. Streams and deletes go back to the API using the entry's path.
 */
package com.privotec.measuremap.files;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AwesomeFileFilter;
import com.privotec.measuremap.utils.Logger;

import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AwesomeDropboxFile extends AwesomeFile {
    private static final String TAG = "AwesomeDropboxFile";
    /**
     * Taken from App at construction. When it is null, the path constructor makes no request and
     * leaves dbxFile null.
     */
    private DropboxAPI<AndroidAuthSession> mDropboxApi;
    private DropboxAPI.Entry dbxFile;

    public AwesomeDropboxFile(DropboxAPI.Entry file) {
        super(App.getInstance(), "/");
        mDropboxApi = app.getDropboxApi();
        dbxFile = file;
    }

    public AwesomeDropboxFile(String path) {
        super(App.getInstance(), "/");
        mDropboxApi = app.getDropboxApi();
        if (mDropboxApi != null) {
            try {
                // The list flag set to true makes the entry carry its children in contents, which
                // listFiles then reads without another request.
                dbxFile = mDropboxApi.metadata(path, 0, null, true, null);
            } catch (Exception e) {
                Logger.e(TAG, "dropbox path - path=" + path);
                e.printStackTrace();
            }
        }
    }

    public int getType() {
        return AwesomeFile.TYPE_DROPBOX;
    }

    public String getName() {
        return dbxFile == null ? null : dbxFile.fileName();
    }

    public String getPath() {
        return dbxFile == null ? null : dbxFile.path;
    }

    public String getParentPath() {
        return dbxFile == null ? null : dbxFile.parentPath();
    }

    public AwesomeDropboxFile getParentFile() {
        // Makes a fresh metadata request for the parent path, so this call blocks on the network.
        return dbxFile == null ? null : new AwesomeDropboxFile(dbxFile.parentPath());
    }

    public ArrayList<AwesomeFile> listFiles() {
        return listFiles(null);
    }

    public ArrayList<AwesomeFile> listFiles(FileFilter filter) {
        if (dbxFile == null) {
            return null;
        }
        ArrayList<AwesomeFile> dbxFiles = new ArrayList<AwesomeFile>();
        // contents is null for an entry that carries no listing, and that case gives an empty
        // list.
        List<DropboxAPI.Entry> contents = dbxFile.contents;
        if (contents != null) {
            // Only whether filter is null matters here. With a filter, directories are always
            // kept, and files are kept only when AwesomeFileFilter.checkFileExtension accepts
            // their name.
            if (filter == null) {
                for (DropboxAPI.Entry entry : contents) {
                    dbxFiles.add(new AwesomeDropboxFile(entry));
                }
            } else {
                for (DropboxAPI.Entry entry : contents) {
                    if (entry.isDir) {
                        dbxFiles.add(new AwesomeDropboxFile(entry));
                    } else {
                        if (AwesomeFileFilter.checkFileExtension(entry.fileName())) {
                            dbxFiles.add(new AwesomeDropboxFile(entry));
                        }
                    }
                }
            }
        }

        return dbxFiles;
    }

    public boolean isNotNull() {
        return dbxFile == null ? false : true;
    }

    public boolean isRootFile() {
        // Dropbox paths are rooted at "/", so the root folder is the entry whose path is exactly
        // that.
        return dbxFile == null ? false : dbxFile.path.equals("/");
    }

    public boolean isFolder() {
        return dbxFile == null ? false : dbxFile.isDir;
    }

    public boolean exists() {
        return dbxFile == null ? false : true;
    }

    public static AwesomeDropboxFile putFileOverwrite(DropboxAPI dropboxApi, String destPath,
                                                      InputStream in, long length, ProgressListener progressListener)
            throws DropboxException {
        // Replaces any file already at destPath. The returned wrapper uses the app-wide API from
        // App, not dropboxApi.
        DropboxAPI.Entry fileEntry = dropboxApi.putFileOverwrite(destPath, in, length, progressListener);
        AwesomeDropboxFile dbxFile = null;
        if (fileEntry != null) {
            Logger.i(TAG, "dropbox size=" + fileEntry.size);
            dbxFile = new AwesomeDropboxFile(fileEntry);
        }
        return dbxFile;
    }

    public InputStream getInputStream() throws DropboxException {
        // Passing the entry's rev streams the revision recorded in the cached metadata.
        return dbxFile == null ? null : mDropboxApi.getFileStream(dbxFile.path, dbxFile.rev);
    }

    public void close() {
    }

    public void remove() throws DropboxException {
        mDropboxApi.delete(dbxFile.path);
    }
}
