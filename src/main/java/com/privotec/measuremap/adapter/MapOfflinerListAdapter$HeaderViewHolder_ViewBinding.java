/*
 * Connects the offline-maps header's update button to its holder. The constructor finds the
 * required btn_update view and sends debounced clicks to onUpdateClick. unbind removes that
 * listener and drops the references to both the button and the holder.
 */
package com.privotec.measuremap.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class MapOfflinerListAdapter$HeaderViewHolder_ViewBinding<T extends MapOfflinerListAdapter.HeaderViewHolder> implements Unbinder {
  protected T target;

  private View btnUpdateView;

  public MapOfflinerListAdapter$HeaderViewHolder_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    view = finder.findRequiredView(source, R.id.btn_update, "method 'onUpdateClick'");
    btnUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Unbinding twice throws, since the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    btnUpdateView.setOnClickListener(null);
    btnUpdateView = null;

    this.target = null;
  }
}
