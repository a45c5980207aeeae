/*
 * Lets ButterKnife bind a SettingsFragment: bind builds a SettingsFragment_ViewBinding for the
 * target, which is also the Unbinder returned.
 */
package com.privotec.measuremap.fragments;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SettingsFragment_ViewBinder implements ViewBinder<SettingsFragment> {
  @Override public Unbinder bind(Finder finder, SettingsFragment target, Object source) {
    return new SettingsFragment_ViewBinding<>(target, finder, source);
  }
}
