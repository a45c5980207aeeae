/*
 * A map polyline owned by a polygon. Its state is kept in PolylineOptions, and changes are applied
 * on the main thread through one handler shared by all paths. Width, color, visibility and
 * geodesic mode come from preferences. Changing the points posts a message that builds the
 * polyline once it has points and registers it in app.mPolygonsCache under the parent. Other
 * setters post only when a polyline exists. The length is computed from the option points on the
 * calling thread.
 */
package com.privotec.measuremap.model;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class Path {
    private PolylineOptions options;
    private App app;
    private Polyline polyline;
    private AwesomePolygon parent;

    private int color;
    private float width;
    /**
     * Width used when the "line-width" preference is not set.
     */
    private static final int DEF_WIDTH = 10;

    public double length;

    /**
     * When false, updateLength returns the last stored length instead of computing it again.
     */
    public boolean canUpdate = true;

    final static int MSG_CREATE_POLYLINE = 0;
    final static int MSG_SET_POINTS = 1;
    final static int MSG_REFRESH_UI = 2;
    final static int MSG_SET_VISIBILITY = 3;
    final static int MSG_SET_GEODESIC = 4;
    final static int MSG_SET_WIDTH = 5;
    final static int MSG_SET_COLOR = 6;
    final static int MSG_REMOVE = 7;

    final static AwesomeHandler handler = new AwesomeHandler();

    public Path(AwesomePolygon parent) {
        app = App.getInstance();
        this.parent = parent;
        width = app.privatePrefs.getInt("line-width", DEF_WIDTH);
        color = Color.RED;
        color = app.privatePrefs.getInt("line-color", color);
        initialize();
    }


    private void initialize() {
        // The highest z-index draws the line above other map overlays.
        options = new PolylineOptions()
                .clickable(true)
                .visible(app.privatePrefs.getBoolean("show-polygons", true))
                .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                .zIndex(Integer.MAX_VALUE)
                .color(color)
                .width(width);
    }

    /**
     * Add point to the path.
     */
    public void addPoint(LatLng point) {
        if (options == null) initialize();

        options.add(point);
        sendMessage(MSG_SET_POINTS);
    }

    /**
     * Replaces all points of the path.
     */
    public void setPoints(List<LatLng> points) {
        if (options == null) initialize();

        // Replaces the points in place in the options; the handler copies them again before
        // passing them to the polyline.
        options.getPoints().clear();
        options.addAll(new ArrayList<>(points));
        sendMessage(MSG_SET_POINTS);
    }

    public void setGeodesic(boolean isGeodesic) {
        if (options != null)
            options.geodesic(isGeodesic);

        if (polyline != null) {
            sendMessage(MSG_SET_GEODESIC);
        }
    }

    /**
     * Read from the options, which setWidth keeps in step with the field.
     */
    public float getWidth() {
        return options.getWidth();
    }

    public void setWidth(float width) {
        if (options != null)
            options.width(width);
        this.width = width;

        if (polyline != null) {
            sendMessage(MSG_SET_WIDTH);
        }
    }

    public int getColor() {
        return options.getColor();
    }

    public void setColor(int color) {
        if (options != null)
            options.color(color);
        this.color = color;

        if (polyline != null) {
            sendMessage(MSG_SET_COLOR);
        }
    }

    public void setVisible(boolean isVisible) {
        if (options != null)
            options.visible(isVisible);

        if (polyline != null) {
            sendMessage(MSG_SET_VISIBILITY);
        }
    }

    public double getLength() {
        return length;
    }

    /**
     * Geodesic mode and visibility are read from preferences again, while the stored color and
     * width are reapplied.
     */
    public void refreshUi() {
        options.geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                .visible(app.privatePrefs.getBoolean("show-polygons", true))
                .color(color)
                .width(width);

        if (polyline != null) {
            sendMessage(MSG_REFRESH_UI);
        }
    }


    public double updateLength() {
        // The length is computed from the options, so it stays available without a polyline.
        // When canUpdate is false, the last computed length is kept.
        if (canUpdate) length = SphericalUtil.computeLength(options.getPoints());

        return length;
    }

    /**
     * Create polyline on UI
     */
    public void create() {
        // The handler also skips creation while there are no points, so an empty path stays
        // undrawn until points are added.
        if (polyline == null)
            sendMessage(MSG_CREATE_POLYLINE);
    }

    /**
     * Remove polyline on UI
     */
    public void remove() {
        if (polyline != null) {
            sendMessage(MSG_REMOVE);
        }
        // The length resets at once, even though the polyline is removed later on the main thread.
        length = 0;
    }


    /**
     * Bound to the main looper, so every GoogleMap and Polyline call runs on the UI thread.
     */
    static class AwesomeHandler extends Handler {

        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Path path = (Path) msg.obj;
            App app = path.app;
            // Updates and removals queued before a removal ran find no polyline and are dropped.
            if (path.polyline == null && msg.what != MSG_CREATE_POLYLINE && msg.what != MSG_SET_POINTS) {
                return;
            }
            switch (msg.what) {
                case MSG_CREATE_POLYLINE:
                    if (path.polyline == null && !path.options.getPoints().isEmpty()) {
                        path.polyline = app.mMap.addPolyline(path.options);
                        // Maps the new polyline to its parent polygon so the polygon can be found
                        // from the polyline.
                        app.mPolygonsCache.put(path.polyline, path.parent);
                    }
                    break;
                case MSG_REFRESH_UI:
                    path.polyline.setVisible(path.options.isVisible());
                    path.polyline.setGeodesic(path.options.isGeodesic());
                    path.polyline.setColor(path.color);
                    path.polyline.setWidth(path.width);
                    break;
                case MSG_SET_VISIBILITY:
                    path.polyline.setVisible(path.options.isVisible());
                    break;
                case MSG_SET_WIDTH:
                    path.polyline.setWidth(path.width);
                    break;
                case MSG_SET_COLOR:
                    path.polyline.setColor(path.color);
                    break;
                case MSG_SET_GEODESIC:
                    path.polyline.setGeodesic(path.options.isGeodesic());
                    break;
                case MSG_SET_POINTS:
                    if (path.polyline == null && !path.options.getPoints().isEmpty()) {
                        path.polyline = app.mMap.addPolyline(path.options);
                        app.mPolygonsCache.put(path.polyline, path.parent);
                    }

                    if (path.polyline != null) {
                        // A copy is passed so the polyline gets its own list of the current
                        // points.
                        final List<LatLng> ps = new ArrayList<>(path.options.getPoints());
                        if (ps.size() > 0) {
                            Logger.i("Path", "path points here: " + ps.size());
                            path.polyline.setPoints(ps);
                        }
                    }
                    break;
                case MSG_REMOVE:
                    // The cache entry is dropped before the polyline leaves the map.
                    app.mPolygonsCache.remove(path.polyline);
                    path.polyline.remove();
                    path.polyline = null;
                    break;
            }
        }
    }

    private void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what, this));
    }


}
