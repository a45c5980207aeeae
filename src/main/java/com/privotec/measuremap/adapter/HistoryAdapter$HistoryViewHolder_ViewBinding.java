/*
 * Fills a history row holder's icon and title fields from the source view, each lookup required
 * and type-checked, and clears them again on unbind.
 */
package com.privotec.measuremap.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class HistoryAdapter$HistoryViewHolder_ViewBinding<T extends HistoryAdapter.HistoryViewHolder> implements Unbinder {
  protected T target;

  public HistoryAdapter$HistoryViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.icon = finder.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.textView = finder.findRequiredViewAsType(source, R.id.title, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reading the field into a local lets the null check and the clearing use one value; a second
    // unbind throws.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.icon = null;
    target.textView = null;

    this.target = null;
  }
}
