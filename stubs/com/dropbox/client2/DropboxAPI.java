// Stand-in for Dropbox Core API v1: the account is the folder "Dropbox" on the device's external
// storage (Environment.getExternalStorageDirectory()/Dropbox); Dropbox paths ("/a/b") are paths
// inside it. No history is kept: a rev is the file's modification time and reads give the current
// version. A missing path fails with DropboxServerException 404.
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T> {
    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** Lists a folder's children into contents when list is true; fileLimit, hash and rev are not used. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        String p = normalize(path);
        File f = existing(p);
        Entry entry = new Entry(p, f);
        // Unlike Dropbox, which answers 406 when a folder holds more than fileLimit entries, every
        // child is listed here.
        if (list && f.isDirectory()) {
            entry.contents = new ArrayList<>();
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    entry.contents.add(new Entry(p.equals("/") ? "/" + c.getName() : p + "/" + c.getName(), c));
                }
            }
        }
        return entry;
    }

    public InputStream getFileStream(String path, String rev) throws DropboxException {
        File f = existing(normalize(path));
        try {
            return new FileInputStream(f);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /** Writes length bytes of in to path, replacing any file there and creating its folders. */
    public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener)
            throws DropboxException {
        String p = normalize(path);
        File f = file(p);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while (done < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - done))) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, length);
                }
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new Entry(p, f);
    }

    /** Deletes a file, or a folder with everything in it. */
    public void delete(String path) throws DropboxException {
        deleteTree(existing(normalize(path)));
    }

    private static void deleteTree(File f) throws DropboxException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (!f.delete()) {
            throw new DropboxException("cannot delete " + f);
        }
    }

    private static String normalize(String path) throws DropboxException {
        String p = path == null ? "" : path.replaceAll("/+", "/");
        if (("/" + p + "/").contains("/../")) {
            throw new DropboxServerException(400, "bad path " + path);
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static File file(String path) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Dropbox"), path);
    }

    private static File existing(String path) throws DropboxException {
        File f = file(path);
        if (path.equals("/")) {
            f.mkdirs();
        }
        if (!f.exists()) {
            throw new DropboxServerException(404, "not found: " + path);
        }
        return f;
    }

    /** Metadata of one file or folder. */
    public static class Entry {
        public String path;
        public boolean isDir;
        public long size;
        public String rev;
        public List<Entry> contents;

        Entry(String path, File f) {
            this.path = path;
            isDir = f.isDirectory();
            size = isDir ? 0 : f.length();
            rev = Long.toHexString(f.lastModified());
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The folder holding this entry, "/" for top-level entries, null for the root. */
        public String parentPath() {
            if (path.equals("/")) {
                return null;
            }
            int i = path.lastIndexOf('/');
            return i == 0 ? "/" : path.substring(0, i);
        }
    }
}
