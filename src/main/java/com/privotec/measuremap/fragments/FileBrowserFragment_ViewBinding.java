/*
 * The Butter Knife binding for FileBrowserFragment's five annotated view fields; ButterKnife.bind
 * returns it as the Unbinder.
 */
package com.privotec.measuremap.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class FileBrowserFragment_ViewBinding<T extends FileBrowserFragment> implements Unbinder {
  protected T target;

  /**
   * Looks up each view by ID in the source and casts it; the name string goes into the error
   * findRequiredViewAsType raises when a view is missing.
   */
  public FileBrowserFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.tvPath = finder.findRequiredViewAsType(source, R.id.file_browser_path_tv, "field 'tvPath'", TextView.class);
    target.pbLoading = finder.findRequiredViewAsType(source, R.id.file_browser_pb, "field 'pbLoading'", ProgressBar.class);
    target.rvFiles = finder.findRequiredViewAsType(source, R.id.file_browser_rv, "field 'rvFiles'", RecyclerView.class);
    target.etFilename = finder.findRequiredViewAsType(source, R.id.file_browser_filename_et, "field 'etFilename'", EditText.class);
    target.btnAction = finder.findRequiredViewAsType(source, R.id.file_browser_action_btn, "field 'btnAction'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clears the fields so the fragment holds no views after onDestroyView.
    target.tvPath = null;
    target.pbLoading = null;
    target.rvFiles = null;
    target.etFilename = null;
    target.btnAction = null;

    this.target = null;
  }
}
