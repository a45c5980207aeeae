/*
 * Shows the map settings screen. It loads each control's state from the private preferences file
 * "prefs_settings" and writes user changes back to that file. Changes are also pushed to the
 * shared App object, to the current or all polygons, or to the hosting activity through
 * ActivitySettingsCommunicator. onCreateView binds the views, registers this fragment as listener,
 * then runs setupUi and loadSettings, which fill the controls with listeners muted so that
 * restoring state triggers no writes. Slider drags only redraw local previews in onSliderChange,
 * while onStopTrack commits the final value. The public methods update, reloadColors,
 * updateHelpSwitch and setIntermediateDistancesEnabled resync controls from outside.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialSlider;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.dorsadex.android.custom.AwesomeScrollView;
import com.dorsadex.android.custom.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for the settings of the maps
 */
public class SettingsFragment
		extends Fragment
		implements
		RadioGroup.OnCheckedChangeListener,
		View.OnClickListener,
		Spinner.OnItemSelectedListener,
		AwesomeScrollView.OnAwesomeScrollChangeListener,
		MaterialSlider.OnSliderChangeListener,
		Switch.OnCheckedChangeListener {

	/**
	 * Log tag used by onActivityCreated.
	 */
	public static final String TAG = "SettingsFragment";
	private static final int DEF_HUE = 0;
	/**
	 * Static but assigned per instance: the two hue defaults in onCreate and SPOT_SIZE_ADD in
	 * setupUi, so every instance shares the last computed values.
	 */
	private static int DEF_HUE_AREA, DEF_HUE_LINE, SPOT_SIZE_ADD;
	/**
	 * Upper bound of the alpha sliders, matching the 0..255 alpha channel that Color.argb and
	 * HSVToColor accept.
	 */
	private static final int ALPHA_MAX = 255;
	private static final int DEF_ALPHA = 127;
	private static final int DEF_WIDTH = 10;
	private static final int DEF_ALPHA_DESC = 200, DEF_ALPHA_DIST = 180;
	/**
	 * Maximum progress of the line width slider; with the stored width being progress + 1, widths
	 * run from 1 to 51.
	 */
	private static final int WIDTH_MAX = 50;
	/**
	 * Hue sliders run 0..360, the full hue circle that Color.HSVToColor expects.
	 */
	private static final int HUE_MAX = 360;
	/**
	 * Serves both as the text size slider maximum and as the offset added to its progress, so
	 * stored sizes span 12 to 24; a stored 15 shows as progress 3.
	 */
	private static final int TEXT_SIZE_MAX = 12;

	/**
	 * isViewCreated is set but not read in this class; the two isFirst flags let the first
	 * selection after a spinner is refilled skip app.reloadMeasures.
	 */
	private boolean isViewCreated = false, isFirstLengthSelect = true, isFirstSurfaceSelect = true;
	/**
	 * Last scroll offsets reported by onAwesomeScrollChange; reset to 0 in onCreateView and used
	 * by the scroll posted in onActivityCreated.
	 */
	private int scrollPositionX, scrollPositionY;
	/**
	 * Icon generators that render the sample description and distance labels shown beside their
	 * sliders; they keep the current size and alpha between slider events.
	 */
	private TextIconGenerator descLabel, distLabel;
	/**
	 * Tile cache folder whose size is re-measured after the cache is cleared.
	 */
	private File mTileCacheDir;
	/**
	 * Gate checked by both onCheckedChanged handlers: false while setupUi or reloadMeasureUnits
	 * restore control states, so those programmatic changes are not written back.
	 */
	private boolean isListenersEnabled;
	private SharedPreferences privatePrefs;
	/**
	 * The attached activity cast to its callback interface; receives map type, measure, color,
	 * toolbar, scale bar, location and crosshair events.
	 */
	private ActivitySettingsCommunicator ac;
	private App app;
	private AwesomeScrollView svMain;
	private SystemBarTintManager tintManager;

	/**
	 * Views below are injected by ButterKnife.bind in onCreateView and are null before that call.
	 */
	@BindView(R.id.setting_spinner_length)
	Spinner spLength;
	@BindView(R.id.setting_spinner_surface)
	Spinner spSurface;
	@BindView(R.id.setting_spinner_utm_datum)
	Spinner spUtmDatum;

	@BindView(R.id.setting_switch_crosshair_tap)
	Switch swCrosshairTap;
	@BindView(R.id.setting_switch_pin_sound)
	Switch swPinSound;
	@BindView(R.id.setting_switch_sleep_mode)
	Switch swSleepMode;
	@BindView(R.id.setting_switch_trans_toolbar)
	Switch swToolbarTrans;
	@BindView(R.id.setting_switch_use_short_length)
	Switch swUseShortLength;
	@BindView(R.id.setting_switch_use_short_surface)
	Switch swUseShortSurface;
	@BindView(R.id.setting_switch_show_scalebar)
	Switch swShowScalebar;
	@BindView(R.id.setting_switch_show_compass_pictures)
	Switch swShowCompass;
	@BindView(R.id.setting_switch_user_location)
	Switch swUserLocation;
	@BindView(R.id.setting_switch_intermediate_distances)
	Switch swInterDist;
	@BindView(R.id.setting_switch_geodesic)
	Switch swGeodesic;
	@BindView(R.id.setting_switch_buildings)
	Switch swShowBuildings;
	@BindView(R.id.setting_switch_wifi_only)
	Switch swWifiOnly;
	@BindView(R.id.setting_switch_auto_download_offline_maps)
	Switch swDownloadOfflineMaps;
	@BindView(R.id.setting_switch_auto_update_offline_maps)
	Switch swUpdateOfflineMaps;
	@BindView(R.id.setting_switch_hd_tiles)
	Switch swHDTiles;
	@BindView(R.id.setting_switch_help_box)
	Switch swHelpBox;
	@BindView(R.id.setting_switch_preview_crosshair_op)
	Switch swPreviewCrosshairOp;

	@BindView(R.id.setting_rg_coordinate_unit)
	AwesomeSegmentedGroup rgCoordinateType;
	@BindView(R.id.setting_rg_measure_unit)
	AwesomeSegmentedGroup rgMeasureUnit;
	@BindView(R.id.setting_rg_kind_map)
	AwesomeSegmentedGroup rgMapType;
	@BindView(R.id.setting_iv_desc_size)
	ImageView ivDescSize;
	@BindView(R.id.setting_iv_dist_size)
	ImageView ivDistSize;
	@BindView(R.id.setting_iv_area_color_trans)
	ImageView ivAreaSetting;
	@BindView(R.id.setting_iv_line_color_width)
	ImageView ivLineSetting;

	@BindView(R.id.setting_sb_desc_size)
	MaterialSlider sbDescSize;
	@BindView(R.id.setting_sb_desc_alpha)
	MaterialSlider sbDescAlpha;
	@BindView(R.id.setting_sb_spot_icon_size)
	MaterialSlider sbSpotIconSize;
	@BindView(R.id.setting_sb_dist_size)
	MaterialSlider sbDistSize;
	@BindView(R.id.setting_sb_dist_alpha)
	MaterialSlider sbDistAlpha;
	@BindView(R.id.setting_sb_line_width)
	MaterialSlider sbLineWidth;
	@BindView(R.id.setting_sb_line_color)
	MaterialSlider sbLineColor;
	@BindView(R.id.setting_sb_area_color)
	MaterialSlider sbAreaColor;
	@BindView(R.id.setting_sb_area_trans)
	MaterialSlider sbAreaTrans;

	@BindView(R.id.setting_rl_reset_crosshair)
	Button btnResetCrosshair;
	@BindView(R.id.setting_btn_clear_cache)
	Button btnClearCache;
	@BindView(R.id.setting_tv_cache_size)
	TextView tvCacheSize;

	/**
	 * Empty public constructor, as the framework needs one to recreate the fragment.
	 */
	public SettingsFragment() {
		super();
	}

	/**
	 * Factory that takes no arguments; settings come from preferences rather than from a bundle.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	/**
	 * Runs before onCreate, so app and ac are ready there. Throws ClassCastException if the
	 * application is not an App or the activity does not implement ActivitySettingsCommunicator.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		app = (App) context.getApplicationContext();
		ac = (ActivitySettingsCommunicator) context;
	}

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		// MODE_PRIVATE keeps the file readable only by this app; every handler in this class reads
		// and writes this same file.
		privatePrefs = getActivity().getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);
		tintManager = new SystemBarTintManager(getActivity());

		// Derives default hues: the area default is the hue of the app theme color, the line
		// default is the hue of #f44444, which is 0 since its green and blue parts are equal.
		float[] hsv = new float[3];
		Color.colorToHSV(app.themeColor, hsv);
		DEF_HUE_AREA = (int) hsv[0];
		Color.colorToHSV(Color.parseColor("#f44444"), hsv);
		DEF_HUE_LINE = (int) hsv[0];

		// Needs app from onAttach; the folder is only measured later, after a cache clear.
		mTileCacheDir = Constants.Dirs.getDiskCacheDir(app, "tiles");
	}

	/**
	 * Builds the view from scratch on each call, so the first-selection flags and scroll offsets
	 * are reset here.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		isViewCreated = false;
		isFirstLengthSelect = true;
		isFirstSurfaceSelect = true;

		// Inflated without a parent; the root must be an AwesomeScrollView or this cast fails.
		svMain = (AwesomeScrollView) inflater.inflate(R.layout.settings, null);
		scrollPositionX = 0;
		scrollPositionY = 0;

		// Binding must come before any listener is set, since the fields are null until now.
		ButterKnife.bind(this, svMain);

		svMain.setOnAwesomeScrollChangeListener(this);

		// The map type and coordinate groups and the switches keep this listener permanently;
		// their handlers rely on isListenersEnabled instead of being detached.
		rgMapType.setOnCheckedChangeListener(this);
		rgCoordinateType.setOnCheckedChangeListener(this);

		btnResetCrosshair.setOnClickListener(this);

		sbAreaColor.setOnSliderChangeListener(this);
		sbAreaTrans.setOnSliderChangeListener(this);
		sbDescSize.setOnSliderChangeListener(this);
		sbDistSize.setOnSliderChangeListener(this);
		sbDescAlpha.setOnSliderChangeListener(this);
		sbDistAlpha.setOnSliderChangeListener(this);
		sbSpotIconSize.setOnSliderChangeListener(this);
		sbLineColor.setOnSliderChangeListener(this);
		sbLineWidth.setOnSliderChangeListener(this);

		spUtmDatum.setOnItemSelectedListener(this);

		swCrosshairTap.setOnCheckedChangeListener(this);
		swInterDist.setOnCheckedChangeListener(this);
		swPinSound.setOnCheckedChangeListener(this);
		swSleepMode.setOnCheckedChangeListener(this);
		swToolbarTrans.setOnCheckedChangeListener(this);
		swUserLocation.setOnCheckedChangeListener(this);
		swShowBuildings.setOnCheckedChangeListener(this);
		swShowScalebar.setOnCheckedChangeListener(this);
		swShowCompass.setOnCheckedChangeListener(this);
		swPreviewCrosshairOp.setOnCheckedChangeListener(this);
		swWifiOnly.setOnCheckedChangeListener(this);
		swDownloadOfflineMaps.setOnCheckedChangeListener(this);
		swUpdateOfflineMaps.setOnCheckedChangeListener(this);
		swHDTiles.setOnCheckedChangeListener(this);
		swHelpBox.setOnCheckedChangeListener(this);

		btnClearCache.setOnClickListener(this);

		// setupUi restores control states first; loadSettings then applies the keep-screen-on
		// flag, the cache label and the unit spinner adapters.
		setupUi();
		loadSettings();

		// set layout margins(paddings) for translucent statusbar and navigationbar.
		SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
		// Adds the status bar inset to the existing top padding, but replaces the bottom padding
		// with the navigation bar inset.
		svMain.setPadding(
				svMain.getPaddingLeft(),
				svMain.getPaddingTop() + config.getPixelInsetTop(false),
				svMain.getPaddingRight(),
				config.getPixelInsetBottom());

		return svMain;
	}

	/**
	 * Marks the view as built; nothing in this class reads the flag.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		isViewCreated = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Keeps this fragment instance when the activity is recreated, so its fields survive a
		// configuration change.
		setRetainInstance(true);
		Logger.i(TAG, "onActivityCreated");

		// Posted to the view's queue so the scroll runs after the pending layout pass, when the
		// content has its size.
		svMain.post(new Runnable() {
			public void run() {

				svMain.scrollTo(scrollPositionX, scrollPositionY);
			}
		});
	}

	/**
	 * Only defers to the superclass; the bound views are not released here.
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	/**
	 * Listeners for the unit controls are removed at the start and restored at the end so that
	 * setSelection, check and setChecked below cause no writes.
	 */
	private void setupUi() {

		nullifyListeners();

		descLabel = new TextIconGenerator(getActivity());
		// Description labels use style 8 and distance labels style 4; both drop content padding so
		// the preview matches the label size.
		descLabel.setStyle(8);
		descLabel.setTextSize(privatePrefs.getInt("description-size", 15));
		descLabel.setAlpha(privatePrefs.getInt("description-alpha", DEF_ALPHA_DESC));
		descLabel.setContentPadding(0, 0, 0, 0);

		// Renders a sample description label at the stored size and alpha as the preview image.
		ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-0"));

		distLabel = new TextIconGenerator(getActivity());
		distLabel.setStyle(4);
		distLabel.setTextSize(privatePrefs.getInt("distance-size", 15));
		distLabel.setAlpha(privatePrefs.getInt("distance-alpha", 200));
		distLabel.setContentPadding(0, 0, 0, 0);

		ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));

		sbAreaColor.setMax(HUE_MAX);
		sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));

		sbLineColor.setMax(HUE_MAX);
		sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));

		sbAreaTrans.setMax(ALPHA_MAX);
		sbAreaTrans.setProgress(privatePrefs.getInt("area-trans", DEF_ALPHA));

		sbLineWidth.setMax(WIDTH_MAX);
		sbLineWidth.setProgress(privatePrefs.getInt("line-width", DEF_WIDTH));

		sbDescSize.setMax(TEXT_SIZE_MAX);
		// Slider shows size minus 12; with the default 15 the progress is 3.
		sbDescSize.setProgress(privatePrefs.getInt("description-size", 15) - TEXT_SIZE_MAX);

		sbDescAlpha.setMax(ALPHA_MAX);
		sbDescAlpha.setProgress(privatePrefs.getInt("description-alpha", DEF_ALPHA_DESC));

		sbDistSize.setMax(TEXT_SIZE_MAX);
		sbDistSize.setProgress(privatePrefs.getInt("distance-size", 14) - TEXT_SIZE_MAX);

		sbDistAlpha.setMax(ALPHA_MAX);
		sbDistAlpha.setProgress(privatePrefs.getInt("distance-alpha", DEF_ALPHA_DIST));

		// Spot icon sizes are in pixels: slider max is 40dp and progress is size minus 20dp, so
		// stored sizes span 20dp to 60dp, and the 50dp default starts at 30dp of progress.
		sbSpotIconSize.setMax(Utils.convertDipToPixels(app, 40));
		SPOT_SIZE_ADD = Utils.convertDipToPixels(app, 20);
		final int defaultSpotIconSize = Utils.convertDipToPixels(app, 50);
		sbSpotIconSize.setProgress(privatePrefs.getInt("spot-icon-size", defaultSpotIconSize) - SPOT_SIZE_ADD);

		swCrosshairTap.setChecked(privatePrefs.getBoolean("crosshair-tap", true));
		swInterDist.setChecked(privatePrefs.getBoolean("intermediate-distances", true));
		swPinSound.setChecked(privatePrefs.getBoolean("pin-sound", true));
		swSleepMode.setChecked(privatePrefs.getBoolean("sleep-mode", true));
		swToolbarTrans.setChecked(privatePrefs.getBoolean("transparent-toolbar", false));
		swUseShortLength.setChecked(privatePrefs.getBoolean("use-short-length", false));
		swUseShortSurface.setChecked(privatePrefs.getBoolean("use-short-surface", false));
		swGeodesic.setChecked(privatePrefs.getBoolean("is-geodesic", false));
		swShowBuildings.setChecked(privatePrefs.getBoolean("show-buildings", false));
		swUserLocation.setChecked(privatePrefs.getBoolean("show-user-location", true));
		swShowScalebar.setChecked(privatePrefs.getBoolean("show-scale-bar", true));
		swShowCompass.setChecked(privatePrefs.getBoolean("show-compass-in-pics", true));
		swPreviewCrosshairOp.setChecked(privatePrefs.getBoolean("preview-crosshair-operation", false));
		swWifiOnly.setChecked(privatePrefs.getBoolean("download-wifi-only", false));
		swDownloadOfflineMaps.setChecked(privatePrefs.getBoolean("auto-download-offline-maps", true));
		swUpdateOfflineMaps.setChecked(privatePrefs.getBoolean("auto-update-offline-maps", true));
		swHDTiles.setChecked(privatePrefs.getBoolean("hd-tiles", false));
		swHelpBox.setChecked(privatePrefs.getBoolean("is-slideme-help", true));

		// Copies the three unit indexes into App so other code sees them; reloadMeasureUnits later
		// reads the length and surface indexes from here.
		app.mMeasureUnit = privatePrefs.getInt("measure-unit", 0);
		app.mLengthUnit = privatePrefs.getInt("length-unit", 0);
		app.mSurfaceUnit = privatePrefs.getInt("surface-unit", 0);

		// Any stored measure unit other than metric checks the imperial button.
		rgMeasureUnit.check(app.mMeasureUnit == Constants.MeasureUnits.UNIT_METRIC ? R.id.btn_metric : R.id.btn_imperial);
		spLength.setSelection(app.mLengthUnit);
		spSurface.setSelection(app.mSurfaceUnit);

		int checkedId;
		// Unknown stored values fall back to satellite; the default is the map, as in App.
		switch (privatePrefs.getInt("map-type", 0)) {
			case Constants.MapType.TYPE_MAP:
				checkedId = R.id.btn_map;
				break;
			default:
			case Constants.MapType.TYPE_SATELLITE:
				checkedId = R.id.btn_satellite;
				break;
			case Constants.MapType.TYPE_HYBRID:
				checkedId = R.id.btn_hybrid;
				break;
			case Constants.MapType.TYPE_TERRAIN:
				checkedId = R.id.btn_terrain;
				break;
		}
		rgMapType.check(checkedId);

		// Unknown stored coordinate units fall through to the decimal button.
		switch (privatePrefs.getInt("coordinate-unit", 0)) {
			default:
			case Constants.CoordinateUnit.UNIT_DECIMAL:
				checkedId = R.id.btn_decimal;
				break;
			case Constants.CoordinateUnit.UNIT_DMS:
				checkedId = R.id.btn_dms;
				break;
			case Constants.CoordinateUnit.UNIT_DM:
				checkedId = R.id.btn_dm;
				break;
			case Constants.CoordinateUnit.UNIT_UTM:
				checkedId = R.id.btn_utm;
				break;
			case Constants.CoordinateUnit.UNIT_OS:
				checkedId = R.id.btn_os;
				break;
		}
		rgCoordinateType.check(checkedId);

		// Spinner order must match Constants.Ellipsoide.EQUATORIAL_RADIUS, since onItemSelected
		// indexes that array by position.
		final ArrayAdapter<String> adapterDatum = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.utm_datums));
		spUtmDatum.setAdapter(adapterDatum);
		// Restores the saved datum position, 0 when none is stored.
		spUtmDatum.setSelection(privatePrefs.getInt("utm-datum-index", 0));

		// reloadColors overwrites the four color and width slider positions set above with its own
		// values.
		reloadColors();
		setListeners();
	}

	/**
	 * Applies settings that affect the window and unit spinners rather than single controls.
	 */
	private void loadSettings() {

		// FLAG_KEEP_SCREEN_ON holds the screen on while this window is visible; it is on by
		// default.
		if (privatePrefs.getBoolean("sleep-mode", true))
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		updateTileCacheSize();
		reloadMeasureUnits();
	}

	/**
	 * Shows the tile usage and free space from AwesomeTile as "used/free".
	 */
	private void updateTileCacheSize() {

		long usedSize = AwesomeTile.getTotalSize();
		long freeSpace = AwesomeTile.getFreeSpace();

		tvCacheSize.setText(Utils.humanReadableByteCount(usedSize, true) + "/" +
				Utils.humanReadableByteCount(freeSpace, true));
	}

	/**
	 * Refills both unit spinners with the arrays of the current measure system. The first
	 * selection event after this only updates the unit, because the isFirst flags skip
	 * app.reloadMeasures.
	 */
	private void reloadMeasureUnits() {

		nullifyListeners();

		isFirstLengthSelect = true;
		isFirstSurfaceSelect = true;

		ArrayAdapter<String> adapterLength = null;
		ArrayAdapter<String> adapterSurface = null;

		// A measure unit other than metric or imperial leaves both adapters null.
		switch (app.mMeasureUnit) {
			case Constants.MeasureUnits.UNIT_METRIC:
				adapterLength = new ArrayAdapter<String>(
						getActivity(),
						R.layout.spinner_dropdown_item,
						getResources().getStringArray(R.array.metric_length_units));
				adapterSurface = new ArrayAdapter<String>(
						getActivity(),
						R.layout.spinner_dropdown_item,
						getResources().getStringArray(R.array.metric_surface_units));
				break;
			case Constants.MeasureUnits.UNIT_IMPERIAL:
				adapterLength = new ArrayAdapter<String>(
						getActivity(),
						R.layout.spinner_dropdown_item,
						getResources().getStringArray(R.array.imperial_length_units));
				adapterSurface = new ArrayAdapter<String>(
						getActivity(),
						R.layout.spinner_dropdown_item,
						getResources().getStringArray(R.array.imperial_surface_units));
				break;
		}

		spLength.removeAllViews();
		spSurface.removeAllViews();

		spLength.setAdapter(adapterLength);
		spSurface.setAdapter(adapterSurface);
		// Restores the indexes from App; after a system change onCheckedChanged has set them to 0
		// first.
		spLength.setSelection(app.mLengthUnit);
		spSurface.setSelection(app.mSurfaceUnit);

		setListeners();
	}

	/**
	 * Syncs the color and width sliders and their previews with stored values. It detaches the
	 * four slider listeners meanwhile so that setProgress makes no preview redraw.
	 */
	public void reloadColors() {

		sbAreaColor.setOnSliderChangeListener(null);
		sbLineColor.setOnSliderChangeListener(null);
		sbAreaTrans.setOnSliderChangeListener(null);
		sbLineWidth.setOnSliderChangeListener(null);

		final int lineWidth = privatePrefs.getInt("line-width", DEF_WIDTH);
		sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));
		sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));
		sbAreaTrans.setProgress(privatePrefs.getInt("area-trans", DEF_ALPHA));
		// Stored width is progress + 1, so 1 is taken off to get the slider position.
		sbLineWidth.setProgress(lineWidth - 1);

		// Preview fills come from the stored full ARGB colors, not from the hue progress values.
		final int areaColor = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
		ivAreaSetting.setBackgroundColor(areaColor);
		final int lineColor = privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());
		ivLineSetting.setBackgroundColor(lineColor);

		// Requires ivLineSetting to sit in a RelativeLayout; the preview line height follows the
		// stored width.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLineSetting.getLayoutParams();
		params.height = lineWidth + 1;
		ivLineSetting.setLayoutParams(params);

		sbAreaColor.setOnSliderChangeListener(this);
		sbLineColor.setOnSliderChangeListener(this);
		sbAreaTrans.setOnSliderChangeListener(this);
		sbLineWidth.setOnSliderChangeListener(this);
	}

	/**
	 * Detaches only the unit-related controls and clears the gate; the other switches and groups
	 * stay attached but are silenced by isListenersEnabled.
	 */
	private void nullifyListeners() {

		isListenersEnabled = false;
		rgMeasureUnit.setOnCheckedChangeListener(null);
		spLength.setOnItemSelectedListener(null);
		spSurface.setOnItemSelectedListener(null);
		swUseShortLength.setOnCheckedChangeListener(null);
		swUseShortSurface.setOnCheckedChangeListener(null);
		swGeodesic.setOnCheckedChangeListener(null);
	}

	/**
	 * Counterpart of nullifyListeners; must run after every nullifyListeners call or unit changes
	 * stop reaching the handlers.
	 */
	private void setListeners() {

		isListenersEnabled = true;
		rgMeasureUnit.setOnCheckedChangeListener(this);
		spLength.setOnItemSelectedListener(this);
		spSurface.setOnItemSelectedListener(this);
		swUseShortLength.setOnCheckedChangeListener(this);
		swUseShortSurface.setOnCheckedChangeListener(this);
		swGeodesic.setOnCheckedChangeListener(this);
	}

	/**
	 * Resyncs the map type buttons and both hue sliders from preferences without detaching any
	 * listener.
	 */
	public void update() {

		int checkedId;
		switch (privatePrefs.getInt("map-type", 0)) {
			case Constants.MapType.TYPE_MAP:
				checkedId = R.id.btn_map;
				break;
			default:
			case Constants.MapType.TYPE_SATELLITE:
				checkedId = R.id.btn_satellite;
				break;
			case Constants.MapType.TYPE_HYBRID:
				checkedId = R.id.btn_hybrid;
				break;
			case Constants.MapType.TYPE_TERRAIN:
				checkedId = R.id.btn_terrain;
				break;
		}
		rgMapType.check(checkedId);
		sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));
		sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));
	}

	/**
	 * Handles the three segmented groups; nothing happens while isListenersEnabled is false.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (isListenersEnabled)
			switch (group.getId()) {
				case R.id.setting_rg_kind_map:
					// The map type is applied through App and the activity is notified, but only
					// while a map exists; otherwise the choice is dropped.
					if (app.mMap != null) {
						if (checkedId == R.id.btn_map)
							app.setMapType(Constants.MapType.TYPE_MAP);
						else if (checkedId == R.id.btn_terrain)
							app.setMapType(Constants.MapType.TYPE_TERRAIN);
						else if (checkedId == R.id.btn_satellite)
							app.setMapType(Constants.MapType.TYPE_SATELLITE);
						else if (checkedId == R.id.btn_hybrid)
							app.setMapType(Constants.MapType.TYPE_HYBRID);

						ac.onMapTypeChanged();
					}
					break;
				case R.id.setting_rg_coordinate_unit:
					// An unmatched button id leaves the unit as UTM; the choice is only stored.
					int cUnit = Constants.CoordinateUnit.UNIT_UTM;

					if (checkedId == R.id.btn_decimal)
						cUnit = Constants.CoordinateUnit.UNIT_DECIMAL;
					else if (checkedId == R.id.btn_dms)
						cUnit = Constants.CoordinateUnit.UNIT_DMS;
					else if (checkedId == R.id.btn_dm)
						cUnit = Constants.CoordinateUnit.UNIT_DM;
					else if (checkedId == R.id.btn_utm)
						cUnit = Constants.CoordinateUnit.UNIT_UTM;
					else if (checkedId == R.id.btn_os)
						cUnit = Constants.CoordinateUnit.UNIT_OS;

					privatePrefs.edit().putInt("coordinate-unit", cUnit).commit();

					break;
				case R.id.setting_rg_measure_unit:
					int measureUnit = Constants.MeasureUnits.UNIT_METRIC;

					if (checkedId == R.id.btn_metric)
						measureUnit = Constants.MeasureUnits.UNIT_METRIC;
					else if (checkedId == R.id.btn_imperial)
						measureUnit = Constants.MeasureUnits.UNIT_IMPERIAL;

					// Switching system resets the length and surface indexes to 0, since the other
					// system's arrays may differ in length. App fields are set before
					// reloadMeasureUnits, which reads them to select spinner items.
					privatePrefs.edit().putInt("measure-unit", measureUnit).commit();
					app.mMeasureUnit = measureUnit;
					privatePrefs.edit().putInt("length-unit", 0).commit();
					app.mLengthUnit = 0;
					privatePrefs.edit().putInt("surface-unit", 0).commit();
					app.mSurfaceUnit = 0;
					reloadMeasureUnits();
					ac.onMeasureChanged();
					app.reloadMeasures();
					break;
				default:
					break;
			}
	}

	/**
	 * Handles the crosshair reset and cache clear buttons.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.setting_rl_reset_crosshair:
				ac.onCrosshairReset();
				break;
			case R.id.setting_btn_clear_cache:
				// Cache is cleared only when a tile provider exists; the label then shows whole
				// megabytes, e.g. 3,500,000 bytes divides to 3417 KB and then to 3 MB.
				if (app.mTileProvider != null) {
					app.mTileProvider.clearTileCache();
					long size = Utils.getFolderSize(mTileCacheDir) / 1024l / 1024l;
					tvCacheSize.setText(size + " MB");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Keeps the previous offsets reported by the scroll view, not the new x and y.
	 */
	@Override
	public void onAwesomeScrollChange(AwesomeScrollView scrollView, int x, int y, int oldx, int oldy) {

		scrollPositionX = oldx;
		scrollPositionY = oldy;
	}

	/**
	 * Not gated by isListenersEnabled; the length and surface spinners are instead detached while
	 * being refilled.
	 */
	@Override
	public void onItemSelected(Spinner parent, View view, int position, long itemId) {

		if (parent != null)
			switch (parent.getId()) {
				case R.id.setting_spinner_length:
					// Each selection is stored and copied to App. The first event after a refill
					// skips app.reloadMeasures but still notifies the activity, then clears the
					// flag.
					privatePrefs.edit().putInt("length-unit", position).commit();
					app.mLengthUnit = position;

					if (!isFirstLengthSelect)
						app.reloadMeasures();
					ac.onMeasureChanged();
					isFirstLengthSelect = false;
					break;
				case R.id.setting_spinner_surface:
					privatePrefs.edit().putInt("surface-unit", position).commit();
					app.mSurfaceUnit = position;

					if (!isFirstSurfaceSelect)
						app.reloadMeasures();
					ac.onMeasureChanged();
					isFirstSurfaceSelect = false;
					break;
				case R.id.setting_spinner_utm_datum:
					privatePrefs.edit().putInt("utm-datum-index", position).commit();
					// Sets the earth radius used by SphericalUtil to the chosen datum's equatorial
					// radius, then recomputes measures; the position must be a valid index of that
					// array.
					SphericalUtil.setEarthRadiusMajor(Constants.Ellipsoide.EQUATORIAL_RADIUS[position]);
					app.reloadMeasures();
					break;
			}
	}

	/**
	 * Live preview while a slider moves; nothing is stored here, as onStopTrack commits the value.
	 */
	@Override
	public void onSliderChange(MaterialSlider slider, int progress, boolean fromUser) {

		if (slider == sbAreaColor) {
			final int areaColor = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
			// Keeps the stored fill alpha and uses full saturation and value, e.g. progress 120
			// gives pure green at the stored alpha.
			ivAreaSetting.setBackgroundColor(Color.HSVToColor(Color.alpha(areaColor), new float[]{progress, 1.0f, 1.0f}));
		} else if (slider == sbLineColor) {
			final int lineColor = privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());
			// Line preview is always opaque at the chosen hue.
			ivLineSetting.setBackgroundColor(Color.HSVToColor(255, new float[]{progress, 1.0f, 1.0f}));
		} else if (slider == sbAreaTrans) {
			final int areaTrans = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
			// Keeps the stored fill RGB and swaps in the slider value as alpha, e.g. 127 over
			// opaque red gives 0x7FFF0000.
			ivAreaSetting.setBackgroundColor(Color.argb(progress, Color.red(areaTrans), Color.green(areaTrans), Color.blue(areaTrans)));
		} else if (slider == sbLineWidth) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLineSetting.getLayoutParams();
			params.height = progress + 1;
			ivLineSetting.setLayoutParams(params);
		} else if (slider == sbDescSize) {
			// Progress 0 maps to text size 12; the sample label is re-rendered after each change.
			descLabel.setTextSize(progress + TEXT_SIZE_MAX);
			ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-0"));
		} else if (slider == sbDescAlpha) {
			descLabel.setAlpha(progress);
			ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-0"));
		} else if (slider == sbDistSize) {
			distLabel.setTextSize(progress + TEXT_SIZE_MAX);
			ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));
		} else if (slider == sbDistAlpha) {
			distLabel.setAlpha(progress);
			ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));
		}
	}

	/**
	 * Commits the final slider value when dragging ends. Color and width go to the current polygon
	 * only, while label sizes and alphas go to every polygon App returns.
	 */
	@Override
	public void onStopTrack(MaterialSlider slider, int progress) {

		AwesomePolygon polygon = app.mCurrentPolygon;
		ArrayList<AwesomePolygon> polys = app.getPolygons();

		// Base fill comes from the current polygon when there is one, so the hue and alpha changes
		// keep that polygon's other channel.
		int areaColor = polygon != null ? polygon.getFillColor() : privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));

		if (slider == sbAreaColor) {
			final int color = Color.HSVToColor(Color.alpha(areaColor), new float[]{progress, 1.0f, 1.0f});

			if (polygon != null)
				polygon.setFillColor(color);

			// Both the full color and the raw hue progress are stored; reloadColors and update
			// read the progress for the slider and the color for the preview.
			privatePrefs.edit().
					putInt("area-color", color).
					putInt("area-color-progress", progress).commit();
			ac.onColorsChanged();
		} else if (slider == sbLineColor) {
			final int color = Color.HSVToColor(255, new float[]{progress, 1.0f, 1.0f});

			if (polygon != null)
				polygon.setStrokeColor(color);

			privatePrefs.edit().
					putInt("line-color", color).
					putInt("line-color-progress", progress).commit();
			ac.onColorsChanged();
		} else if (slider == sbAreaTrans) {
			int color = Color.argb(progress, Color.red(areaColor), Color.green(areaColor), Color.blue(areaColor));

			if (polygon != null)
				polygon.setFillColor(color);

			privatePrefs.edit().
					putInt("area-color", color).
					putInt("area-trans", progress).commit();
			ac.onColorsChanged();
		} else if (slider == sbLineWidth) {
			// Stored width is progress + 1; reloadColors takes the 1 off again.
			privatePrefs.edit().putInt("line-width", progress + 1).commit();

			if (polygon != null)
				polygon.setStrokeWidth(progress + 1);
			ac.onColorsChanged();
		} else if (slider == sbDescSize) {
			// Stored size includes the 12 offset, so setupUi subtracts it when restoring.
			privatePrefs.edit().putInt("description-size", progress + TEXT_SIZE_MAX).commit();
			if (polys != null)
				for (AwesomePolygon poly : polys)
					poly.setDescriptionTextSize(progress + TEXT_SIZE_MAX);
		} else if (slider == sbDescAlpha) {
			privatePrefs.edit().putInt("description-alpha", progress).commit();

			if (polys != null)
				for (AwesomePolygon poly : polys)
					poly.setDescriptionLabelAlpha(progress);
		} else if (slider == sbDistSize) {
			privatePrefs.edit().putInt("distance-size", progress + TEXT_SIZE_MAX).commit();

			if (polys != null)
				for (AwesomePolygon poly : polys)
					poly.setDistancesTextSize(progress + TEXT_SIZE_MAX);
		} else if (slider == sbDistAlpha) {
			privatePrefs.edit().putInt("distance-alpha", progress).commit();

			if (polys != null)
				for (AwesomePolygon poly : polys)
					poly.setDistanceLabelsAlpha(progress);
		} else if (slider == sbSpotIconSize) {
			// Stored in pixels with the 20dp offset added back; each spot then rebuilds its icon.
			privatePrefs.edit().putInt("spot-icon-size", SPOT_SIZE_ADD + progress).commit();

			ArrayList<Spot> spots = app.getSpots();

			if (spots != null)
				for (Spot spot : spots)
					spot.updateIcon();
		}
	}

	/**
	 * Resyncs the help switch from preferences with its listener detached, so the change is not
	 * written back.
	 */
	public void updateHelpSwitch() {

		swHelpBox.setOnCheckedChangeListener(null);
		swHelpBox.setChecked(privatePrefs.getBoolean("is-slideme-help", true));
		swHelpBox.setOnCheckedChangeListener(this);
	}

	/**
	 * Handles every switch; nothing happens while isListenersEnabled is false. Most cases store
	 * the value, some also update App, the map, the window or the activity.
	 */
	@Override
	public void onCheckedChanged(Switch view, boolean isChecked) {

		if (isListenersEnabled)
			switch (view.getId()) {
				case R.id.setting_switch_crosshair_tap:
					privatePrefs.edit().putBoolean("crosshair-tap", isChecked).commit();
					break;
				case R.id.setting_switch_intermediate_distances:
					privatePrefs.edit().putBoolean("intermediate-distances", isChecked).commit();

					if (app.mCurrentPolygon != null)
						app.mCurrentPolygon.setDistancesVisible(isChecked);
					break;
				// These three cases change only the current polygon and store nothing.
				case R.id.setting_switch_pins:
					if (app.mCurrentPolygon != null)
						app.mCurrentPolygon.setPinsVisible(isChecked, true);
					break;
				case R.id.setting_switch_area_measure:
					if (app.mCurrentPolygon != null) {
						// Both measure flags take effect only after updateTitleLabel redraws the
						// title.
						app.mCurrentPolygon.showAreaMeasure = isChecked;
						app.mCurrentPolygon.updateTitleLabel();
					}
					break;
				case R.id.setting_switch_perimeter_measure:
					if (app.mCurrentPolygon != null) {
						app.mCurrentPolygon.showPerimeterMeasure = isChecked;
						app.mCurrentPolygon.updateTitleLabel();
					}
					break;
				case R.id.setting_switch_pin_sound:
					privatePrefs.edit().putBoolean("pin-sound", isChecked).commit();
					break;
				case R.id.setting_switch_sleep_mode:
					privatePrefs.edit().putBoolean("sleep-mode", isChecked).commit();

					// Applied at once to this window, matching what loadSettings does at startup.
					if (isChecked)
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case R.id.setting_switch_trans_toolbar:
					privatePrefs.edit().putBoolean("transparent-toolbar", isChecked).commit();

					ac.onTransparentToolbar(isChecked);
					break;
				case R.id.setting_switch_use_short_length:
					privatePrefs.edit().putBoolean("use-short-length", isChecked).commit();

					app.reloadMeasures();
					ac.onMeasureChanged();
					break;
				case R.id.setting_switch_use_short_surface:
					privatePrefs.edit().putBoolean("use-short-surface", isChecked).commit();

					app.reloadMeasures();
					ac.onMeasureChanged();
					break;
				case R.id.setting_switch_show_scalebar:
					privatePrefs.edit().putBoolean("show-scale-bar", isChecked).commit();

					ac.onShowScaleBar(isChecked);
					break;
				case R.id.setting_switch_show_compass_pictures:
					privatePrefs.edit().putBoolean("show-compass-in-pics", isChecked).commit();
					break;
				case R.id.setting_switch_preview_crosshair_op:
					privatePrefs.edit().putBoolean("preview-crosshair-operation", isChecked).commit();
					break;
				case R.id.setting_switch_user_location:
					privatePrefs.edit().putBoolean("show-user-location", isChecked).commit();

					ac.onMyLocationEnabled(isChecked);
					break;
				case R.id.setting_switch_geodesic:
					privatePrefs.edit().putBoolean("is-geodesic", isChecked).commit();
					app.setGeodesic(isChecked);
					break;
				case R.id.setting_switch_buildings:
					privatePrefs.edit().putBoolean("show-buildings", isChecked).commit();

					if (app.mMap != null) {
						// Indoor maps and 3D buildings share one switch; skipped when no map
						// exists.
						app.mMap.setIndoorEnabled(isChecked);
						app.mMap.setBuildingsEnabled(isChecked);
					}
					break;
				case R.id.setting_switch_wifi_only:
					privatePrefs.edit().putBoolean("download-wifi-only", isChecked).commit();
					break;
				case R.id.setting_switch_auto_download_offline_maps:
					// This switch and the HD tiles switch also update App fields, so the change
					// applies without reloading preferences.
					app.mIsCacheTile = isChecked;
					privatePrefs.edit().putBoolean("auto-download-offline-maps", isChecked).commit();
					break;
				case R.id.setting_switch_auto_update_offline_maps:
					privatePrefs.edit().putBoolean("auto-update-offline-maps", isChecked).commit();
					break;
				case R.id.setting_switch_hd_tiles:
					app.mHDTiles = isChecked;
					privatePrefs.edit().putBoolean("hd-tiles", isChecked).commit();
					break;
				case R.id.setting_switch_help_box:
					privatePrefs.edit().putBoolean("is-slideme-help", isChecked).commit();
					break;
				default:
					break;
			}
	}

	/**
	 * Sets the switch without triggering the handler, so neither preferences nor the polygon are
	 * updated by this call.
	 */
	public void setIntermediateDistancesEnabled(boolean enable) {

		swInterDist.setOnCheckedChangeListener(null);
		swInterDist.setCheckedImmediately(enable);
		swInterDist.setOnCheckedChangeListener(this);
	}
}
