/*
 * Fills a search result holder's icon, title and subtitle from required views in the source,
 * failing if any is missing or of the wrong type, and unbind sets all three back to null.
 */
package com.privotec.measuremap.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class SearchResultsAdapter$ViewHolder_ViewBinding<T extends SearchResultsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public SearchResultsAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.icon = finder.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = finder.findRequiredViewAsType(source, R.id.search_results_title, "field 'title'", TextView.class);
    target.subtitle = finder.findRequiredViewAsType(source, R.id.search_results_subtitle, "field 'subtitle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is cleared at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.icon = null;
    target.title = null;
    target.subtitle = null;

    this.target = null;
  }
}
