/*
 * Creates the binding for a GeometriesAdapter row holder, handing it the holder, the finder and
 * the source view that the constructor searches.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class GeometriesAdapter$ViewHolder_ViewBinder implements ViewBinder<GeometriesAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, GeometriesAdapter.ViewHolder target, Object source) {
    return new GeometriesAdapter$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
