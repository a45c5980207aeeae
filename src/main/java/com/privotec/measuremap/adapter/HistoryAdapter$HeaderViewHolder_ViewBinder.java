/*
 * Supplies the view binding for the search-history header holder: bind wraps the target and the
 * source to search in a new HistoryAdapter$HeaderViewHolder_ViewBinding.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HistoryAdapter$HeaderViewHolder_ViewBinder implements ViewBinder<HistoryAdapter.HeaderViewHolder> {
  @Override
  public Unbinder bind(Finder finder, HistoryAdapter.HeaderViewHolder target, Object source) {
    return new HistoryAdapter$HeaderViewHolder_ViewBinding<>(target, finder, source);
  }
}
