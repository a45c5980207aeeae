/*
 * Looks up the six views of a cloud-device row by id and stores them in the holder's fields, then
 * clears those fields again on unbind. The constructor runs all lookups at once through the
 * finder, so a holder is either fully bound or the lookup fails on the first required view that is
 * missing or of another class.
 */
package com.privotec.measuremap.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class CloudDevicesAdapter$ItemViewHolder_ViewBinding<T extends CloudDevicesAdapter.ItemViewHolder> implements Unbinder {
  protected T target;

  public CloudDevicesAdapter$ItemViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each call pairs a layout id with the holder field and the view class it must be; the quoted
    // text names the field when a lookup fails.
    target.image = finder.findRequiredViewAsType(source, R.id.device_type_img, "field 'image'", ImageView.class);
    target.name = finder.findRequiredViewAsType(source, R.id.device_name, "field 'name'", TextView.class);
    target.lastSave = finder.findRequiredViewAsType(source, R.id.last_save, "field 'lastSave'", TextView.class);
    target.polygons = finder.findRequiredViewAsType(source, R.id.polygons_count, "field 'polygons'", TextView.class);
    target.points = finder.findRequiredViewAsType(source, R.id.points_count, "field 'points'", TextView.class);
    target.spots = finder.findRequiredViewAsType(source, R.id.spots_count, "field 'spots'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind nulls target, so a second call lands here and throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.image = null;
    target.name = null;
    target.lastSave = null;
    target.polygons = null;
    target.points = null;
    target.spots = null;

    this.target = null;
  }
}
