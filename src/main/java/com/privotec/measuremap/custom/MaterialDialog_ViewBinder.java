/*
 * Hands ButterKnife a factory that, for a MaterialDialog and its view source, builds the binding
 * that fills its view fields.
 */
package com.privotec.measuremap.custom;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MaterialDialog_ViewBinder implements ViewBinder<MaterialDialog> {
  @Override
  public Unbinder bind(Finder finder, MaterialDialog target, Object source) {
    return new MaterialDialog_ViewBinding<>(target, finder, source);
  }
}
