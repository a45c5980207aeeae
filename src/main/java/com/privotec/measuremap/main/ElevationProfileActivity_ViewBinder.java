/*
 * Supplies ButterKnife's binder for ElevationProfileActivity, whose bind call just builds the
 * ViewBinding that fills the fields and returns its Unbinder.
 */
package com.privotec.measuremap.main;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ElevationProfileActivity_ViewBinder implements ViewBinder<ElevationProfileActivity> {
  @Override public Unbinder bind(Finder finder, ElevationProfileActivity target, Object source) {
    return new ElevationProfileActivity_ViewBinding<>(target, finder, source);
  }
}
