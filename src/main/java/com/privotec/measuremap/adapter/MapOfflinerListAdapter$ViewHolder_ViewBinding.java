/*
 * Fills an offline-area row holder's five view fields from the source: the map preview, progress
 * bar, delete button, title and subtitle. Each lookup is required and checked against the given
 * type. unbind nulls all five fields and then the target.
 */
package com.privotec.measuremap.adapter;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.MapView;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.ProgressView;

public class MapOfflinerListAdapter$ViewHolder_ViewBinding<T extends MapOfflinerListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public MapOfflinerListAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // These fields are set while the holder's constructor runs, before it calls
    // progressView.start(), which relies on this field being filled.
    target.mapView = finder.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    target.progressView = finder.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
    target.delete = finder.findRequiredViewAsType(source, R.id.delete, "field 'delete'", ImageButton.class);
    target.title = finder.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = finder.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mapView = null;
    target.progressView = null;
    target.delete = null;
    target.title = null;
    target.subtitle = null;

    this.target = null;
  }
}
