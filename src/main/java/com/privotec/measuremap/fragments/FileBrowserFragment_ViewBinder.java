/*
 * Butter Knife binder factory: bind passes the target fragment, finder and source to
 * FileBrowserFragment_ViewBinding, which does the view binding.
 */
package com.privotec.measuremap.fragments;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class FileBrowserFragment_ViewBinder implements ViewBinder<FileBrowserFragment> {
  @Override
  public Unbinder bind(Finder finder, FileBrowserFragment target, Object source) {
    return new FileBrowserFragment_ViewBinding<>(target, finder, source);
  }
}
