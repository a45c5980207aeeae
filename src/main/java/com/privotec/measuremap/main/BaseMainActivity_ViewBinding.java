/*
 * Binds a BaseMainActivity's views by id when constructed and clears them again in unbind. The
 * constructor looks up each required view from source through the Finder, stores it in the
 * target's matching field, and wires the crosshair-mode button to the target's
 * onCrosshairModeClick through a debouncing listener. unbind nulls those fields, detaches the
 * listener and then drops the target, so the order is construct once, unbind once.
 */
package com.privotec.measuremap.main;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;

public class BaseMainActivity_ViewBinding<T extends BaseMainActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener from the same view it was set on.
   */
  private View viewCrosshairMode;

  public BaseMainActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.mToolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mMapWrapperLayout = finder.findRequiredViewAsType(source, R.id.map_wrapper, "field 'mMapWrapperLayout'", MapWrapperLayout.class);
    target.rlCrosshair = finder.findRequiredViewAsType(source, R.id.crosshair, "field 'rlCrosshair'", CrosshairRelativeLayout.class);
    target.ivCrosshair = finder.findRequiredViewAsType(source, R.id.crosshair_iv, "field 'ivCrosshair'", ImageView.class);
    target.btnMagic = finder.findRequiredViewAsType(source, R.id.magic_button, "field 'btnMagic'", AwesomeMagicButton.class);
    // Looked up as a plain View first because it serves both the field and the click listener; the
    // description names both for the error a missing view raises.
    view = finder.findRequiredView(source, R.id.crosshair_mode_btn, "field 'btnCrosshairMode' and method 'onCrosshairModeClick'");
    target.btnCrosshairMode = finder.castView(view, R.id.crosshair_mode_btn, "field 'btnCrosshairMode'", ImageButton.class);
    viewCrosshairMode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCrosshairModeClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind, so a second call fails here instead of touching
    // cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mMapWrapperLayout = null;
    target.rlCrosshair = null;
    target.ivCrosshair = null;
    target.btnMagic = null;
    target.btnCrosshairMode = null;

    viewCrosshairMode.setOnClickListener(null);
    viewCrosshairMode = null;

    this.target = null;
  }
}
