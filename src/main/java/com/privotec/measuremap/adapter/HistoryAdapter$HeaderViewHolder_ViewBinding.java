/*
 * Connects the history header's clear button to its holder. The constructor looks up the required
 * button in the source and routes debounced clicks to onClearHistoryClick. unbind removes that
 * listener and drops both the button and target references.
 */
package com.privotec.measuremap.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class HistoryAdapter$HeaderViewHolder_ViewBinding<T extends HistoryAdapter.HeaderViewHolder> implements Unbinder {
  protected T target;

  private View clearHistoryBtnView;

  public HistoryAdapter$HeaderViewHolder_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    view = finder.findRequiredView(source, R.id.search_clear_history_btn, "method 'onClearHistoryClick'");
    clearHistoryBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearHistoryClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind finds target already null and throws, so each binding may be unbound only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    clearHistoryBtnView.setOnClickListener(null);
    clearHistoryBtnView = null;

    this.target = null;
  }
}
