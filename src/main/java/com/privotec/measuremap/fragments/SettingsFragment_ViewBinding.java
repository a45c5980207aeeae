/*
 * Binds each view field of a SettingsFragment to the view with the matching layout id, then clears
 * those fields again on unbind. The constructor looks up every view through the given Finder and
 * casts it to the field's type, and unbind nulls the same fields plus the binder's own reference
 * to the fragment. A binder is built once per inflated settings view and unbind may run only once,
 * because a second call throws IllegalStateException.
 */
package com.privotec.measuremap.fragments;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialSlider;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

/**
 * The type parameter lets this one binder fill the fields of SettingsFragment or any subclass of
 * it, since the fields are reached through target.
 */
public class SettingsFragment_ViewBinding<T extends SettingsFragment> implements Unbinder {
  /**
   * Holds the bound fragment until unbind runs; a null value is how unbind knows the bindings were
   * already cleared.
   */
  protected T target;

  /**
   * The source is whatever object the given Finder searches for ids, so the same constructor
   * serves a view root or another container the Finder supports.
   */
  public SettingsFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from the source or the view is not of
    // the requested class, and the quoted field name is only used to make that error message say
    // which field failed.
    target.rgMapType = finder.findRequiredViewAsType(source, R.id.setting_rg_kind_map, "field 'rgMapType'", AwesomeSegmentedGroup.class);
    target.rgCoordinateType = finder.findRequiredViewAsType(source, R.id.setting_rg_coordinate_unit, "field 'rgCoordinateType'", AwesomeSegmentedGroup.class);
    target.rgMeasureUnit = finder.findRequiredViewAsType(source, R.id.setting_rg_measure_unit, "field 'rgMeasureUnit'", AwesomeSegmentedGroup.class);
    target.ivAreaSetting = finder.findRequiredViewAsType(source, R.id.setting_iv_area_color_trans, "field 'ivAreaSetting'", ImageView.class);
    target.ivDescSize = finder.findRequiredViewAsType(source, R.id.setting_iv_desc_size, "field 'ivDescSize'", ImageView.class);
    target.ivDistSize = finder.findRequiredViewAsType(source, R.id.setting_iv_dist_size, "field 'ivDistSize'", ImageView.class);
    target.ivLineSetting = finder.findRequiredViewAsType(source, R.id.setting_iv_line_color_width, "field 'ivLineSetting'", ImageView.class);
    target.btnResetCrosshair = finder.findRequiredViewAsType(source, R.id.setting_rl_reset_crosshair, "field 'btnResetCrosshair'", Button.class);
    // The sliders use the app's own MaterialSlider class, so the layout entries with these ids
    // must be that widget for the cast to succeed.
    target.sbAreaColor = finder.findRequiredViewAsType(source, R.id.setting_sb_area_color, "field 'sbAreaColor'", MaterialSlider.class);
    target.sbAreaTrans = finder.findRequiredViewAsType(source, R.id.setting_sb_area_trans, "field 'sbAreaTrans'", MaterialSlider.class);
    target.sbLineColor = finder.findRequiredViewAsType(source, R.id.setting_sb_line_color, "field 'sbLineColor'", MaterialSlider.class);
    target.sbLineWidth = finder.findRequiredViewAsType(source, R.id.setting_sb_line_width, "field 'sbLineWidth'", MaterialSlider.class);
    target.sbDescSize = finder.findRequiredViewAsType(source, R.id.setting_sb_desc_size, "field 'sbDescSize'", MaterialSlider.class);
    target.sbDistSize = finder.findRequiredViewAsType(source, R.id.setting_sb_dist_size, "field 'sbDistSize'", MaterialSlider.class);
    target.sbDescAlpha = finder.findRequiredViewAsType(source, R.id.setting_sb_desc_alpha, "field 'sbDescAlpha'", MaterialSlider.class);
    target.sbDistAlpha = finder.findRequiredViewAsType(source, R.id.setting_sb_dist_alpha, "field 'sbDistAlpha'", MaterialSlider.class);
    target.sbSpotIconSize = finder.findRequiredViewAsType(source, R.id.setting_sb_spot_icon_size, "field 'sbSpotIconSize'", MaterialSlider.class);
    // Spinner and Switch here come from the com.rey.material widget library rather than
    // android.widget, so the settings layout must declare those classes for these ids.
    target.spLength = finder.findRequiredViewAsType(source, R.id.setting_spinner_length, "field 'spLength'", Spinner.class);
    target.spSurface = finder.findRequiredViewAsType(source, R.id.setting_spinner_surface, "field 'spSurface'", Spinner.class);
    target.spUtmDatum = finder.findRequiredViewAsType(source, R.id.setting_spinner_utm_datum, "field 'spUtmDatum'", Spinner.class);
    target.swCrosshairTap = finder.findRequiredViewAsType(source, R.id.setting_switch_crosshair_tap, "field 'swCrosshairTap'", Switch.class);
    target.swInterDist = finder.findRequiredViewAsType(source, R.id.setting_switch_intermediate_distances, "field 'swInterDist'", Switch.class);
    target.swPinSound = finder.findRequiredViewAsType(source, R.id.setting_switch_pin_sound, "field 'swPinSound'", Switch.class);
    target.swSleepMode = finder.findRequiredViewAsType(source, R.id.setting_switch_sleep_mode, "field 'swSleepMode'", Switch.class);
    target.swToolbarTrans = finder.findRequiredViewAsType(source, R.id.setting_switch_trans_toolbar, "field 'swToolbarTrans'", Switch.class);
    target.swUseShortLength = finder.findRequiredViewAsType(source, R.id.setting_switch_use_short_length, "field 'swUseShortLength'", Switch.class);
    target.swUseShortSurface = finder.findRequiredViewAsType(source, R.id.setting_switch_use_short_surface, "field 'swUseShortSurface'", Switch.class);
    target.swUserLocation = finder.findRequiredViewAsType(source, R.id.setting_switch_user_location, "field 'swUserLocation'", Switch.class);
    target.swGeodesic = finder.findRequiredViewAsType(source, R.id.setting_switch_geodesic, "field 'swGeodesic'", Switch.class);
    target.swShowScalebar = finder.findRequiredViewAsType(source, R.id.setting_switch_show_scalebar, "field 'swShowScalebar'", Switch.class);
    target.swShowCompass = finder.findRequiredViewAsType(source, R.id.setting_switch_show_compass_pictures, "field 'swShowCompass'", Switch.class);
    target.swPreviewCrosshairOp = finder.findRequiredViewAsType(source, R.id.setting_switch_preview_crosshair_op, "field 'swPreviewCrosshairOp'", Switch.class);
    target.swShowBuildings = finder.findRequiredViewAsType(source, R.id.setting_switch_buildings, "field 'swShowBuildings'", Switch.class);
    target.swWifiOnly = finder.findRequiredViewAsType(source, R.id.setting_switch_wifi_only, "field 'swWifiOnly'", Switch.class);
    target.swDownloadOfflineMaps = finder.findRequiredViewAsType(source, R.id.setting_switch_auto_download_offline_maps, "field 'swDownloadOfflineMaps'", Switch.class);
    target.swUpdateOfflineMaps = finder.findRequiredViewAsType(source, R.id.setting_switch_auto_update_offline_maps, "field 'swUpdateOfflineMaps'", Switch.class);
    target.swHDTiles = finder.findRequiredViewAsType(source, R.id.setting_switch_hd_tiles, "field 'swHDTiles'", Switch.class);
    target.swHelpBox = finder.findRequiredViewAsType(source, R.id.setting_switch_help_box, "field 'swHelpBox'", Switch.class);
    // The cache button and cache size text are bound like every other field, so each id listed
    // here must exist in the layout or the whole binding fails in the constructor.
    target.btnClearCache = finder.findRequiredViewAsType(source, R.id.setting_btn_clear_cache, "field 'btnClearCache'", Button.class);
    target.tvCacheSize = finder.findRequiredViewAsType(source, R.id.setting_tv_cache_size, "field 'tvCacheSize'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reading the field into a local first lets the null check and the clearing below work on one
    // reference.
    T target = this.target;
    // A second unbind, or an unbind after the target was cleared, fails fast here instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every field set in the constructor is nulled so the fragment stops holding views of a layout
    // that is being torn down, letting that view tree be released.
    target.rgMapType = null;
    target.rgCoordinateType = null;
    target.rgMeasureUnit = null;
    target.ivAreaSetting = null;
    target.ivDescSize = null;
    target.ivDistSize = null;
    target.ivLineSetting = null;
    target.btnResetCrosshair = null;
    target.sbAreaColor = null;
    target.sbAreaTrans = null;
    target.sbLineColor = null;
    target.sbLineWidth = null;
    target.sbDescSize = null;
    target.sbDistSize = null;
    target.sbDescAlpha = null;
    target.sbDistAlpha = null;
    target.sbSpotIconSize = null;
    target.spLength = null;
    target.spSurface = null;
    target.spUtmDatum = null;
    target.swCrosshairTap = null;
    target.swInterDist = null;
    target.swPinSound = null;
    target.swSleepMode = null;
    target.swToolbarTrans = null;
    target.swUseShortLength = null;
    target.swUseShortSurface = null;
    target.swUserLocation = null;
    target.swGeodesic = null;
    target.swShowScalebar = null;
    target.swShowCompass = null;
    target.swPreviewCrosshairOp = null;
    target.swShowBuildings = null;
    target.swWifiOnly = null;
    target.swDownloadOfflineMaps = null;
    target.swUpdateOfflineMaps = null;
    target.swHDTiles = null;
    target.swHelpBox = null;
    target.btnClearCache = null;
    target.tvCacheSize = null;

    // Dropping the fragment reference both releases it and arms the guard above for any later
    // unbind call.
    this.target = null;
  }
}
