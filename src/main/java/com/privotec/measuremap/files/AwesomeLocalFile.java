/*
 * Backs AwesomeFile with a java.io.File on the device. Operations delegate to File, and a null
 * File makes every query return null or false; this happens when the parent of a top-level path is
 * wrapped. The root used by isRootFile is the external storage directory, fixed at construction.
 */
package com.privotec.measuremap.files;

import android.os.Environment;

import com.privotec.measuremap.main.App;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AwesomeLocalFile extends AwesomeFile {

    private File localFile;

    public AwesomeLocalFile(String path) {
        this(new File(path));
    }

    public AwesomeLocalFile(File file) {
        // root is resolved from external storage once for each instance.
        super(App.getInstance(), Environment.getExternalStorageDirectory().getAbsolutePath());
        localFile = file;
    }

    public int getType() {
        return AwesomeFile.TYPE_LOCAL;
    }

    public String getName() {
        return localFile == null ? null : localFile.getName();
    }

    public String getPath() {
        return localFile == null ? null : localFile.getAbsolutePath();
    }

    public String getParentPath() {
        return localFile == null ? null : localFile.getParent();
    }

    public AwesomeFile getParentFile() {
        // File.getParentFile returns null at the top of a path. That gives a wrapper whose
        // isNotNull is false, not a null result.
        return localFile == null ? null : new AwesomeLocalFile(localFile.getParentFile());
    }

    public ArrayList<AwesomeFile> listFiles() {
        return listFiles(null);
    }

    public ArrayList<AwesomeFile> listFiles(FileFilter filter) {
        if (localFile == null) {
            return null;
        }
        ArrayList<AwesomeFile> localFiles = new ArrayList<AwesomeFile>();
        File[] files;
        // The FileFilter overload of File.listFiles applies the filter's accept to each child.
        if (filter == null) {
            files = localFile.listFiles();
        } else {
            files = localFile.listFiles(filter);
        }

        // File.listFiles returns null when the path is not a directory or cannot be read, and that
        // case gives an empty list.
        if (files != null) {
            // File's natural order compares pathnames, so children come back in name order; for
            // example, "a.mbtiles" comes before "b.kml".
            Arrays.sort(files);
            for (File file : files) {
                localFiles.add(new AwesomeLocalFile(file));
            }
        }
        return localFiles;
    }

    public boolean isNotNull() {
        return localFile == null ? false : true;
    }

    public boolean isRootFile() {
        // File equality compares abstract pathnames, so a differently spelled path to the same
        // folder does not match.
        return localFile == null ? false : localFile.equals(new File(root));
    }

    public boolean isFolder() {
        return localFile == null ? false : localFile.isDirectory();
    }

    public boolean exists() {
        return localFile == null ? false : localFile.exists();
    }

    public FileOutputStream getOutputStream() throws IOException {
        // Opening a FileOutputStream creates the file, or truncates it if it already exists.
        return (localFile != null) ? new FileOutputStream(localFile) : null;
    }

    public FileInputStream getInputStream() throws FileNotFoundException {
        return (localFile != null) ? new FileInputStream(localFile) : null;
    }

    public void close() {
    }

    public void remove() {
        if (localFile != null && localFile.exists()) {
            localFile.delete();
        }
    }
}
