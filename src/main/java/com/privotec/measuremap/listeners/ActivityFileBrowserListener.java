/*
 * Callbacks between a file browser and its host. They cover multi-selection state, checked changes
 * for one file or a batch, load-versus-save mode, picking or saving a file, whether a path is
 * selected, and reload progress.
 */
package com.privotec.measuremap.listeners;

import com.privotec.measuremap.files.AwesomeFile;

import java.util.ArrayList;

public interface ActivityFileBrowserListener {
    void setMultiSelectionMode(boolean value);
    boolean isMultiSelectionMode();
    void onFileCheckedStateChanged(AwesomeFile file, boolean checked);
    void onFileCheckedStateChanged(ArrayList<AwesomeFile> files, boolean checked);
    void updateFragmentMultiSelected(int fragment);
    boolean isLoadFileMode();
    void onFileSelected(AwesomeFile file);
    void onSaveFile(AwesomeFile file);
    boolean hasSelectedPath(String path);
    void onReloadDataStarted();
    void onReloadDataFinished();
}
