/*
 * Hooks SearchResultsAdapter.ViewHolder into ButterKnife, returning a binding that fills its view
 * fields from the given source.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SearchResultsAdapter$ViewHolder_ViewBinder
    implements ViewBinder<SearchResultsAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, SearchResultsAdapter.ViewHolder target, Object source) {
    return new SearchResultsAdapter$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
