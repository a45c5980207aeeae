/*
 * Holds the ButterKnife view bindings for ElevationProfileActivity. The constructor looks up each
 * bound id in the given source and stores the view, cast to its type, in the matching activity
 * field; unbind clears those fields again. The activity binds in onCreate right after
 * setContentView, so every id must already be in the inflated layout.
 */
package com.privotec.measuremap.main;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.ElevationProfileView;
import com.rey.material.widget.ProgressView;

public class ElevationProfileActivity_ViewBinding<T extends ElevationProfileActivity> implements Unbinder {
  protected T target;

  public ElevationProfileActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType throws an error naming the field when the id is missing or the view
    // has another type, so a layout mismatch shows up at bind time rather than as a later null.
    target.mToolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mCard = finder.findRequiredViewAsType(source, R.id.elevation_card, "field 'mCard'", CardView.class);
    target.mElevationView = finder.findRequiredViewAsType(source, R.id.elevation_profile, "field 'mElevationView'", ElevationProfileView.class);
    target.mMapType = finder.findRequiredViewAsType(source, R.id.main_map_type_srg, "field 'mMapType'", AwesomeSegmentedGroup.class);
    target.tvTitle = finder.findRequiredViewAsType(source, R.id.elevation_title_tv, "field 'tvTitle'", TextView.class);
    target.tvLength = finder.findRequiredViewAsType(source, R.id.elevation_length_tv, "field 'tvLength'", TextView.class);
    target.tvSamples = finder.findRequiredViewAsType(source, R.id.elevation_samples_tv, "field 'tvSamples'", TextView.class);
    target.tvAverage = finder.findRequiredViewAsType(source, R.id.elevation_avg_tv, "field 'tvAverage'", TextView.class);
    target.tvAscend = finder.findRequiredViewAsType(source, R.id.elevation_ascend_tv, "field 'tvAscend'", TextView.class);
    target.tvDescend = finder.findRequiredViewAsType(source, R.id.elevation_descend_tv, "field 'tvDescend'", TextView.class);
    target.tvError = finder.findRequiredViewAsType(source, R.id.elevation_error_tv, "field 'tvError'", TextView.class);
    target.progressView = finder.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mCard = null;
    target.mElevationView = null;
    target.mMapType = null;
    target.tvTitle = null;
    target.tvLength = null;
    target.tvSamples = null;
    target.tvAverage = null;
    target.tvAscend = null;
    target.tvDescend = null;
    target.tvError = null;
    target.progressView = null;

    // Dropping the target reference means this binding object no longer keeps the activity
    // reachable.
    this.target = null;
  }
}
