/*
 * Wires PolygonInfoActivity's views by filling its mMapView field and routing taps on the fab view
 * to onElevationClick; unbind() undoes both.
 */
package com.privotec.measuremap.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.MapView;

public class PolygonInfoActivity_ViewBinding<T extends PolygonInfoActivity> implements Unbinder {
  protected T target;

  private View fabView;

  public PolygonInfoActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.mMapView = finder.findRequiredViewAsType(source, R.id.map_view, "field 'mMapView'", MapView.class);
    View view;
    // Required lookups fail, naming the quoted member, when the view is missing from the layout.
    view = finder.findRequiredView(source, R.id.fab, "method 'onElevationClick'");
    fabView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so one double tap does not run
    // onElevationClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onElevationClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMapView = null;

    fabView.setOnClickListener(null);
    fabView = null;

    this.target = null;
  }
}
