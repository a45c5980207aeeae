/*
 * Creates the binding for a CloudDevicesAdapter item holder by passing the holder, the finder and
 * the source view to the binding's constructor, which performs every view lookup.
 */
package com.privotec.measuremap.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CloudDevicesAdapter$ItemViewHolder_ViewBinder implements ViewBinder<CloudDevicesAdapter.ItemViewHolder> {
  @Override
  public Unbinder bind(Finder finder, CloudDevicesAdapter.ItemViewHolder target, Object source) {
    return new CloudDevicesAdapter$ItemViewHolder_ViewBinding<>(target, finder, source);
  }
}
