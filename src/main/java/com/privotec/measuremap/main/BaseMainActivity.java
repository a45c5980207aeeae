/*
 * Runs the main map screen. On it, geometry is drawn at a draggable crosshair, by stylus or S Pen
 * strokes, or from track-mode locations; spots are placed, searched places are shown and the extra
 * maps can be bought. Most of the state it acts on lives in App: the map, the geometry list
 * guarded by app.mLocker, and the polygon being drawn, app.mCurrentPolygon. onCreate binds views,
 * listeners, location and billing; the map arrives later through AwesomeMapFragment.onMapReady
 * into onMapInitialized, which wires the camera, adds the settings and loads stored geometries.
 * Undo replays the database's undolog and redraws from the stored rows.
 */
package com.privotec.measuremap.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.support.v4.view.MenuItemCompat;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.privotec.measuremap.fragments.CloudDialogFragment;
import com.privotec.measuremap.fragments.GeometriesDialogFragment;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.clustering.ClusterManager;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.AwesomeInfoWindowAdapter;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSpenView;
import com.privotec.measuremap.custom.AwesomeStylusView;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.trackmode.AwesomeTrackBtn;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.fragments.BufferDialogFragment;
import com.privotec.measuremap.fragments.DeleteMBTilesDialogFragment;
import com.privotec.measuremap.fragments.ExportDialogFragment;
import com.privotec.measuremap.fragments.FileBrowserFragment;
import com.privotec.measuremap.fragments.ColorPickerPopupWindow;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.fragments.TrackModeDialogFragment;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.inapppurchase.Purchase;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivityMapCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.utils.Constants.CrosshairMode;
import com.privotec.measuremap.utils.Constants.CrosshairOp;
import com.privotec.measuremap.utils.Constants.DrawModeType;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * The main screen: a map with a draggable crosshair whose operation (Constants.CrosshairOp) the
 * magic button applies at the crosshair; sliding the magic button changes the operation and a
 * long press locks the polygon being drawn.
 */
public class BaseMainActivity extends BaseActivity implements ActivitySettingsCommunicator,
        ActivityAppCommunicator, ActivityMapCommunicator, TrackModeDialogFragment.OnTrackModeListener, ActivitySearchDropdownCommunicator {

    private static final String TAG = "MainActivity";
    private static final String DEF_SPOT_NAME = "Spot-";
    private static final String ACTION = "com.privotec.measuremappro.action.";
    /** Operations the magic button steps through when slid, in polygon mode. */
    private static final int[] SLIDE_OPS = {CrosshairOp.OP_ADD, CrosshairOp.OP_INSERT, CrosshairOp.OP_MOVE,
            CrosshairOp.OP_DELETE, CrosshairOp.OP_INFO, CrosshairOp.OP_SHAPE_RECTANGLE,
            CrosshairOp.OP_SHAPE_CIRCLE, CrosshairOp.OP_SPLIT_POLYGON};

    /**
     * Filled by ButterKnife.bind in onCreate, which must follow setContentView; these fields are
     * null before it.
     */
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.map_wrapper) MapWrapperLayout mMapWrapperLayout;
    @BindView(R.id.crosshair) CrosshairRelativeLayout rlCrosshair;
    @BindView(R.id.crosshair_iv) ImageView ivCrosshair;
    @BindView(R.id.magic_button) AwesomeMagicButton btnMagic;
    @BindView(R.id.crosshair_mode_btn) ImageButton btnCrosshairMode;

    App app;
    SharedPreferences privatePrefs;
    /**
     * Found once in onCreate from the layout; its public fields carry the drawing and track-mode
     * state read throughout this class.
     */
    AwesomeMapFragment mMapFragment;
    AwesomeInfoWindowAdapter mInfoWindowAdapter;
    /** The places client of the toolbar search. */
    private GoogleApiClient mGoogleApiClient;
    private MenuItem mSearchItem;
    ImageButton btnMyLocation;
    AwesomeTrackBtn btnTrack;
    /** The fix of the last track-mode point, null until track mode adds one. */
    private Location mLastTrackFix;
    /**
     * Toggled by a long press on the track button; while set, track locations are ignored and no
     * points are added.
     */
    private boolean mTrackPaused;
    AwesomeScaleBar mScaleBar;
    ColorPickerButtonView mColorPickerBtn;
    /** Holds the settings, made with the map and shown from the menu. */
    View mSettingsContainer;
    private ColorPickerPopupWindow mColorPicker;
    AwesomeSpenView mSpenView;
    /** The S Pen is out of its slot (told by PenDetachmentListener). */
    boolean mSpenDetached;
    Tutorials mTutorials;
    /** In-app billing; null once disposed. */
    IabHelper mInAppHelper;
    /** Set only by a verified purchase of BuildConfig.SKU_EXTRA_MAPS (or its cloud record). */
    boolean mExtraMapsPurchased;
    MapExtensionsPicker mMapExtensionsPicker;

    private CrosshairOperationDrawable mCrosshairDrawable;
    /**
     * One of Constants.CrosshairOp, set only through setCrosshairOperation so that the drawable,
     * selection and preview change with it.
     */
    private int mCrosshairOp = CrosshairOp.OP_ADD;
    /**
     * MODE_POLYGON or MODE_SPOT, stored under KEY_CROSSHAIR_MODE; in spot mode every crosshair
     * action places a spot whatever the operation.
     */
    private int mCrosshairMode;
    /** Point picked by the first tap of a move or split. */
    private AwesomePoint mSelectedPoint;
    /**
     * At most one preview polygon is on the map at a time, because showAddPreview removes the old
     * one before adding a new one.
     */
    private Polygon mPreview;
    /** Screen distance within which a point counts as under the crosshair. */
    private int mTouchRadius;
    /**
     * Horizontal distance of the current magic-button drag already used up by operation steps;
     * reset to 0 on each touch down.
     */
    private float mSlideStart;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Each action is the ACTION prefix plus a name, so cutting ACTION.length() characters
            // leaves the name, e.g. the PLAY_SOUND broadcast gives "PLAY_SOUND".
            String action = i.getAction().substring(ACTION.length());
            if (action.equals("SHOW_DIALOG")) {
                showMessageDialog(i.getStringExtra("title"), i.getStringExtra("message"),
                        i.getStringExtra("dialogPositiveText"), i.getStringExtra("dialogNegativeText"));
            } else if (action.equals("CHANGE_CROSSHAIR_MODE")) {
                // The mode switch comes first because setCrosshairMode resets the operation to
                // OP_ADD; the operation carried in the "/crosshairMode" extra is then applied over
                // it, falling back to OP_ADD when absent.
                setCrosshairMode(CrosshairMode.MODE_POLYGON);
                setCrosshairOperation(i.getIntExtra("/crosshairMode", CrosshairOp.OP_ADD));
            } else if (action.equals("PLAY_SOUND")) {
                // Falls back to the tick sound when no "/soundType" extra is given.
                playSound(i.getIntExtra("/soundType", R.raw.tick));
            } else if (action.equals("CHECK_POLYGON_CONTAINED")) {
                // A missing "/polygonId" reads as -1; askMakeHole does nothing when it gets a null
                // polygon.
                askMakeHole(app.getPolygonById(i.getIntExtra("/polygonId", -1)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        privatePrefs = app.privatePrefs;
        // Each creation of this screen gives App a fresh Dropbox API with a new session built from
        // the BuildConfig key pair.
        app.mDropboxApi = new DropboxAPI<>(new AndroidAuthSession(new AppKeyPair(BuildConfig.DROPBOX_API_KEY, BuildConfig.DROPBOX_API_SECRET)));
        setContentView(R.layout.activity_main);
        // Binding has to follow setContentView, since it looks the annotated views up in the
        // inflated layout.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        app.initFirebase();
        // The Places client serves the toolbar search through getGoogleApiClient and
        // queryPlacesDetails; onDestroy disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Places.GEO_DATA_API).build();
        mGoogleApiClient.connect();
        mMapFragment = (AwesomeMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Half the crosshair's size in pixels. A point counts as under the crosshair within this
        // screen distance, and the magic button steps its operation each time a drag passes it; a
        // 48 px crosshair gives 24 px.
        mTouchRadius = getResources().getDimensionPixelSize(R.dimen.crosshair_wh) / 2;
        mScaleBar = (AwesomeScaleBar) findViewById(R.id.scale_bar);
        mSettingsContainer = findViewById(R.id.settings_container);
        // A stylus draws free-hand over the map while fingers still move it; so does the S Pen once
        // taken out (PenDetachmentListener).
        DrawModeListener drawModeListener = new DrawModeListener(this);
        // The stylus view takes stylus events only and handles touches from the start; both draw
        // views share one DrawModeListener.
        AwesomeStylusView stylusView = (AwesomeStylusView) findViewById(R.id.stylus_view);
        stylusView.setStylusOnly(true);
        stylusView.setHandleTouch(true);
        stylusView.setOnActionListener(drawModeListener);
        stylusView.setOnHoverListener(new HoverPreviewListener(this));
        // Unlike the stylus view, the S Pen view does not handle touches here; setPenDrawMode
        // turns that on and setCrosshairDrawMode turns it off again.
        mSpenView = (AwesomeSpenView) findViewById(R.id.spen_view);
        mSpenView.setStylusOnly(true);
        mSpenView.setOnActionListener(drawModeListener);
        mSpenView.setHoverListener(new SpenHoverPreviewListener(this));
        mSpenView.setPenDetachmentListener(new PenDetachmentListener(this));
        mTutorials = new Tutorials(this);
        mColorPickerBtn = (ColorPickerButtonView) findViewById(R.id.color_picker_btn);
        // The colour popup is made on the first click and kept, so later clicks show the same
        // window.
        mColorPickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mColorPicker == null) {
                    mColorPicker = new ColorPickerPopupWindow(BaseMainActivity.this, v);
                }
                mColorPicker.show();
            }
        });
        // The scale bar and the toolbar start from the stored settings: shown and opaque when
        // never set.
        onShowScaleBar(privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_SHOW_SCALE_BAR, true));
        onTransparentToolbar(privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_TRANS_TOOLBAR, false));

        // The drawable must exist before setCrosshairMode, which ends in setCrosshairOperation
        // calling mCrosshairDrawable.setOperation. The mode is restored from the preferences,
        // polygon by default, and the operation starts at OP_ADD.
        mCrosshairDrawable = new CrosshairOperationDrawable(Utils.convertDipToPixels(this, 3));
        ivCrosshair.setImageDrawable(mCrosshairDrawable);
        setCrosshairMode(privatePrefs.getInt(PrivatePrefs.KEY_CROSSHAIR_MODE, CrosshairMode.MODE_POLYGON));

        rlCrosshair.setOnActionListener(new CrosshairRelativeLayout.OnActionListener() {
            @Override
            public void onClick() {
                // A tap on the crosshair applies the operation only while the crosshair-tap
                // setting is on, which it is by default; the magic button applies it regardless.
                if (privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_CROSSHAIR_TAP, true)) {
                    applyCrosshairOperation();
                }
            }

            @Override
            public void onMove(float x, float y, float lastX, float lastY) {
                // The drag coordinates are not used: the position is recomputed from the crosshair
                // view, which by now carries the drag translation.
                updateCrosshairOnMove(getCrosshairCenter(), false);
            }

            @Override
            public void onTouchUp(boolean wasMoving) {
                handleCrosshairTouchUp(wasMoving);
                // A drag ending completes step 1 of the spot tutorial; a plain tap does not.
                if (wasMoving) {
                    spotTutorialStepDone(1);
                }
            }

            @Override
            public void onMoveStart() {
            }
        });

        btnMagic.setCanScroll(true);
        btnMagic.setInteractionListener(new AwesomeMagicButton.InteractionListener() {
            @Override
            public void onClick() {
                applyCrosshairOperation();
            }

            @Override
            public void onLongPress() {
                // Closing and locking the polygon means the next add starts a new one, since
                // addPolygonPoint skips locked polygons.
                lockCurrentPolygon();
            }

            @Override
            public void onTouchDown() {
                // Each gesture measures its slide from its own touch-down point.
                mSlideStart = 0;
            }

            @Override
            public void onTouchUp() {
            }

            @Override
            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distance slid since the last step: the total drag from the down event minus what
                // earlier steps used up.
                float slid = e2.getX() - e1.getX() - mSlideStart;
                // Steps happen only in polygon mode and only once the slide exceeds mTouchRadius.
                // Using up slid makes a long drag step repeatedly: with a 24 px radius, a steady
                // 60 px drag steps at about 25 px and again at about 50 px, two steps in all.
                if (mCrosshairMode == CrosshairMode.MODE_POLYGON && Math.abs(slid) > mTouchRadius) {
                    mSlideStart += slid;
                    int i = 0;
                    // Finds the index of the current operation. An operation not in SLIDE_OPS,
                    // such as OP_ADD_FIXED_DISTANCE, leaves i at the last index, 7.
                    while (i < SLIDE_OPS.length - 1 && SLIDE_OPS[i] != mCrosshairOp) {
                        i++;
                    }
                    // A right slide moves one forward and a left slide one back, wrapping around,
                    // since adding length-1 and taking the remainder is a step back. From OP_MOVE
                    // (2) a left slide gives (2+7)%8 = 1, OP_INSERT; from OP_SPLIT_POLYGON (7) a
                    // right slide gives 0, OP_ADD.
                    setCrosshairOperation(SLIDE_OPS[(i + (slid > 0 ? 1 : SLIDE_OPS.length - 1)) % SLIDE_OPS.length]);
                }
            }
        });

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // One receiver is registered under four filters, one per action; the single
        // unregisterReceiver in onDestroy drops them all.
        for (String action : new String[]{"SHOW_DIALOG", "CHANGE_CROSSHAIR_MODE", "PLAY_SOUND", "CHECK_POLYGON_CONTAINED"}) {
            lbm.registerReceiver(mReceiver, new IntentFilter(ACTION + action));
        }
        // Comes after mMapFragment is found, since the track button takes its visibility from it.
        initLocationAndTrack();
        // Billing is set up only in builds with HAS_IAP; otherwise mInAppHelper stays null, and
        // purchaseExtraMaps only reports that billing is not set up.
        if (BuildConfig.HAS_IAP) {
            initInAppPurchase();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asking here would ask again on each return from the permission dialog; the my-location
        // button asks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            app.mMyFusedLocation.start();
        }
    }

    @Override
    protected void onPause() {
        // Location updates stop whenever the screen leaves the front, and resume in onResume when
        // the permission is held.
        app.mMyFusedLocation.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission request comes from MyFusedLocation when it starts, so the answer is
        // passed on to it.
        app.mMyFusedLocation.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The usage counts saved at the last stop start again from zero. */
    @Override
    protected void onRestart() {
        super.onRestart();
        app.resetCounts();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved on each stop, since Android may end the process after onStop without calling
        // onDestroy.
        app.saveLastGeoId();
        app.saveCounts();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate took: the broadcast filters, the Places connection and billing.
        // Nulling mInAppHelper makes a billing answer still in flight skip its follow-up query.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mGoogleApiClient.disconnect();
        if (mInAppHelper != null) {
            mInAppHelper.dispose();
            mInAppHelper = null;
        }
        // The map goes with this screen; the next one loads the stored geometries again.
        synchronized (app.mLocker) {
            // Cleared under app.mLocker, the lock every access to mGeometries in this class takes.
            app.mGeometries.clear();
        }
        // App outlives this activity, so the polygon cache, the current polygon, the tile provider
        // and the listener pointing here are dropped with the screen.
        app.mPolygonsCache.clear();
        app.mCurrentPolygon = null;
        app.mTileProvider = null;
        app.setApplicationListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mSearchItem = menu.findItem(R.id.action_search);
        // Expanding the search item puts a fresh SearchDropdownFragment in R.id.search_dropdown,
        // committed at once, and focuses the field; collapsing hides the keyboard, removes the
        // fragment and empties the field. Returning true lets the expand or collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportFragmentManager().beginTransaction().replace(R.id.search_dropdown, new SearchDropdownFragment()).commitNow();
                showSearchSoftKeyboard();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSoftKeyboard();
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.search_dropdown)).commitNow();
                getSearchEditText().setText(null);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_undo) {
            undo();
            return true;
        }
        if (item.getItemId() == R.id.action_track_mode) {
            showTrackModeDialog();
            return true;
        }
        // The three file actions share one browser. A local open starts at the external storage
        // root and the Dropbox actions start at "/"; the last argument is true for the two open
        // actions and false for saving to Dropbox.
        if (item.getItemId() == R.id.action_open_file || item.getItemId() == R.id.action_open_dropbox
                || item.getItemId() == R.id.action_save_dropbox) {
            boolean local = item.getItemId() == R.id.action_open_file;
            FileBrowserFragment.newInstance(local ? Environment.getExternalStorageDirectory().getPath() : "/",
                    local ? AwesomeFile.TYPE_LOCAL : AwesomeFile.TYPE_DROPBOX, item.getItemId() != R.id.action_save_dropbox)
                    .show(getSupportFragmentManager(), FileBrowserFragment.TAG);
            return true;
        }
        if (item.getItemId() == R.id.action_export) {
            ExportDialogFragment.newInstance().show(getSupportFragmentManager(), "export-dialog");
            return true;
        }
        if (item.getItemId() == R.id.action_remove_mbtiles) {
            showRemoveMBTiles();
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            // The settings panel is toggled in place rather than opened as a new screen;
            // onBackPressed closes it too.
            mSettingsContainer.setVisibility(mSettingsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        if (item.getItemId() == R.id.action_map_providers) {
            // A new picker is made each time and kept in mMapExtensionsPicker, so
            // verifyAndSavePurchase can refresh it after a purchase.
            mMapExtensionsPicker = new MapExtensionsPicker();
            mMapExtensionsPicker.show(getSupportFragmentManager(), MapExtensionsPicker.TAG);
            return true;
        }
        if (item.getItemId() == R.id.action_offline_maps) {
            startActivity(new Intent(this, MapOfflinerActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_cloud) {
            new CloudDialogFragment().show(getSupportFragmentManager(), "cloud");
            return true;
        }
        if (item.getItemId() == R.id.action_geometries) {
            new GeometriesDialogFragment().show(getSupportFragmentManager(), GeometriesDialogFragment.TAG);
            return true;
        }
        // Every handled item returns true above; only other items reach the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open settings panel takes the back press; back leaves the screen only when the panel
        // is hidden.
        if (mSettingsContainer.getVisibility() == View.VISIBLE) {
            mSettingsContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /** Lists the MBTiles layers; the one picked is offered for removal. */
    private void showRemoveMBTiles() {
        // The dialog lists the providers in app.mbTilesProviders order, so the picked position is
        // handed on as the provider index.
        String[] names = new String[app.mbTilesProviders.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = app.mbTilesProviders.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.remove_mbtiles).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteMBTilesDialogFragment.newInstance(which).show(getSupportFragmentManager(), "delete-mbtiles");
            }
        }).show();
    }

    @Override
    public void onMapInitialized(GoogleMap map) {
        // Map-wide values are set on App first. The half theme colour is the primary colour at
        // alpha 127 of 255, about 50%.
        app.mMap = map;
        app.mClusterManager = new ClusterManager<>(this, map);
        app.mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        app.mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        app.mOrientation = getResources().getConfiguration().orientation;
        app.themeColor = ContextCompat.getColor(this, R.color.colorPrimary);
        app.themeColorHalf = Color.argb(127, Color.red(app.themeColor), Color.green(app.themeColor), Color.blue(app.themeColor));
        // Registers this activity as App's listener; onDestroy sets it back to null.
        app.setApplicationListener(this);
        // the saved provider only once the extra maps are known bought (else saveData applies it)
        app.setMapProvider(this, mExtraMapsPurchased
                ? privatePrefs.getInt(PrivatePrefs.KEY_CURRENT_TILE_PROVIDER, 0) : AwesomeMixedTileProvider.PROVIDER_GOOGLE);

        mInfoWindowAdapter = new AwesomeInfoWindowAdapter(this, mMapWrapperLayout);
        map.setInfoWindowAdapter(mInfoWindowAdapter);
        mMapWrapperLayout.init(map, Utils.convertDipToPixels(this, 40));
        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // Only polygons found in app.mPolygonsCache, which maps a map Polygon to its
                // AwesomePolygon, show an info window.
                AwesomePolygon poly = app.mPolygonsCache.get(polygon);
                if (poly != null) {
                    poly.showInfoWindow();
                }
            }
        });
        // BaseTileProvider serves only the zoom the camera last reported.
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // The tile provider may be unset, since onDestroy nulls it, so all three camera
                // callbacks check it.
                if (app.mTileProvider != null) {
                    app.mTileProvider.onCameraMoveStart();
                }
            }
        });
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (app.mTileProvider != null) {
                    app.mTileProvider.onCameraMove();
                }
                // The scale follows the zoom during the move and once more when the camera stops.
                mScaleBar.updateScale();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (app.mTileProvider != null) {
                    app.mTileProvider.onCameraIdle();
                }
                mScaleBar.updateScale();
                // Once the camera stops, the map position under the crosshair has changed, so the
                // add preview is refreshed as after a drag.
                updateCrosshairOnMove(getCrosshairCenter(), false);
            }
        });
        mScaleBar.setMap(map);
        // Applies the stored my-location choice now that app.mMap is set, which
        // onMyLocationEnabled needs.
        onMyLocationEnabled(app.isUserLocationShown());
        // Indoor maps and 3D buildings follow one setting, off by default.
        boolean buildings = privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_SHOW_BUILDINGS, false);
        map.setIndoorEnabled(buildings);
        map.setBuildingsEnabled(buildings);
        // Its setup loads the stored units into App and applies the settings, so it comes first.
        if (getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_container, SettingsFragment.newInstance(), SettingsFragment.TAG).commitNow();
        }
        loadGeometries();
        // Location may have connected before the map was ready.
        app.mMyFusedLocation.resetUpdater();
    }

    /** Draws every stored polygon, parents before holes, then every stored spot. */
    private void loadGeometries() {
        for (int holes = 0; holes < 2; holes++) {
            Cursor c = getContentResolver().query(AwesomeTables.Polygons.CONTENT_URI, null, null, null, null);
            // A null cursor ends the pass without error; holes are 0 on the first pass and 1 on
            // the second, each pass with its own cursor closed at the end, and rows with any other
            // is-hole value are skipped.
            while (c != null && c.moveToNext()) {
                if (c.getInt(AwesomeTables.Polygons.INDEX_IS_HOLE) == holes) {
                    addGeometry(DatabaseManager.getPolygonFromCursor(app, c, BuildConfig.MAX_POINTS));
                }
            }
            if (c != null) {
                c.close();
            }
        }
        Cursor c = getContentResolver().query(AwesomeTables.Spots.CONTENT_URI, null, null, null, null);
        while (c != null && c.moveToNext()) {
            Spot spot = DatabaseManager.getSpotFromCursor(app, c);
            spot.create(true, false, false);
            addGeometry(spot);
        }
        if (c != null) {
            c.close();
        }
    }

    private void addGeometry(AwesomeGeometry geo) {
        // The list is shared on App and guarded by app.mLocker here and wherever this class reads
        // it.
        synchronized (app.mLocker) {
            app.mGeometries.add(geo);
        }
    }

    @Override
    public void showErrorMessage(CharSequence errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /** The map position under the crosshair's centre. */
    public LatLng getCrosshairCenter() {
        // Takes the crosshair view's position in its parent, which includes the drag translation,
        // plus half its size, and converts that through the current projection; app.mMap must be
        // ready.
        return app.mMap.getProjection().fromScreenLocation(new Point(
                (int) (rlCrosshair.getX() + rlCrosshair.getWidth() / 2f),
                (int) (rlCrosshair.getY() + rlCrosshair.getHeight() / 2f)));
    }

    /** Puts the crosshair back in the middle and moves the map under it to pos. */
    public void moveCrosshairTo(LatLng pos, int durationMs, final OnCrosshairMoveFinishedListener l) {
        // The listener, if given, is told only when the animation finishes; a cancelled animation
        // calls nothing.
        onCrosshairReset();
        app.mMap.animateCamera(CameraUpdateFactory.newLatLng(pos), durationMs, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (l != null) {
                    l.onMoveFinished();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void setCrosshairOperation(int op) {
        // Changing the operation drops any point picked for a move or split and any preview, so a
        // half-done two-tap operation does not carry over.
        mCrosshairOp = op;
        mCrosshairDrawable.setOperation(op);
        selectPoint(null);
        clearPreview();
    }

    private void setCrosshairMode(int mode) {
        mCrosshairMode = mode;
        // The mode is stored at once, so the next launch restores it in onCreate; switching mode
        // also resets the operation to OP_ADD.
        privatePrefs.edit().putInt(PrivatePrefs.KEY_CROSSHAIR_MODE, mode).apply();
        btnCrosshairMode.setImageResource(mode == CrosshairMode.MODE_SPOT ? R.drawable.ic_spot_home : R.drawable.ic_pin_blue);
        setCrosshairOperation(CrosshairOp.OP_ADD);
    }

    @OnClick(R.id.crosshair_mode_btn)
    void onCrosshairModeClick() {
        // The first switch to spot mode starts the spot tutorial instead, whose first step is this switch.
        if (mCrosshairMode != CrosshairMode.MODE_SPOT && startTutorialOnce(Tutorials.TUTORIAL_SPOT)) {
            return;
        }
        // Reached when the tutorial was shown before or when leaving spot mode; the switch counts
        // as step 0 of a running spot tutorial.
        spotTutorialStepDone(0);
        setCrosshairMode(mCrosshairMode == CrosshairMode.MODE_SPOT ? CrosshairMode.MODE_POLYGON : CrosshairMode.MODE_SPOT);
    }

    /** What the magic button (or a tap on the crosshair) does at the crosshair. */
    void applyCrosshairOperation() {
        LatLng c = getCrosshairCenter();
        // In spot mode the operation is ignored and a spot is placed at the crosshair.
        if (mCrosshairMode == CrosshairMode.MODE_SPOT) {
            addSpot(c);
            return;
        }
        // poly is the current polygon only while it is unlocked. The edit cases below need it; the
        // add and shape cases start a new polygon without it.
        AwesomePolygon poly = app.mCurrentPolygon != null && !app.mCurrentPolygon.isLocked ? app.mCurrentPolygon : null;
        switch (mCrosshairOp) {
            case CrosshairOp.OP_ADD:
            case CrosshairOp.OP_ADD_FIXED_DISTANCE:
            case CrosshairOp.OP_ADD_FIXED_ANGLE:
                addPolygonPoint(c);
                break;
            case CrosshairOp.OP_SHAPE_RECTANGLE:
                // The first tap, with no unlocked rectangle being drawn, starts a rectangle with
                // one corner at the crosshair; a later tap rebuilds all four corners from that
                // corner and the crosshair.
                if (poly == null || poly.getShape() != AwesomePolygon.SHAPE_RECTANGLE) {
                    addShape(AwesomePolygon.SHAPE_RECTANGLE).addPoint(c);
                } else {
                    // The first corner stays; the crosshair gives the opposite one.
                    LatLng a = poly.getFirstPoint().getPosition();
                    // The corners are: the first corner; its latitude at the crosshair's
                    // longitude; the crosshair; the crosshair's latitude at the first longitude.
                    // With a at (10, 20) and c at (11, 22) that is (10,20), (10,22), (11,22),
                    // (11,20).
                    poly.setRectanglePoints(a, new LatLng(a.latitude, c.longitude), c, new LatLng(c.latitude, a.longitude));
                }
                break;
            case CrosshairOp.OP_SHAPE_CIRCLE:
                // In the same way, the first tap starts a circle at the crosshair, and later taps
                // set its radius from the crosshair position.
                if (poly == null || poly.getShape() != AwesomePolygon.SHAPE_CIRCLE) {
                    addShape(AwesomePolygon.SHAPE_CIRCLE).addPoint(c);
                } else {
                    poly.setCircleRadius(c);
                }
                break;
            case CrosshairOp.OP_INSERT:
                // Insertion needs at least two points, so that an edge exists; nextOfNearestEdge
                // picks where the new point goes.
                if (poly != null && poly.getPointsCount() > 1) {
                    poly.insertPoint(c, nextOfNearestEdge(poly, c), true);
                }
                break;
            case CrosshairOp.OP_DELETE:
                if (poly != null) {
                    // The point passed is the nearest one within mTouchRadius of the crosshair, or
                    // null when none is that close.
                    poly.removePoint(nearestPoint(poly.points, c));
                }
                break;
            case CrosshairOp.OP_MOVE:
            case CrosshairOp.OP_SPLIT_POLYGON:
                if (poly != null) {
                    AwesomePoint p = nearestPoint(poly.points, c);
                    // Two taps make a move or split. The first selects the nearest point, or
                    // clears the selection when none is near; a selection from another polygon
                    // counts as none. The second tap moves the selected point to the crosshair,
                    // or, for a split, needs a different point in reach to split between;
                    // otherwise the selection stays for another try.
                    if (mSelectedPoint == null || mSelectedPoint.parent != poly) {
                        selectPoint(p);
                    } else if (mCrosshairOp == CrosshairOp.OP_MOVE) {
                        poly.movePoint(mSelectedPoint, c, true);
                        selectPoint(null);
                    } else if (p != null && p != mSelectedPoint) {
                        // The first point is kept before selectPoint(null) clears mSelectedPoint,
                        // then both points go to split.
                        AwesomePoint first = mSelectedPoint;
                        selectPoint(null);
                        poly.split(first, p);
                    }
                }
                break;
            case CrosshairOp.OP_INFO:
                showInfoAt(c);
                break;
        }
    }

    /** Adds a point to the polygon being drawn, or starts one. */
    public void addPolygonPoint(LatLng pos) {
        AwesomePolygon poly = app.mCurrentPolygon;
        // A new plain polygon starts when there is no current polygon, when it is locked, or when
        // it is any non-polygon shape, so points are not added to a rectangle or circle here.
        if (poly == null || poly.isLocked || poly.getShape() != AwesomePolygon.SHAPE_POLYGON) {
            poly = addShape(AwesomePolygon.SHAPE_POLYGON);
        }
        poly.addPoint(pos);
        // Each point added counts towards the usage counts saved in onStop.
        app.incrementPointsCreated();
        playSound(R.raw.tick);
    }

    /** Starts a new, unlocked polygon of the current operation's shape as app.mCurrentPolygon. */
    public void addShape() {
        // OP_SHAPE_RECTANGLE and OP_SHAPE_CIRCLE give their shapes; any other operation gives a
        // plain polygon.
        addShape(mCrosshairOp == CrosshairOp.OP_SHAPE_RECTANGLE ? AwesomePolygon.SHAPE_RECTANGLE
                : mCrosshairOp == CrosshairOp.OP_SHAPE_CIRCLE ? AwesomePolygon.SHAPE_CIRCLE : AwesomePolygon.SHAPE_POLYGON);
    }

    private AwesomePolygon addShape(int shape) {
        // Made with NO_ID and added to mGeometries at once.
        AwesomePolygon poly = new AwesomePolygon(shape, AwesomePolygon.NO_ID);
        addGeometry(poly);
        // An empty polygon is not stored; its first point stores it.
        poly.disableSaveToDB();
        poly.setLocked(false, true);
        poly.enableSaveToDB();
        app.incrementPolygonsCreated();
        return poly;
    }

    private void addSpot(LatLng pos) {
        // The spot takes its default icon from the settings and no altitude. It is named before
        // create(); e.g. if app.getSpotsCount() gives 3, it becomes "Spot-3".
        Spot spot = new Spot(app, BasePoint.NO_ID, pos.latitude, pos.longitude, BasePoint.NO_FIRST_ALTITUDE, "",
                privatePrefs.getInt(PrivatePrefs.KEY_DEFAULT_SPOT_ICON, Spot.DEFAULT_ICON));
        spot.name = DEF_SPOT_NAME + app.getSpotsCount();
        addGeometry(spot);
        spot.create();
        app.incrementSpotsCreated();
        // Placing a spot completes step 2 of the spot tutorial.
        spotTutorialStepDone(2);
        playSound(R.raw.tick);
    }

    /** Closes and locks the polygon being drawn. */
    private void lockCurrentPolygon() {
        AwesomePolygon poly = app.mCurrentPolygon;
        // Needs an unlocked current polygon with at least one point; otherwise the long press does
        // nothing. The selection and the preview go first, and the polygon is closed before it is
        // locked.
        if (poly != null && !poly.isLocked && poly.getPointsCount() > 0) {
            selectPoint(null);
            clearPreview();
            poly.setClosed(true);
            poly.setLocked(true, false);
            playSound(R.raw.doorlock);
        }
    }

    private void showInfoAt(LatLng c) {
        // Candidates are collected under app.mLocker: the visible points of every polygon, and
        // each other geometry taken as a BasePoint. The first polygon in list order with more than
        // two points whose contains(c) is non-zero is remembered.
        List<BasePoint> points = new ArrayList<>();
        AwesomePolygon inside = null;
        synchronized (app.mLocker) {
            for (AwesomeGeometry geo : app.mGeometries) {
                if (geo instanceof AwesomePolygon) {
                    AwesomePolygon poly = (AwesomePolygon) geo;
                    if (poly.points != null) {
                        for (AwesomePoint p : poly.points) {
                            if (p.isVisible()) {
                                points.add(p);
                            }
                        }
                    }
                    if (inside == null && poly.getPointsCount() > 2 && poly.contains(c) != 0) {
                        inside = poly;
                    }
                } else {
                    points.add((BasePoint) geo);
                }
            }
        }
        // A point within reach wins over the polygon around the crosshair; with neither, nothing
        // is shown.
        BasePoint p = nearestPoint(points, c);
        if (p != null) {
            p.showInfoWindow();
        } else if (inside != null) {
            inside.showInfoWindow();
        }
    }

    /** The point closest to c on screen, if within the crosshair's reach. */
    private <T extends BasePoint> T nearestPoint(List<T> points, LatLng c) {
        // Distances are measured in screen pixels through the current projection, so the reach
        // looks the same on screen at any zoom.
        Projection proj = app.mMap.getProjection();
        Point pc = proj.toScreenLocation(c);
        T best = null;
        // Starting at mTouchRadius means only points at most that far away count. Because of <=, a
        // later point at an equal distance wins; an empty list, or no point in reach, gives null.
        double bestDistance = mTouchRadius;
        for (T p : points) {
            Point s = proj.toScreenLocation(p.getPosition());
            double d = Math.hypot(s.x - pc.x, s.y - pc.y);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** The end point of the edge (closing edge included) nearest to c on screen. */
    private AwesomePoint nextOfNearestEdge(AwesomePolygon poly, LatLng c) {
        Projection proj = app.mMap.getProjection();
        Point pc = proj.toScreenLocation(c);
        // Copied into a list for index access. Edge i runs from point i to point (i+1) % n, so the
        // last edge closes the ring.
        List<AwesomePoint> ps = new ArrayList<>(poly.points);
        AwesomePoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < ps.size(); i++) {
            AwesomePoint next = ps.get((i + 1) % ps.size());
            Point a = proj.toScreenLocation(ps.get(i).getPosition());
            Point b = proj.toScreenLocation(next.getPosition());
            double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
            // t is where the crosshair projects onto the edge, clamped to 0..1 so the nearest spot
            // stays on the segment; a zero-length edge uses its start. E.g. a = (0,0), b = (10,0),
            // crosshair (4,3): len 100, t = 40/100 = 0.4, nearest spot (4,0), distance 3. A
            // crosshair at (15,0) clamps t to 1, giving distance 5.
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((pc.x - a.x) * dx + (pc.y - a.y) * dy) / len));
            double d = Math.hypot(a.x + t * dx - pc.x, a.y + t * dy - pc.y);
            // Strict < keeps the first of equally near edges; the end point of the winning edge is
            // what insertPoint receives.
            if (d < bestDistance) {
                best = next;
                bestDistance = d;
            }
        }
        return best;
    }

    private void selectPoint(AwesomePoint p) {
        // The old point is unmarked before the new one is marked.
        if (mSelectedPoint != null) {
            mSelectedPoint.setSelected(false);
        }
        mSelectedPoint = p;
        if (p != null) {
            p.setSelected(true);
        }
    }

    /** While drawing free-hand, adds pos to the polygon; otherwise previews the next point there. */
    public void updateCrosshairOnMove(LatLng pos, boolean isDrawing) {
        AwesomePolygon poly = app.mCurrentPolygon;
        // Nothing happens without an unlocked current polygon.
        if (poly == null || poly.isLocked) {
            return;
        }
        if (isDrawing) {
            // Free-hand points are added only after the map fragment marks a stroke as started.
            // Each is added with all three flags false, and setPointsUi then refreshes the points.
            if (mMapFragment.drawingStarted) {
                poly.addPolygonPoint(new AwesomePoint(poly, pos, BasePoint.NO_FIRST_ALTITUDE), false, false, false);
                poly.setPointsUi();
            }
        } else if (mCrosshairOp == CrosshairOp.OP_ADD && mCrosshairMode == CrosshairMode.MODE_POLYGON
                && privatePrefs.getBoolean(PrivatePrefs.KEY_PREVIEW_CROSSHAIR_OPERATION, false)) {
            // The add preview needs OP_ADD, polygon mode and the preview setting, which is off by
            // default.
            showAddPreview(poly, pos);
        }
    }

    /** Ends a crosshair drag or a free-hand stroke. */
    public void handleCrosshairTouchUp(boolean wasMoving) {
        clearPreview();
        AwesomePolygon poly = app.mCurrentPolygon;
        // Only a free-hand stroke in progress is finished here: the flag is cleared, updates are
        // allowed again and the polygon is updated once for the whole stroke. A plain crosshair
        // drag only loses its preview.
        if (mMapFragment.drawingStarted && poly != null) {
            mMapFragment.drawingStarted = false;
            poly.canUpdate = true;
            poly.update();
            if (mMapFragment.drawModeType != DrawModeType.TYPE_STYLUS) {
                // one stroke of a stylus: the crosshair comes back
                rlCrosshair.setVisibility(View.VISIBLE);
                setCrosshairOperation(CrosshairOp.OP_ADD);
            }
        }
    }

    /** Shows poly as it would be with pos added. */
    public void showAddPreview(AwesomePolygon poly, LatLng pos) {
        clearPreview();
        // The preview is the polygon's preview options with pos appended as its last vertex.
        mPreview = app.mMap.addPolygon(poly.getPreviewPolygonOptions().add(pos));
    }

    public void clearPreview() {
        if (mPreview != null) {
            mPreview.remove();
            mPreview = null;
        }
    }

    /** Plays a sound of res/raw unless the pin sound setting is off. */
    public void playSound(int rawResId) {
        // The pin-sound setting, on by default, mutes every sound played through here.
        if (privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_PIN_SOUND, true)) {
            // Each sound gets a new player, so ticks can overlap. MediaPlayer.create returns null
            // when the resource cannot be played, and each player releases itself when it is done.
            MediaPlayer mp = MediaPlayer.create(this, rawResId);
            if (mp != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }
        }
    }

    /**
     * Replays the newest undolog checkpoint (the SQL the triggers stored to reverse one saved
     * change) with the triggers off, then redraws the geometry it touched from the database.
     */
    void undo() {
        // When the log is empty there is nothing to undo.
        UndoLog log = AwesomeTables.UndoLogs.popLastLog(this);
        if (log == null) {
            return;
        }
        Logger.d(TAG, "undo - " + log);
        // The triggers are off only around the replay, so running the stored statement does not
        // store a new checkpoint; they come back on at once for later edits.
        AwesomeTables.TriggerControl.disableTriggers(this);
        AwesomeTables.execSql(this, log.statement);
        AwesomeTables.TriggerControl.enableTriggers(this);
        // The selection and the preview may point at geometry about to be replaced, so both are
        // dropped before redrawing.
        selectPoint(null);
        clearPreview();
        if (log.geometryType == AwesomeGeometry.TYPE_SPOT) {
            Spot old = null;
            // The in-memory spot with the logged id is looked up, the last match winning if there
            // are several. Its saving is switched off before App removes it.
            for (Spot s : app.getSpots()) {
                if (s.getId() == log.geometryId) {
                    old = s;
                }
            }
            if (old != null) {
                old.disableSaveToDB();
                app.removeGeometry(old);
            }
            // The spot is read back from the database: if the undo restored it, it is drawn and
            // added; if the undo deleted it, nothing comes back and it stays gone.
            Spot spot = Spot.getSpotFromDB(app, log.geometryId);
            if (spot != null) {
                spot.create(true, false, false);
                addGeometry(spot);
            }
        } else {
            // A point entry stores its parent polygon's id as text in extras, e.g. "12" reloads
            // polygon 12; for any other entry, geometryId is the polygon id.
            int pid = log.geometryType == AwesomeGeometry.TYPE_POINT ? Integer.parseInt(log.extras) : log.geometryId;
            AwesomePolygon old = app.getPolygonById(pid);
            if (old != null) {
                old.disableSaveToDB();
                // Saving is turned off on the polygon and on each of its points before remove(),
                // and the polygon then leaves mGeometries under the lock. If it was being drawn,
                // app.mCurrentPolygon is cleared, so the next add starts a new polygon.
                if (old.points != null) {
                    for (AwesomePoint p : old.points) {
                        p.disableSaveToDB();
                    }
                }
                old.remove();
                synchronized (app.mLocker) {
                    app.mGeometries.remove(old);
                }
                if (old == app.mCurrentPolygon) {
                    app.mCurrentPolygon = null;
                }
            }
            // The polygon is reloaded in full from the database; one the undo deleted comes back
            // null and stays gone.
            AwesomePolygon poly = AwesomePolygon.getPolygonFromDB(app, pid, BuildConfig.MAX_POINTS);
            if (poly != null) {
                addGeometry(poly);
            }
        }
    }

    private void showMessageDialog(String title, String message, String positive, String negative) {
        // Both buttons share this one listener, whose only action is returning true.
        MaterialDialog.OnClickListener close = new MaterialDialog.OnClickListener() {
            @Override
            public boolean onClick(MaterialDialog dialog, int which) {
                return true;
            }
        };
        new MaterialDialog.Builder(this).setTitle(title).setMessage(message).setCancelOnTouchOutside(true)
                .setPositiveButton(positive, close).setNegativeButton(negative, close).create().show();
    }

    /** Offers to make poly a hole of the polygon that contains it. */
    private void askMakeHole(final AwesomePolygon poly) {
        // getContainingPolygon finds the polygon around poly; with none, or with no poly, no
        // dialog appears.
        final AwesomePolygon container = poly != null ? poly.getContainingPolygon() : null;
        if (container != null) {
            new MaterialDialog.Builder(this).setTitle(R.string.make_hole)
                    .setMessage(getString(R.string.msg_make_hole, poly.title, container.title))
                    .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int which) {
                            poly.setIsHole(container, true, false);
                            return true;
                        }
                    })
                    .setNegativeButton(R.string.no, null).create().show();
        }
    }

    @Override
    public void onSavingChanges() {
    }

    @Override
    public void onChangesSaved() {
    }

    @Override
    public void onPolygonRemoved(final AwesomePolygon polygon) {
        // Run on the UI thread, where the selection and the preview are used. A selected point of
        // the removed polygon is forgotten, and the preview is cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSelectedPoint != null && mSelectedPoint.parent == polygon) {
                    mSelectedPoint = null;
                }
                clearPreview();
            }
        });
    }

    @Override
    public void onMapCleared() {
        // Only the selection and preview references are dropped here; nothing is removed from the
        // map.
        mSelectedPoint = null;
        mPreview = null;
    }

    @Override
    public void onMeasureChanged() {
        // Measures are reloaded on App before the scale bar is redrawn.
        app.reloadMeasures();
        mScaleBar.updateScale();
    }

    @Override
    public void onStartSplitOp() {
        // The first split ever starts its tutorial; the operation is set either way.
        startTutorialOnce(Tutorials.TUTORIAL_SPLIT_POLYGON);
        setCrosshairOperation(CrosshairOp.OP_SPLIT_POLYGON);
    }

    @Override
    public void onCrosshairReset() {
        // Zero translation puts the crosshair back at its layout position.
        rlCrosshair.setTranslationX(0);
        rlCrosshair.setTranslationY(0);
    }

    /** App.setMapType has applied the type already; nothing on this screen depends on it. */
    @Override
    public void onMapTypeChanged() {
    }

    /** The settings and the colour popup changed the stored colours: both show them again. */
    @Override
    public void onColorsChanged() {
        mColorPickerBtn.update();
        SettingsFragment settings = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        // The settings panel reloads its colours only once its view exists.
        if (settings != null && settings.getView() != null) {
            settings.reloadColors();
        }
    }

    @Override
    public void onShowScaleBar(boolean show) {
        mScaleBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTransparentToolbar(boolean show) {
        mToolbar.setBackgroundColor(show ? Color.TRANSPARENT : ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public void onShowBufferDialog(int which) {
        // Called first so that, on the first buffer use, the tutorial is already current when the
        // dialog's "/tutorial" flag is read.
        startTutorialOnce(Tutorials.TUTORIAL_BUFFER);
        BufferDialogFragment dialog = BufferDialogFragment.newInstance(which);
        dialog.getArguments().putBoolean("/tutorial", mTutorials.getCurrentTutorial() == Tutorials.TUTORIAL_BUFFER);
        dialog.show(getSupportFragmentManager(), "buffer");
    }

    @Override
    public void onMyLocationEnabled(boolean enabled) {
        // Needs both the map and the fine-location permission, since setMyLocationEnabled(true)
        // throws SecurityException without the permission; if either is missing, nothing changes.
        if (app.mMap != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            app.mMap.setMyLocationEnabled(enabled);
        }
    }

    /** Shows MyFusedLocation's mode on the my-location button. */
    void updateLocationIcon() {
        int mode = app.mMyFusedLocation.getMode();
        btnMyLocation.setImageResource(mode == MyFusedLocation.MODE_FOLLOW ? R.drawable.ic_my_location_follow
                : mode == MyFusedLocation.MODE_DRIVING ? R.drawable.ic_my_location_driving : R.drawable.ic_my_location);
    }

    /** The my-location button steps normal, follow, driving; the track button opens track mode. */
    private void initLocationAndTrack() {
        // MyFusedLocation gets mTrackListener, which receives locations for track mode.
        app.mMyFusedLocation = new MyFusedLocation(app, this, mTrackListener);
        btnMyLocation = (ImageButton) findViewById(R.id.my_location_btn);
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mode = app.mMyFusedLocation.getMode();
                // Each click steps NORMAL to FOLLOW, FOLLOW to DRIVING, and DRIVING back to
                // NORMAL.
                setLocationMode(mode == MyFusedLocation.MODE_NORMAL ? MyFusedLocation.MODE_FOLLOW
                        : mode == MyFusedLocation.MODE_FOLLOW ? MyFusedLocation.MODE_DRIVING : MyFusedLocation.MODE_NORMAL);
            }
        });
        updateLocationIcon();
        btnTrack = (AwesomeTrackBtn) findViewById(R.id.track_button);
        // Hidden unless the map fragment's track-button visibility is VISIBLE.
        btnTrack.setVisibility(mMapFragment.trackButtonVisibility);
        btnTrack.setInteractionListener(new AwesomeTrackBtn.InteractionListener() {
            @Override
            public void onClick() {
                showTrackModeDialog();
            }

            /** Pauses or resumes adding points. */
            @Override
            public void onLongPress() {
                // While paused, mTrackListener ignores locations; the button shows play while
                // paused and pause while running.
                mTrackPaused = !mTrackPaused;
                if (mTrackPaused) {
                    btnTrack.showPlay();
                } else {
                    btnTrack.showPause();
                }
            }

            @Override
            public void onTouchDown() {
            }

            @Override
            public void onTouchUp() {
            }

            @Override
            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            }
        });
    }

    /** Sets the mode and starts location (asking for the permission) if nothing is requested yet. */
    private void setLocationMode(int mode) {
        app.mMyFusedLocation.setMode(mode);
        // start() is called only when location is not yet running, so later mode changes do not
        // restart it.
        if (!app.mMyFusedLocation.isRunning()) {
            app.mMyFusedLocation.start();
        }
    }

    void showTrackModeDialog() {
        TrackModeDialogFragment dialog = new TrackModeDialogFragment();
        dialog.setOnTrackModeListener(this);
        dialog.show(getSupportFragmentManager(), "track_mode");
    }

    @Override
    public void onEnableTrackMode() {
        // Forgetting the last location makes the first one after enabling a point at once; pausing
        // is also undone.
        mLastTrackFix = null;
        mTrackPaused = false;
        btnTrack.setProgress(0);
        btnTrack.showPause();
        btnTrack.setVisibility(mMapFragment.trackButtonVisibility);
        // Only follow mode hands the fixes on to mTrackListener.
        setLocationMode(MyFusedLocation.MODE_FOLLOW);
    }

    @Override
    public void onDisableTrackMode() {
        mLastTrackFix = null;
        btnTrack.setVisibility(mMapFragment.trackButtonVisibility);
    }

    /**
     * In track mode each fix becomes a point of the current polygon once the set time or distance
     * has passed since the last point; the track button shows how much of it has passed.
     */
    private final LocationListener mTrackListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            // Locations are ignored while track mode is off, which is when the button is not
            // visible, or while it is paused.
            if (mMapFragment.trackButtonVisibility != View.VISIBLE || mTrackPaused) {
                return;
            }
            int seconds = mMapFragment.trackModeTime;
            double metres = mMapFragment.trackModeDistance;
            // passed is the fraction of the interval used since the last point, the larger of the
            // time and distance fractions. With 10 s and 0 m set, a location 5 s later gives 0.5
            // and 50% progress; with 20 m set, 30 m gives 1.5. With no earlier point, or neither
            // limit set, it stays 1, so the location is added.
            float passed = 1;
            if (mLastTrackFix != null && (seconds > 0 || metres > 0)) {
                passed = Math.max(seconds > 0 ? (fix.getTime() - mLastTrackFix.getTime()) / (seconds * 1000f) : 0,
                        metres > 0 ? (float) (fix.distanceTo(mLastTrackFix) / metres) : 0);
            }
            // Reaching 1 adds a point at the location, which becomes the new reference, and the
            // progress restarts at 0.
            if (passed >= 1) {
                addPolygonPoint(new LatLng(fix.getLatitude(), fix.getLongitude()));
                mLastTrackFix = fix;
                passed = 0;
            }
            btnTrack.setAnimatedProgress((int) (passed * 100));
        }
    };

    /** The S Pen is out: it draws free-hand over the map (DrawModeListener), fingers move the map. */
    void setPenDrawMode() {
        // Shown and made to handle touches; setCrosshairDrawMode undoes both.
        mSpenView.setVisibility(View.VISIBLE);
        mSpenView.setHandleTouch(true);
    }

    /** The S Pen is back: drawing is at the crosshair again. */
    void setCrosshairDrawMode() {
        // The free-hand view stops taking touches and hides, the crosshair shows again, and the
        // operation resets to OP_ADD.
        mMapFragment.drawModeType = DrawModeType.TYPE_CROSSHAIR;
        mSpenView.setHandleTouch(false);
        mSpenView.setVisibility(View.GONE);
        rlCrosshair.setVisibility(View.VISIBLE);
        setCrosshairOperation(CrosshairOp.OP_ADD);
    }

    void setMapGesturesEnabled(boolean enabled) {
        app.mMap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    /** Starts a tutorial the first time its operation is used; true if it started. */
    private boolean startTutorialOnce(int tutorial) {
        // A separate preferences file remembers each tutorial under the key "tutorial-" plus its
        // number; a missing key reads true, meaning not yet shown.
        SharedPreferences firsts = getSharedPreferences(PrivatePrefs.PREFS_NAME_FIRSTS, MODE_PRIVATE);
        String key = "tutorial-" + tutorial;
        if (!firsts.getBoolean(key, true)) {
            return false;
        }
        // The flag is cleared before the tutorial starts, so even an interrupted tutorial does not
        // start again here.
        firsts.edit().putBoolean(key, false).apply();
        // Any tutorial other than the spot or buffer tutorial starts the split-polygon one.
        if (tutorial == Tutorials.TUTORIAL_SPOT) {
            mTutorials.startSpotTutorial();
        } else if (tutorial == Tutorials.TUTORIAL_BUFFER) {
            mTutorials.startBufferTutorial();
        } else {
            mTutorials.startSplitPolygonTutorial();
        }
        return true;
    }

    /** The user did what step (from 0) of the spot tutorial asks: it goes on. */
    private void spotTutorialStepDone(int step) {
        // Steps advance in order, one call per step: 0 is switching to spot mode, 1 dragging the
        // crosshair and 2 placing a spot. A call for any step other than the current one is
        // ignored.
        if (mTutorials.getCurrentTutorial() == Tutorials.TUTORIAL_SPOT && mTutorials.getCurrentStep() == step) {
            mTutorials.next();
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // Hides the keyboard from whichever view has focus; with no focused view nothing is done.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void showSearchSoftKeyboard() {
        EditText search = getSearchEditText();
        // The keyboard is asked for only when the search field took the focus.
        if (search.requestFocus()) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hideSearchView() {
        MenuItemCompat.collapseActionView(mSearchItem);
    }

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /** The toolbar's search field (the search menu item's action view). */
    @Override
    public EditText getSearchEditText() {
        // Null until onCreateOptionsMenu has found the search item.
        return mSearchItem != null ? (EditText) MenuItemCompat.getActionView(mSearchItem) : null;
    }

    /** Shows the place of a chosen prediction and keeps it in the search history. */
    @Override
    public void queryPlacesDetails(String placeId) {
        // The typed term is read now, before the result arrives, because collapsing the search
        // empties the field.
        final String term = getSearchEditText().getText().toString();
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // An empty result leaves the search open; the buffer is released either way, as a
                // PlaceBuffer needs.
                if (places.getCount() > 0) {
                    Place place = places.get(0);
                    showLocation(place.getLatLng(), place.getName().toString());
                    AwesomeTables.SearchHistory.addSearchHistory(getContentResolver(), place.getAddress().toString(), place.getLatLng());
                    app.addSearchToAnalytics(place, term);
                    hideSearchView();
                }
                places.release();
            }
        });
    }

    /** Centres the crosshair over latLng at street zoom; a name is shown briefly. */
    @Override
    public void showLocation(LatLng latLng, String mainPlaceName) {
        // The crosshair goes back to its layout position first, so the focused point ends up under
        // it at zoom 17.
        resetCrosshair();
        app.focusOnPoint(latLng, 17, true);
        if (mainPlaceName != null) {
            Toast.makeText(this, mainPlaceName, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showLocation(LatLng latLng) {
        showLocation(latLng, null);
    }

    @Override
    public void resetCrosshair() {
        onCrosshairReset();
    }

    /** Sets up billing, then InventoryQueryListener takes what is owned. */
    private void initInAppPurchase() {
        mInAppHelper = new IabHelper(this, BuildConfig.APPLICATION_PUBLIC_KEY);
        mInAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is reported. On success the inventory query runs unless onDestroy
                // has disposed of the helper in the meantime.
                if (result.isFailure()) {
                    complain("Problem setting up in-app billing: " + result);
                } else if (mInAppHelper != null) {
                    mInAppHelper.queryInventoryAsync(new InventoryQueryListener(BaseMainActivity.this));
                }
            }
        });
    }

    void complain(String message) {
        Logger.e(TAG, message);
        showErrorMessage(message);
    }

    public boolean isExtraMapsPurchased() {
        return mExtraMapsPurchased;
    }

    /** Buys the extra maps; the payload kept here is what verifies the purchase later. */
    public void purchaseExtraMaps() {
        if (mInAppHelper == null) {
            complain("In-app billing is not set up");
            return;
        }
        // A fresh random payload for each purchase, written with commit, which writes
        // synchronously, so it is stored before the purchase flow can answer.
        String payload = UUID.randomUUID().toString();
        privatePrefs.edit().putString(PrivatePrefs.KEY_DEVELOPER_PAYLOAD, payload).commit();
        // 10001 is the request code passed with the flow. A successful answer queries the
        // inventory again instead of using the purchase passed here.
        mInAppHelper.launchPurchaseFlow(this, BuildConfig.SKU_EXTRA_MAPS, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                } else if (mInAppHelper != null) {
                    mInAppHelper.queryInventoryAsync(new InventoryQueryListener(BaseMainActivity.this));
                }
            }
        }, payload);
    }

    /**
     * Unlocks the extra maps when the inventory holds their purchase carrying the payload this
     * device gave it, and records the purchase in the cloud for the user's other devices.
     */
    public void verifyAndSavePurchase(Inventory inventory) {
        Purchase p = inventory.getPurchase(BuildConfig.SKU_EXTRA_MAPS);
        String payload = privatePrefs.getString(PrivatePrefs.KEY_DEVELOPER_PAYLOAD, null);
        // If there is no purchase, no stored payload, or a different payload, the extra maps stay
        // locked and nothing is recorded.
        if (p == null || payload == null || !payload.equals(p.getDeveloperPayload())) {
            return;
        }
        // Unlocked in memory first; saveData then stores the flag and applies the saved provider.
        mExtraMapsPurchased = true;
        saveData();
        // Recorded only for a signed-in user, under in_app_purchase, then the user id, then the
        // SKU, with the payload, the order id and the time in milliseconds.
        if (app.firebaseUser != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("developerPayload", payload);
            data.put("orderId", p.getOrderId());
            data.put("timestamp", System.currentTimeMillis());
            FirebaseDatabase.getInstance().getReference().child("in_app_purchase")
                    .child(app.firebaseUser.getUid()).child(BuildConfig.SKU_EXTRA_MAPS).setValue(data);
        }
        // A picker made earlier is refreshed.
        if (mMapExtensionsPicker != null) {
            mMapExtensionsPicker.update();
        }
    }

    /** Keeps the purchase state and, once bought, shows the provider picked before. */
    void saveData() {
        // The flag is stored whether true or false. The saved tile provider is applied only once
        // the maps are bought, as onMapInitialized uses the Google provider until then.
        privatePrefs.edit().putBoolean(PrivatePrefs.KEY_EXTRA_MAPS_PURCHASED, mExtraMapsPurchased).apply();
        if (mExtraMapsPurchased) {
            app.setMapProvider(this, privatePrefs.getInt(PrivatePrefs.KEY_CURRENT_TILE_PROVIDER, 0));
        }
    }

    /**
     * Told when moveCrosshairTo's camera animation finishes.
     */
    public interface OnCrosshairMoveFinishedListener {
        void onMoveFinished();
    }

    /** The map at R.id.map_fragment; it also keeps the drawing and track-mode state. */
    public static class AwesomeMapFragment extends SupportMapFragment implements OnMapReadyCallback {
        /**
         * True from the start to the end of a free-hand stroke; handleCrosshairTouchUp clears it.
         */
        public boolean drawingStarted;
        /** Constants.DrawModeType: 1 is full free-hand drawing. */
        public int drawModeType;
        /** Seconds between track points; 0 or less is unset. */
        public int trackModeTime;
        /** Metres between track points. */
        public double trackModeDistance;
        /** View.VISIBLE while track mode is on. */
        public int trackButtonVisibility = View.GONE;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The map is requested at creation; onMapReady passes it to the host activity, which
            // must implement ActivityMapCommunicator.
            getMapAsync(this);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            ((ActivityMapCommunicator) getActivity()).onMapInitialized(map);
        }
    }
}
