/*
 * Abstract file handle that lets browsing and import code work with local storage and Dropbox
 * through one interface. Each subclass reports its TYPE_ constant and maps every operation onto
 * its own backend. root holds the backend's top-level path and is set by each subclass
 * constructor.
 */
package com.privotec.measuremap.files;

import com.dropbox.client2.exception.DropboxException;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Utils;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class AwesomeFile {
    /**
     * Values returned by getType, so callers can branch on the backend.
     */
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_DROPBOX = 1;
    public static final int TYPE_GDRIVE = 2;

    protected App app;
    protected String root;

    public AwesomeFile(App app, String root) {
        this.app = app;
        this.root = root;
    }

    public abstract int getType();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getParentPath();

    public abstract AwesomeFile getParentFile();

    public abstract ArrayList<AwesomeFile> listFiles();

    public abstract ArrayList<AwesomeFile> listFiles(FileFilter filter);

    public abstract boolean isNotNull();

    public abstract boolean isRootFile();

    public abstract boolean isFolder();

    public abstract boolean exists();

    public abstract InputStream getInputStream() throws DropboxException, FileNotFoundException;

    public abstract void close();

    public abstract void remove() throws DropboxException;

    public boolean isMBTiles() {
        try {
            // Any exception the check throws is turned into false, so callers always get a plain
            // yes or no.
            return Utils.isMBTiles(getName());
        } catch (Exception e) {
            return false;
        }
    }
}
