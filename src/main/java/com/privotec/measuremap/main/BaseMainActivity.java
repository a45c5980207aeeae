package com.privotec.measuremap.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.clustering.ClusterManager;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.AwesomeInfoWindowAdapter;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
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
import com.privotec.measuremap.utils.Constants.PrivatePrefs;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * The main screen: a map with a draggable crosshair whose operation (Constants.CrosshairOp) the
 * magic button applies at the crosshair; sliding the magic button changes the operation and a
 * long press locks the polygon being drawn.
 */
public class BaseMainActivity extends BaseActivity implements ActivitySettingsCommunicator,
        ActivityAppCommunicator, ActivityMapCommunicator {

    private static final String TAG = "MainActivity";
    private static final String DEF_SPOT_NAME = "Spot-";
    private static final String ACTION = "com.privotec.measuremappro.action.";
    /** Operations the magic button steps through when slid, in polygon mode. */
    private static final int[] SLIDE_OPS = {CrosshairOp.OP_ADD, CrosshairOp.OP_INSERT, CrosshairOp.OP_MOVE,
            CrosshairOp.OP_DELETE, CrosshairOp.OP_INFO, CrosshairOp.OP_SHAPE_RECTANGLE,
            CrosshairOp.OP_SHAPE_CIRCLE, CrosshairOp.OP_SPLIT_POLYGON};

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.map_wrapper) MapWrapperLayout mMapWrapperLayout;
    @BindView(R.id.crosshair) CrosshairRelativeLayout rlCrosshair;
    @BindView(R.id.crosshair_iv) ImageView ivCrosshair;
    @BindView(R.id.magic_button) AwesomeMagicButton btnMagic;
    @BindView(R.id.crosshair_mode_btn) ImageButton btnCrosshairMode;

    App app;
    SharedPreferences privatePrefs;
    AwesomeMapFragment mMapFragment;
    AwesomeInfoWindowAdapter mInfoWindowAdapter;

    private CrosshairOperationDrawable mCrosshairDrawable;
    private int mCrosshairOp = CrosshairOp.OP_ADD;
    private int mCrosshairMode;
    /** Point picked by the first tap of a move or split. */
    private AwesomePoint mSelectedPoint;
    private Polygon mPreview;
    /** Screen distance within which a point counts as under the crosshair. */
    private int mTouchRadius;
    private float mSlideStart;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction().substring(ACTION.length());
            if (action.equals("SHOW_DIALOG")) {
                showMessageDialog(i.getStringExtra("title"), i.getStringExtra("message"),
                        i.getStringExtra("dialogPositiveText"), i.getStringExtra("dialogNegativeText"));
            } else if (action.equals("CHANGE_CROSSHAIR_MODE")) {
                setCrosshairMode(CrosshairMode.MODE_POLYGON);
                setCrosshairOperation(i.getIntExtra("/crosshairMode", CrosshairOp.OP_ADD));
            } else if (action.equals("PLAY_SOUND")) {
                playSound(i.getIntExtra("/soundType", R.raw.tick));
            } else if (action.equals("CHECK_POLYGON_CONTAINED")) {
                askMakeHole(app.getPolygonById(i.getIntExtra("/polygonId", -1)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        privatePrefs = app.privatePrefs;
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        mMapFragment = (AwesomeMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mTouchRadius = getResources().getDimensionPixelSize(R.dimen.crosshair_wh) / 2;

        mCrosshairDrawable = new CrosshairOperationDrawable(Utils.convertDipToPixels(this, 3));
        ivCrosshair.setImageDrawable(mCrosshairDrawable);
        setCrosshairMode(privatePrefs.getInt(PrivatePrefs.KEY_CROSSHAIR_MODE, CrosshairMode.MODE_POLYGON));

        rlCrosshair.setOnActionListener(new CrosshairRelativeLayout.OnActionListener() {
            @Override
            public void onClick() {
                if (privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_CROSSHAIR_TAP, true)) {
                    applyCrosshairOperation();
                }
            }

            @Override
            public void onMove(float x, float y, float lastX, float lastY) {
                updateCrosshairOnMove(getCrosshairCenter(), false);
            }

            @Override
            public void onTouchUp(boolean wasMoving) {
                handleCrosshairTouchUp(wasMoving);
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
                lockCurrentPolygon();
            }

            @Override
            public void onTouchDown() {
                mSlideStart = 0;
            }

            @Override
            public void onTouchUp() {
            }

            @Override
            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float slid = e2.getX() - e1.getX() - mSlideStart;
                if (mCrosshairMode == CrosshairMode.MODE_POLYGON && Math.abs(slid) > mTouchRadius) {
                    mSlideStart += slid;
                    int i = 0;
                    while (i < SLIDE_OPS.length - 1 && SLIDE_OPS[i] != mCrosshairOp) {
                        i++;
                    }
                    setCrosshairOperation(SLIDE_OPS[(i + (slid > 0 ? 1 : SLIDE_OPS.length - 1)) % SLIDE_OPS.length]);
                }
            }
        });

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        for (String action : new String[]{"SHOW_DIALOG", "CHANGE_CROSSHAIR_MODE", "PLAY_SOUND", "CHECK_POLYGON_CONTAINED"}) {
            lbm.registerReceiver(mReceiver, new IntentFilter(ACTION + action));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.saveLastGeoId();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // The map goes with this screen; the next one loads the stored geometries again.
        synchronized (app.mLocker) {
            app.mGeometries.clear();
        }
        app.mPolygonsCache.clear();
        app.mCurrentPolygon = null;
        app.mTileProvider = null;
        app.setApplicationListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_undo) {
            undo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapInitialized(GoogleMap map) {
        app.mMap = map;
        app.mClusterManager = new ClusterManager<>(this, map);
        app.mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        app.mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        app.mOrientation = getResources().getConfiguration().orientation;
        app.themeColor = ContextCompat.getColor(this, R.color.colorPrimary);
        app.themeColorHalf = Color.argb(127, Color.red(app.themeColor), Color.green(app.themeColor), Color.blue(app.themeColor));
        app.setApplicationListener(this);
        app.setMapProvider(this, privatePrefs.getInt(PrivatePrefs.KEY_CURRENT_TILE_PROVIDER, 0));

        mInfoWindowAdapter = new AwesomeInfoWindowAdapter(this, mMapWrapperLayout);
        map.setInfoWindowAdapter(mInfoWindowAdapter);
        mMapWrapperLayout.init(map, Utils.convertDipToPixels(this, 40));
        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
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
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (app.mTileProvider != null) {
                    app.mTileProvider.onCameraIdle();
                }
                updateCrosshairOnMove(getCrosshairCenter(), false);
            }
        });
        loadGeometries();
    }

    /** Draws every stored polygon, parents before holes, then every stored spot. */
    private void loadGeometries() {
        for (int holes = 0; holes < 2; holes++) {
            Cursor c = getContentResolver().query(AwesomeTables.Polygons.CONTENT_URI, null, null, null, null);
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
        return app.mMap.getProjection().fromScreenLocation(new Point(
                (int) (rlCrosshair.getX() + rlCrosshair.getWidth() / 2f),
                (int) (rlCrosshair.getY() + rlCrosshair.getHeight() / 2f)));
    }

    /** Puts the crosshair back in the middle and moves the map under it to pos. */
    public void moveCrosshairTo(LatLng pos, int durationMs, final OnCrosshairMoveFinishedListener l) {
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
        mCrosshairOp = op;
        mCrosshairDrawable.setOperation(op);
        selectPoint(null);
        clearPreview();
    }

    private void setCrosshairMode(int mode) {
        mCrosshairMode = mode;
        privatePrefs.edit().putInt(PrivatePrefs.KEY_CROSSHAIR_MODE, mode).apply();
        btnCrosshairMode.setImageResource(mode == CrosshairMode.MODE_SPOT ? R.drawable.ic_spot_home : R.drawable.ic_pin_blue);
        setCrosshairOperation(CrosshairOp.OP_ADD);
    }

    @OnClick(R.id.crosshair_mode_btn)
    void onCrosshairModeClick() {
        setCrosshairMode(mCrosshairMode == CrosshairMode.MODE_SPOT ? CrosshairMode.MODE_POLYGON : CrosshairMode.MODE_SPOT);
    }

    /** What the magic button (or a tap on the crosshair) does at the crosshair. */
    void applyCrosshairOperation() {
        LatLng c = getCrosshairCenter();
        if (mCrosshairMode == CrosshairMode.MODE_SPOT) {
            addSpot(c);
            return;
        }
        AwesomePolygon poly = app.mCurrentPolygon != null && !app.mCurrentPolygon.isLocked ? app.mCurrentPolygon : null;
        switch (mCrosshairOp) {
            case CrosshairOp.OP_ADD:
            case CrosshairOp.OP_ADD_FIXED_DISTANCE:
            case CrosshairOp.OP_ADD_FIXED_ANGLE:
                addPolygonPoint(c);
                break;
            case CrosshairOp.OP_SHAPE_RECTANGLE:
                if (poly == null || poly.getShape() != AwesomePolygon.SHAPE_RECTANGLE) {
                    addShape(AwesomePolygon.SHAPE_RECTANGLE).addPoint(c);
                } else {
                    // The first corner stays; the crosshair gives the opposite one.
                    LatLng a = poly.getFirstPoint().getPosition();
                    poly.setRectanglePoints(a, new LatLng(a.latitude, c.longitude), c, new LatLng(c.latitude, a.longitude));
                }
                break;
            case CrosshairOp.OP_SHAPE_CIRCLE:
                if (poly == null || poly.getShape() != AwesomePolygon.SHAPE_CIRCLE) {
                    addShape(AwesomePolygon.SHAPE_CIRCLE).addPoint(c);
                } else {
                    poly.setCircleRadius(c);
                }
                break;
            case CrosshairOp.OP_INSERT:
                if (poly != null && poly.getPointsCount() > 1) {
                    poly.insertPoint(c, nextOfNearestEdge(poly, c), true);
                }
                break;
            case CrosshairOp.OP_DELETE:
                if (poly != null) {
                    poly.removePoint(nearestPoint(poly.points, c));
                }
                break;
            case CrosshairOp.OP_MOVE:
            case CrosshairOp.OP_SPLIT_POLYGON:
                if (poly != null) {
                    AwesomePoint p = nearestPoint(poly.points, c);
                    if (mSelectedPoint == null || mSelectedPoint.parent != poly) {
                        selectPoint(p);
                    } else if (mCrosshairOp == CrosshairOp.OP_MOVE) {
                        poly.movePoint(mSelectedPoint, c, true);
                        selectPoint(null);
                    } else if (p != null && p != mSelectedPoint) {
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
        if (poly == null || poly.isLocked || poly.getShape() != AwesomePolygon.SHAPE_POLYGON) {
            poly = addShape(AwesomePolygon.SHAPE_POLYGON);
        }
        poly.addPoint(pos);
        app.incrementPointsCreated();
        playSound(R.raw.tick);
    }

    /** Starts a new, unlocked polygon of the current operation's shape as app.mCurrentPolygon. */
    public void addShape() {
        addShape(mCrosshairOp == CrosshairOp.OP_SHAPE_RECTANGLE ? AwesomePolygon.SHAPE_RECTANGLE
                : mCrosshairOp == CrosshairOp.OP_SHAPE_CIRCLE ? AwesomePolygon.SHAPE_CIRCLE : AwesomePolygon.SHAPE_POLYGON);
    }

    private AwesomePolygon addShape(int shape) {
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
        Spot spot = new Spot(app, BasePoint.NO_ID, pos.latitude, pos.longitude, BasePoint.NO_FIRST_ALTITUDE, "",
                privatePrefs.getInt(PrivatePrefs.KEY_DEFAULT_SPOT_ICON, Spot.DEFAULT_ICON));
        spot.name = DEF_SPOT_NAME + app.getSpotsCount();
        addGeometry(spot);
        spot.create();
        app.incrementSpotsCreated();
        playSound(R.raw.tick);
    }

    /** Closes and locks the polygon being drawn. */
    private void lockCurrentPolygon() {
        AwesomePolygon poly = app.mCurrentPolygon;
        if (poly != null && !poly.isLocked && poly.getPointsCount() > 0) {
            selectPoint(null);
            clearPreview();
            poly.setClosed(true);
            poly.setLocked(true, false);
            playSound(R.raw.doorlock);
        }
    }

    private void showInfoAt(LatLng c) {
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
        BasePoint p = nearestPoint(points, c);
        if (p != null) {
            p.showInfoWindow();
        } else if (inside != null) {
            inside.showInfoWindow();
        }
    }

    /** The point closest to c on screen, if within the crosshair's reach. */
    private <T extends BasePoint> T nearestPoint(List<T> points, LatLng c) {
        Projection proj = app.mMap.getProjection();
        Point pc = proj.toScreenLocation(c);
        T best = null;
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
        List<AwesomePoint> ps = new ArrayList<>(poly.points);
        AwesomePoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < ps.size(); i++) {
            AwesomePoint next = ps.get((i + 1) % ps.size());
            Point a = proj.toScreenLocation(ps.get(i).getPosition());
            Point b = proj.toScreenLocation(next.getPosition());
            double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((pc.x - a.x) * dx + (pc.y - a.y) * dy) / len));
            double d = Math.hypot(a.x + t * dx - pc.x, a.y + t * dy - pc.y);
            if (d < bestDistance) {
                best = next;
                bestDistance = d;
            }
        }
        return best;
    }

    private void selectPoint(AwesomePoint p) {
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
        if (poly == null || poly.isLocked) {
            return;
        }
        if (isDrawing) {
            if (mMapFragment.drawingStarted) {
                poly.addPolygonPoint(new AwesomePoint(poly, pos, BasePoint.NO_FIRST_ALTITUDE), false, false, false);
                poly.setPointsUi();
            }
        } else if (mCrosshairOp == CrosshairOp.OP_ADD && mCrosshairMode == CrosshairMode.MODE_POLYGON
                && privatePrefs.getBoolean(PrivatePrefs.KEY_PREVIEW_CROSSHAIR_OPERATION, false)) {
            showAddPreview(poly, pos);
        }
    }

    /** Ends a crosshair drag or a free-hand stroke. */
    public void handleCrosshairTouchUp(boolean wasMoving) {
        clearPreview();
        AwesomePolygon poly = app.mCurrentPolygon;
        if (mMapFragment.drawingStarted && poly != null) {
            mMapFragment.drawingStarted = false;
            poly.canUpdate = true;
            poly.update();
        }
    }

    /** Shows poly as it would be with pos added. */
    public void showAddPreview(AwesomePolygon poly, LatLng pos) {
        clearPreview();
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
        if (privatePrefs.getBoolean(PrivatePrefs.KEY_SETTING_PIN_SOUND, true)) {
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
        UndoLog log = AwesomeTables.UndoLogs.popLastLog(this);
        if (log == null) {
            return;
        }
        Logger.d(TAG, "undo - " + log);
        AwesomeTables.TriggerControl.disableTriggers(this);
        AwesomeTables.execSql(this, log.statement);
        AwesomeTables.TriggerControl.enableTriggers(this);
        selectPoint(null);
        clearPreview();
        if (log.geometryType == AwesomeGeometry.TYPE_SPOT) {
            Spot old = null;
            for (Spot s : app.getSpots()) {
                if (s.getId() == log.geometryId) {
                    old = s;
                }
            }
            if (old != null) {
                old.disableSaveToDB();
                app.removeGeometry(old);
            }
            Spot spot = Spot.getSpotFromDB(app, log.geometryId);
            if (spot != null) {
                spot.create(true, false, false);
                addGeometry(spot);
            }
        } else {
            int pid = log.geometryType == AwesomeGeometry.TYPE_POINT ? Integer.parseInt(log.extras) : log.geometryId;
            AwesomePolygon old = app.getPolygonById(pid);
            if (old != null) {
                old.disableSaveToDB();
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
            AwesomePolygon poly = AwesomePolygon.getPolygonFromDB(app, pid, BuildConfig.MAX_POINTS);
            if (poly != null) {
                addGeometry(poly);
            }
        }
    }

    private void showMessageDialog(String title, String message, String positive, String negative) {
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
        final AwesomePolygon container = poly != null ? poly.isContained() : null;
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
        mSelectedPoint = null;
        mPreview = null;
    }

    @Override
    public void onMeasureChanged() {
        app.reloadMeasures();
    }

    @Override
    public void onStartSplitOp() {
        setCrosshairOperation(CrosshairOp.OP_SPLIT_POLYGON);
    }

    @Override
    public void onCrosshairReset() {
        rlCrosshair.setTranslationX(0);
        rlCrosshair.setTranslationY(0);
    }

    // Settings of later jobs (map types, colours, scale bar, toolbar, buffer, my location) reach
    // the map through these.
    @Override
    public void onMapTypeChanged() {
    }

    @Override
    public void onColorsChanged() {
    }

    @Override
    public void onShowScaleBar(boolean show) {
    }

    @Override
    public void onTransparentToolbar(boolean show) {
    }

    @Override
    public void onShowBufferDialog(int which) {
    }

    @Override
    public void onMyLocationEnabled(boolean enabled) {
    }

    /** Called by MyFusedLocation when its mode changes; the location button comes with J19. */
    void updateLocationIcon() {
    }

    public interface OnCrosshairMoveFinishedListener {
        void onMoveFinished();
    }

    /** The map at R.id.map_fragment; it also keeps the drawing and track-mode state. */
    public static class AwesomeMapFragment extends SupportMapFragment implements OnMapReadyCallback {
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
            getMapAsync(this);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            ((ActivityMapCommunicator) getActivity()).onMapInitialized(map);
        }
    }
}
