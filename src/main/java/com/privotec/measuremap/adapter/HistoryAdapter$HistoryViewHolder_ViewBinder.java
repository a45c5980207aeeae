/*
 * Supplies the view binding for a search-history row holder: bind wraps the target and its source
 * in a new HistoryAdapter$HistoryViewHolder_ViewBinding.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HistoryAdapter$HistoryViewHolder_ViewBinder implements ViewBinder<HistoryAdapter.HistoryViewHolder> {
  @Override
  public Unbinder bind(Finder finder, HistoryAdapter.HistoryViewHolder target, Object source) {
    return new HistoryAdapter$HistoryViewHolder_ViewBinding<>(target, finder, source);
  }
}
