/*
 * Supplies the binding for the offline-maps header holder: bind wraps the target and source in a
 * new MapOfflinerListAdapter$HeaderViewHolder_ViewBinding.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MapOfflinerListAdapter$HeaderViewHolder_ViewBinder implements ViewBinder<MapOfflinerListAdapter.HeaderViewHolder> {
  @Override
  public Unbinder bind(Finder finder, MapOfflinerListAdapter.HeaderViewHolder target, Object source) {
    return new MapOfflinerListAdapter$HeaderViewHolder_ViewBinding<>(target, finder, source);
  }
}
