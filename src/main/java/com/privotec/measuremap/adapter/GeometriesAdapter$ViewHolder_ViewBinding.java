/*
 * Looks up a geometry row's views by id and stores them in the holder's fields: the map preview,
 * title, subtitle, current-polygon marker and two action buttons. unbind clears the same six
 * fields and then drops the target.
 */
package com.privotec.measuremap.adapter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.MapView;

public class GeometriesAdapter$ViewHolder_ViewBinding<T extends GeometriesAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public GeometriesAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // The view under map_view must be a Google Maps MapView; a view of any other class under that
    // id makes the lookup fail rather than bind.
    target.mapView = finder.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    target.title = finder.findRequiredViewAsType(source, R.id.menu_row_title, "field 'title'", TextView.class);
    target.subtitle = finder.findRequiredViewAsType(source, R.id.menu_row_subtitle, "field 'subtitle'", TextView.class);
    target.currentPoly = finder.findRequiredViewAsType(source, R.id.menu_current_poly_iv, "field 'currentPoly'", ImageView.class);
    target.moreInfo = finder.findRequiredViewAsType(source, R.id.menu_options_ib, "field 'moreInfo'", ImageButton.class);
    target.delete = finder.findRequiredViewAsType(source, R.id.menu_ib_icon, "field 'delete'", ImageButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind nulls target, so calling it again throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mapView = null;
    target.title = null;
    target.subtitle = null;
    target.currentPoly = null;
    target.moreInfo = null;
    target.delete = null;

    this.target = null;
  }
}
