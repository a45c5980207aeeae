/*
 * Creates the binding for a PolygonInfoActivity; the returned Unbinder is what later releases its
 * view references.
 */
package com.privotec.measuremap.main;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PolygonInfoActivity_ViewBinder implements ViewBinder<PolygonInfoActivity> {
  @Override public Unbinder bind(Finder finder, PolygonInfoActivity target, Object source) {
    return new PolygonInfoActivity_ViewBinding<>(target, finder, source);
  }
}
