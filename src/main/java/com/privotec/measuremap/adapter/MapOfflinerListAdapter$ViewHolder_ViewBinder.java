/*
 * Supplies the binding for an offline-area row holder: bind wraps the target and source in a new
 * MapOfflinerListAdapter$ViewHolder_ViewBinding.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MapOfflinerListAdapter$ViewHolder_ViewBinder implements ViewBinder<MapOfflinerListAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, MapOfflinerListAdapter.ViewHolder target, Object source) {
    return new MapOfflinerListAdapter$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
