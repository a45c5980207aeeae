// Stand-in for Google Play services maps: a map over a plain view. It keeps what is added until
// remove() or clear(), holds camera, map type, UiSettings, switches and listeners, projects with
// Web Mercator over the view's size, applies camera updates at once (firing the camera
// listeners), then asks each tile overlay's provider for the visible tiles on a worker thread;
// its view draws the tiles fetched.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the map's state in plain fields and one list of added objects, which markers, shapes and
 * overlays also remove themselves from. Each camera change is clamped and reported to the three
 * camera listeners, in order, before moveCamera returns. It is then followed by tile requests that
 * run one at a time on a single daemon thread, after which the view is redrawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final ExecutorService TILE_WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });

    private final View mView;
    private final List<Object> mAdded = new CopyOnWriteArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mIndoorEnabled = true;
    private boolean mBuildingsEnabled = true;
    private final int[] mPadding = new int[4];
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnPolygonClickListener mOnPolygonClickListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    GoogleMap(View view) {
        mView = view;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * Always 21 here, whatever the target or map type, while the library answers for the current
     * camera position and map type.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mPadding);
    }

    /** The camera target sits at the centre of the view less the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition c = update.mChange.apply(mCamera,
                mView.getWidth() - mPadding[0] - mPadding[2],
                mView.getHeight() - mPadding[1] - mPadding[3]);
        // Only zoom is clamped, to 2..21; tilt passes through with no limit, while the library
        // caps tilt.
        mCamera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)),
                c.tilt, c.bearing);
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(
                    OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
        fetchTiles();
    }

    /** Asks every tile overlay for the tiles now visible (also when the view gets its size). */
    void fetchTiles() {
        for (TileOverlay overlay : getAdded(TileOverlay.class)) {
            fetchTiles(overlay);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Applies the update at once, then calls callback.onFinish(). */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void fetchTiles(final TileOverlay overlay) {
        Projection p = getProjection();
        final int zoom = (int) mCamera.zoom;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int[] c : new int[][]{{0, 0}, {mView.getWidth(), 0}, {0, mView.getHeight()},
                {mView.getWidth(), mView.getHeight()}}) {
            double[] w = p.world(c[0], c[1]);
            minX = Math.min(minX, w[0]);
            maxX = Math.max(maxX, w[0]);
            minY = Math.min(minY, w[1]);
            maxY = Math.max(maxY, w[1]);
        }
        final int n = 1 << zoom;
        final int x0 = (int) Math.floor(minX * n), x1 = (int) Math.floor(maxX * n);
        final int y0 = (int) Math.floor(minY * n), y1 = (int) Math.floor(maxY * n);
        TILE_WORKER.execute(() -> {
            overlay.fetchTiles(zoom, x0, x1, y0, y1);
            mView.postInvalidate();
        });
    }

    /** Draws the tiles each tile overlay holds at their places on the view (MapView calls this). */
    void drawTiles(Canvas canvas) {
        Projection p = getProjection();
        for (TileOverlay overlay : getAdded(TileOverlay.class)) {
            for (Map.Entry<String, Tile> e : overlay.getTiles().entrySet()) {
                String[] zxy = e.getKey().split("/");
                double n = 1 << Integer.parseInt(zxy[0]);
                Point a = p.toScreenLocation(Projection.latLng(Integer.parseInt(zxy[1]) / n, Integer.parseInt(zxy[2]) / n));
                int size = (int) Math.round(256 * Math.pow(2, mCamera.zoom) / n);
                Bitmap b = BitmapFactory.decodeByteArray(e.getValue().data, 0, e.getValue().data.length);
                if (b != null) {
                    canvas.drawBitmap(b, null, new Rect(a.x, a.y, a.x + size, a.y + size), null);
                }
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, mAdded) {
            @Override
            public void showInfoWindow() {
                super.showInfoWindow();
                if (isInfoWindowShown() && mInfoWindowAdapter != null
                        && mInfoWindowAdapter.getInfoWindow(this) == null) {
                    mInfoWindowAdapter.getInfoContents(this);
                }
            }
        };
        mAdded.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, mAdded);
        mAdded.add(p);
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, mAdded);
        mAdded.add(p);
        return p;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay g = new GroundOverlay(options, mAdded);
        mAdded.add(g);
        return g;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(options, mAdded, this::fetchTiles);
        mAdded.add(t);
        fetchTiles(t);
        return t;
    }

    /** Stand-in only: the objects of a type now on the map, in the order they were added. */
    public <T> List<T> getAdded(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : mAdded) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    public void clear() {
        for (Object o : mAdded) {
            if (o instanceof Marker) {
                ((Marker) o).remove();
            }
        }
        mAdded.clear();
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, while the library throws a SecurityException
        // when the app lacks it.
        mMyLocationEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return mIndoorEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
        // Always reports success, whereas the library returns false when indoor maps are already
        // enabled on another map.
        return true;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Held only: the stand-in map takes no taps. */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        mOnPolygonClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    /** Answers on the main thread with a bitmap of the view's size holding what the view draws. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap b = Bitmap.createBitmap(Math.max(1, mView.getWidth()),
                    Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
            mView.draw(new Canvas(b));
            callback.onSnapshotReady(b);
        });
    }
}
