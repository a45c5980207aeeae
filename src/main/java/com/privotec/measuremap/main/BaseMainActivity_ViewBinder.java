/*
 * Butter Knife view binder: each bind call creates a new BaseMainActivity_ViewBinding from the
 * target, finder and source.
 */
package com.privotec.measuremap.main;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class BaseMainActivity_ViewBinder implements ViewBinder<BaseMainActivity> {
  @Override public Unbinder bind(Finder finder, BaseMainActivity target, Object source) {
    return new BaseMainActivity_ViewBinding<>(target, finder, source);
  }
}
