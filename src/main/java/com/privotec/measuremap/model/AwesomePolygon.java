/*
 * Models one measured shape on a Google map (a freehand polygon, a rectangle or a circle) whose
 * vertices are AwesomePoint objects kept in an AwesomePointsList; the fill is a map Polygon and
 * the outline a separate Path. Edits change the model and PolygonOptions first, then post a
 * message to a static main-looper handler that copies them onto the live map Polygon. update()
 * pushes points to the Path, requests a redraw, recomputes area and perimeter and rewrites the
 * title label. Holes and buffers link through parent, holes and buffers, rediscovered by
 * containment tests over app.mGeometries. saveToDB does nothing while canSave is off, so
 * multi-step edits switch saving off around their steps.
 */
package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.privotec.measuremap.custom.AwesomePointsList;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.AwesomeRoadsApi;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.ui.TextIconGenerator;
import com.dorsadex.android.custom.LatLngInterpolator;
import com.dorsadex.android.custom.MarkerAnimation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.operation.buffer.BufferBuilder;
import com.vividsolutions.jts.operation.buffer.BufferOp;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AwesomePolygon extends AwesomeGeometry {

    private static final String TAG = "AwesomePolygon";


    /**
     * Default titles are one of these prefixes followed by app.mGeometries.size() when setShape or
     * setIsHole runs; with four geometries already listed, a new polygon is named Polygon-4.
     */
    public static final String DEF_POLYGON_NAME = "Polygon-";
    public static final String DEF_RECTANGLE_NAME = "Rectangle-";
    public static final String DEF_CIRCLE_NAME = "Circle-";
    public static final String DEF_HOLE_NAME = "Hole-";


    /**
     * Passing this as the constructor's id asks app.newGeoId() for a fresh one.
     */
    public static final int NO_ID = -2;
    /**
     * Shape codes are saved in the shape column. For circles, points holds only the center and one
     * rim point while polygonOptions holds the generated outline; polygons and rectangles keep
     * every vertex in both.
     */
    public static final int SHAPE_POLYGON = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_RECTANGLE = 2;
    /**
     * Used only when the line-width preference is absent.
     */
    public static final int DEF_STROKE_WIDTH = 10;

    /**
     * Bare title; when locked, setLabelTitle appends the area and perimeter lines to the label
     * text while this field keeps the plain text.
     */
    public String title = DEF_POLYGON_NAME;
    public String description = "";

    /**
     * Live map object, null until the main-looper handler first creates it from polygonOptions and
     * again after MSG_REMOVE_POLYGON runs; other code checks it only to decide whether a handler
     * message is worth sending.
     */
    public Polygon polygon;
    /**
     * What the map polygon should show; style and point changes land here first and the handler
     * copies them across. shallowRemove and removePerm set it to null, and refresh rebuilds it
     * through initialize.
     */
    public PolygonOptions polygonOptions;

    private int id;

    /**
     * Vertices in drawing order. A closed polygon ends with a point at the same position as the
     * first, which setClosed adds and removes; for circles index 0 is the center and index 1 the
     * rim point.
     */
    public AwesomePointsList points;
    /**
     * Locked shapes show their title label and only the pins the user chose; the unlocked shape is
     * app.mCurrentPolygon, the one being edited.
     */
    public boolean isLocked = false;
    /**
     * Once true, setShape and setIsHole stop replacing title with a default name. It becomes true
     * on setTitle and when the title label is first created.
     */
    private boolean isTitleSet = false;

    /**
     * For an ordinary polygon, holes lists the hole polygons found inside it; a confirmed hole
     * stores itself; a buffer stores the polygon it surrounds. parent and parentId point back the
     * other way.
     */
    public boolean isHole;
    public ArrayList<AwesomePolygon> holes;
    public AwesomePolygon parent;

    /**
     * When true the fill is hidden through polygonOptions.visible(false) while the Path outline
     * and pins remain.
     */
    public boolean noSurface;
    public boolean showPins;
    public boolean showDistances;
    public boolean showAreaMeasure;
    public boolean showPerimeterMeasure;

    /**
     * Text sizes and the label alphas below start from preferences and are saved per polygon;
     * alphas are ints handed to Label.setAlphaInt.
     */
    private int descriptionTextSize = 15;
    private int distancesTextSize = 14;

    private int descLabelAlpha;
    private int distanceLabelAlpha;

    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private int bufferJoinStyle = BufferOp.CAP_ROUND;
    /**
     * Mitre limit that createBuffer passes to the JTS buffer; it only matters for mitre joins.
     */
    private double bufferMitreLimit = 5;

    /**
     * Grid lines drawn for this polygon; setGridLines removes the previous set from the map before
     * keeping the new one.
     */
    private ArrayList<Polyline> gridPolylines;

    private int shape = SHAPE_POLYGON;

    public Label titleLabel;
    /**
     * Where the title label sits when placed explicitly or loaded from the database; while null
     * the label goes to the shape's computed center.
     */
    public LatLng titleLabelPosition;

    private TextIconGenerator pointDescriptionGenerator;

    /**
     * Buffer polygons built around this one, keyed by the buffer's id; createBuffer and a buffer's
     * refreshHoles add entries, and removePerm of a buffer drops its own entry from the parent.
     */
    public HashMap<Integer, AwesomePolygon> buffers;

    /**
     * Circle radius in meters, the great-circle distance from center to rim point; area, perimeter
     * and the generated outline are derived from it.
     */
    private double circleRadius;

    /**
     * Area after subtracting hole rings, and the perimeter, both recomputed by update();
     * loadFromCursor assigns the stored values directly.
     */
    public double area;
    private double perimeter;

    /**
     * Whether pins show while the shape is unlocked; setPinsAlwaysVisible(true) also turns this
     * on.
     */
    public boolean showPinsWhenUnlocked = true;

    public boolean isBuffer = false;
    /**
     * Id of the related polygon, -1 when there is none: the outer polygon for a hole, the
     * surrounded polygon for a buffer.
     */
    public int parentId = -1;

    /**
     * Set by removePerm; refreshHoles skips removed polygons so a deleted shape is no longer taken
     * as a hole or buffer target.
     */
    public boolean isRemoved = false;

    /**
     * Serializes refresh() so two rebuilds of the same map objects cannot interleave.
     */
    private final Lock mLock = new ReentrantLock();

    /**
     * canSave gates saveToDB and deleteFromDB; canUpdate gates update, updateArea and
     * updatePerimeter so bulk edits can recompute once at the end.
     */
    private boolean canSave = true;
    public boolean canUpdate = true;

    /**
     * Selection highlight state; the fields after it hold the pin flag and colors restored when
     * selection ends.
     */
    private boolean isSelected = false;

    private boolean wasPinsShown = false;
    private int origStrokeColor;
    private int origFillColor;

    public App app;
    /**
     * Outline of polygons and rectangles, whose map polygon has stroke width 0; circles also have
     * one, fed with the center and rim points.
     */
    private Path path;


    /**
     * Theme color with alpha 127, roughly half transparent.
     */
    public static int getDefaultFillColor(App app) {
        int fillColor = app.themeColor;
        return Color.argb(127, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
    }

    public static int getDefaultStrokeColor() {
        return Color.parseColor("#f44444");
    }


    /**
     * Reused for every label: iconGenerator for distance labels in style 4, titleIconGenerator for
     * the title in style 8; createDistanceLabel reconfigures iconGenerator on each call.
     */
    private TextIconGenerator iconGenerator;
    private TextIconGenerator titleIconGenerator;

    /**
     * Neither lock nor unlock forces, so they act only on a real change, though setLocked still
     * saves the row with an undo checkpoint.
     */
    public void lock() {
        setLocked(true, false);
    }

    public void unlock() {
        setLocked(false, false);
    }

    public void setLocked(boolean locked, boolean force) {
        setLocked(locked, force, true);
    }

    public void setLocked(boolean locked, boolean force, boolean animatePins) {
        setLocked(locked, force, animatePins, true);
    }

    /**
     * Locking refreshes and shows the title label and narrows pins to showPins. Unlocking makes
     * this the app's current polygon: the previous current one is locked first, without writing
     * its row when saveCurrent is false, then the title hides and pins follow the show-pins
     * preference. force reapplies the state even when unchanged, which refresh relies on.
     */
    public void setLocked(boolean locked, boolean force, boolean animatePins, boolean saveCurrent) {
        if (this.isLocked != locked || force) {
            this.isLocked = locked;
            if (locked) {

                setLabelTitle(title);

                if (titleLabel != null) {
                    titleLabel.setVisible(true);
                }

                setPinsVisible(this.showPins, false);

                // A polygon the user locks (not one being loaded) may be offered as a hole.
                if (!force && canSave && !isHole) {
                    checkIfContainedDialog();
                }
            } else {
                AwesomePolygon current = app.mCurrentPolygon;

                if (current != null) {
                    // Ids are compared rather than objects, so a clone carrying this polygon's id
                    // is treated as the same shape and not locked.
                    if (getId() != current.getId()) {

                        if (saveCurrent) {
                            current.setLocked(true, false, animatePins);
                        } else {
                            // Saving is switched off around the call so locking the old current
                            // polygon writes nothing, then switched back on.
                            current.disableSaveToDB();
                            current.setLocked(true, false, animatePins);
                            current.enableSaveToDB();
                        }

                    }
                }

                app.mCurrentPolygon = this;

                if (titleLabel != null) {
                    titleLabel.setVisible(false);
                }

                // The argument is the global preference; setPinsVisible combines it with this
                // polygon's own flags.
                setPinsVisible(app.privatePrefs.getBoolean("show-pins", true), animatePins);
                app.cluster();
            }

        }
        this.isLocked = locked;
        // Reached on every call, changed or not, and writes with an undo checkpoint unless saving
        // is disabled.
        saveToDB();
    }

    public AwesomePolygon() {
        this(SHAPE_POLYGON, NO_ID);
    }

    /**
     * An id of NO_ID draws a new one. Style, label sizes and alphas come from preferences,
     * setShape runs before any point exists so the default title uses the current geometry count,
     * and initialize builds polygonOptions and the Path. Nothing is put on the map or saved here;
     * update() or refresh() does that.
     */
    public AwesomePolygon(int shape, int id) {

        app = App.getInstance();

        iconGenerator = new TextIconGenerator(app);
        titleIconGenerator = new TextIconGenerator(app);

        if (id == NO_ID) {
            id = app.newGeoId();
        }

        this.id = id;

        setShape(shape);

        showAreaMeasure = true;
        showPerimeterMeasure = false;

        this.showPins = false;

        showDistances = app.privatePrefs.getBoolean("show-labels", true);

        descriptionTextSize = app.privatePrefs.getInt("description-size", 15);
        distancesTextSize = app.privatePrefs.getInt("distance-size", 14);

        descLabelAlpha = app.privatePrefs.getInt("description-alpha", 200);
        distanceLabelAlpha = app.privatePrefs.getInt("distance-alpha", 200);

        fillColor = app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
        strokeWidth = app.privatePrefs.getInt("line-width", DEF_STROKE_WIDTH);
        strokeColor = app.privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());

        points = new AwesomePointsList();

        initialize();
    }


    /**
     * Reads one polygon row through the content provider and builds it with
     * DatabaseManager.getPolygonFromCursor, passing maxPoints along. Any exception is swallowed
     * and yields null, as does a missing row; the cursor is closed in every case.
     */
    public static AwesomePolygon getPolygonFromDB(App app, int polyId, int maxPoints) {

        Uri uri = AwesomeTables.Polygons.getContentUri(polyId);

        Cursor c = null;
        try {
            c = app.getContentResolver().query(uri, AwesomeTables.STAR, null, null, null);
            if (c != null && c.moveToFirst()) {
                return DatabaseManager.getPolygonFromCursor(app, c, maxPoints);
            }

        } catch(Exception e) {
        } finally {
            if(c!=null) {
                c.close();
            }
        }
        return null;
    }


    @Override
    public AwesomePolygon deepClone() {
        return deepClone(true);
    }

    /**
     * The clone keeps this shape and id, so it refers to the same database row, and copies style,
     * flags and label settings. Its polygonOptions is the same object as this one's. Points are
     * rebuilt as new AwesomePoints owned by the clone with the same ids and coordinates; holes,
     * buffers, the label position and the map polygon are not carried over.
     */
    public AwesomePolygon deepClone(boolean retainPoints) {

        AwesomePolygon pi = new AwesomePolygon(this.shape, this.id);

        pi.title = this.title;
        pi.description = this.description;

        pi.polygonOptions = this.polygonOptions;


        pi.isLocked = this.isLocked;

        pi.isHole = this.isHole;

        pi.setShape(this.shape);

        pi.showPins = this.showPins;
        pi.noSurface = this.noSurface;

        pi.fillColor = this.fillColor;
        pi.strokeColor = this.strokeColor;
        pi.strokeWidth = this.strokeWidth;

        pi.showDistances = this.showDistances;
        pi.showAreaMeasure = this.showAreaMeasure;

        pi.descriptionTextSize = this.descriptionTextSize;
        pi.distancesTextSize = this.distancesTextSize;

        pi.distanceLabelAlpha = this.distanceLabelAlpha;
        pi.descLabelAlpha = this.descLabelAlpha;

        pi.showPerimeterMeasure = this.showPerimeterMeasure;

        pi.points = new AwesomePointsList();

        // With retainPoints false the clone has an empty point list.
        if (retainPoints && points != null) {
            for (AwesomePoint ap : points) {
                if (ap != null) {
                    pi.points.add(new AwesomePoint(pi, ap.id, ap.latitude, ap.longitude, ap.altitude));
                }
            }
        }


        return pi;
    }

    /**
     * Circles draw their outline with the polygon stroke; other shapes get stroke width 0 because
     * the Path draws it. Both sit at the maximum zIndex and take visibility and geodesic mode from
     * preferences. The Path is created only when missing, so a call after shallowRemove builds a
     * new one while other calls keep the existing outline.
     */
    private void initialize() {
        switch (shape) {
            case SHAPE_CIRCLE:
                polygonOptions = new PolygonOptions().clickable(true)
                        .visible(app.privatePrefs.getBoolean("show-polygons", true))
                        .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                        .zIndex(Integer.MAX_VALUE)
                        .fillColor(this.fillColor)
                        .strokeColor(this.strokeColor)
                        .strokeWidth(this.strokeWidth);
                break;
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
            default:
                polygonOptions = new PolygonOptions().clickable(true)
                        .visible(app.privatePrefs.getBoolean("show-polygons", true))
                        .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                        .fillColor(this.fillColor)
                        .zIndex(Integer.MAX_VALUE)
                        .strokeWidth(0);
                break;
        }

        if (path == null) {
            path = new Path(this);
            path.setWidth(this.strokeWidth);
            path.setColor(this.strokeColor);
        }
    }

    public static AwesomePolygon simulatePolygonCreation(LatLng... points) {
        return simulatePolygonCreation(1000, null, points);
    }

    public static AwesomePolygon simulatePolygonCreation(OnPolygonCreationListener onPolygonCreationListener, LatLng... points) {
        return simulatePolygonCreation(1000, onPolygonCreationListener, points);
    }

    /**
     * Wraps each LatLng in a new AwesomePoint owned by a fresh polygon with saving off, then hands
     * over to the point-by-point animation below.
     */
    public static AwesomePolygon simulatePolygonCreation(int durationBetweenPointDrops, OnPolygonCreationListener onPolygonCreationListener, LatLng... points) {
        final AwesomePolygon poly = new AwesomePolygon();

        poly.disableSaveToDB();

        AwesomePoint[] ps = new AwesomePoint[points.length];
        for (int i=0;i<points.length;i++) {
            ps[i] = new AwesomePoint(poly, points[i]);
        }

        return simulatePolygonCreation(poly, durationBetweenPointDrops, onPolygonCreationListener,  ps);
    }

    public static AwesomePolygon simulatePolygonCreation(AwesomePolygon poly, AwesomePoint... points) {
        return simulatePolygonCreation(poly, null, points);
    }

    public static AwesomePolygon simulatePolygonCreation(AwesomePolygon poly, OnPolygonCreationListener onPolygonCreationListener, AwesomePoint... points) {
        return simulatePolygonCreation(poly, 1000, onPolygonCreationListener, points);
    }

    /**
     * Drops points one at a time on a Handler bound to the calling thread's Looper, so the caller
     * must be on a looper thread. Saving is off for the polygon and every point. The polygon is
     * returned at once, before any point is added; the listener can veto each point and hears
     * about each drop and the end.
     */
    public static AwesomePolygon simulatePolygonCreation(final AwesomePolygon poly, final int durationBetweenPointDrops, final OnPolygonCreationListener onPolygonCreationListener, final AwesomePoint... points) {

        poly.disableSaveToDB();

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            // Position of the next point to drop, kept inside the Runnable so each repost
            // continues where the last one stopped.
            int currentIndex = 0;
            @Override
            public void run() {
                int count = points.length;

                // Incremented on read, so the listener receives currentIndex - 1 as this point's
                // zero-based position: with three points the calls report 0, 1 and 2, each with
                // count 3.
                final AwesomePoint p = points[currentIndex++];

                p.disableSaveToDB();

                if (onPolygonCreationListener != null) {
                    // A vetoed point is still reported to onPointAdded.
                    if (onPolygonCreationListener.shouldAddPoint(poly, p, currentIndex - 1, count)) {
                        poly.addPoint(p, true, false);
                    }
                } else {
                    poly.addPoint(p, true, false);
                }

                if (onPolygonCreationListener != null) {
                    onPolygonCreationListener.onPointAdded(poly, p, currentIndex - 1, count);
                }

                // Rescheduling stops once the last point has been dropped, and onPolygonCreated
                // fires at that point.
                if (currentIndex >= points.length) {
                    if (onPolygonCreationListener != null) {
                        onPolygonCreationListener.onPolygonCreated(poly);
                    }
                } else {
                    // The same Runnable is reposted after durationBetweenPointDrops milliseconds,
                    // 1000 in the shorter overloads.
                    handler.postDelayed(this, durationBetweenPointDrops);
                }
            }
        });

        return poly;
    }

    /**
     * Fresh options built from the current points and style, separate from polygonOptions, not
     * clickable, and geodesic only when the model is.
     */
    public PolygonOptions getPreviewPolygonOptions() {
        return new PolygonOptions()
                .addAll(getPoints())
                .clickable(false)
                .fillColor(getFillColor())
                .strokeColor(getStrokeColor())
                .strokeWidth(getStrokeWidth())
                .geodesic(polygonOptions != null ? polygonOptions.isGeodesic() : false);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Applied to the fill through a handler message and to the outline directly.
     */
    public void setPolygonShown(boolean visible) {
        polygonOptions.visible(visible);
        if (polygon != null) {
            sendMessage(MSG_SET_POLYGON_VISIBILITY);
        }

        if (path != null) {
            path.setVisible(visible);
        }
    }

    public void setLabelsVisible(boolean visible) {
        setDistancesVisible(visible);
        setTitleLabelVisible(visible);
    }

    /**
     * Points as drawn on the map, null until the handler has created the map polygon.
     */
    public List<LatLng> getPolygonPointsUi() {
        return polygon != null ? polygon.getPoints() : null;
    }

    /**
     * The roads lookup runs on the calling thread. On success the points are replaced through
     * setPoints, which deletes and re-adds every point; on an exception the trace is printed and
     * the shape is left as it was.
     */
    public void snapToRoads() {
        try {
            List<LatLng> snappedPoints = AwesomeRoadsApi.snapToRoadsLatLng(app.mGeoApiContext, this.getPoints());
            setPoints(snappedPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polygons and rectangles return their vertex positions, or an empty list when points is null;
     * circles return the generated outline from polygonOptions, not the center and rim point.
     */
    public List<LatLng> getPoints() {
        List<LatLng> points = null;
        switch (shape) {
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
            default:
                points = this.points != null ? this.points.getPoints() : new ArrayList<LatLng>();
                break;
            case SHAPE_CIRCLE:
                points = polygonOptions.getPoints();
                break;
        }
        return points;
    }

    /**
     * Replaces everything: removeAllPoints clears pins, point rows, the map polygon and the
     * polygon's row, then each point is re-attached through addShallowPoint without animation or
     * undo checkpoint.
     */
    public void setPoints(AwesomePointsList points) {
        removeAllPoints();

        if (points != null) {
            for (AwesomePoint p : points) {
                addShallowPoint(p);
            }
        }
    }

    /**
     * Each position goes through addPoint without animation or checkpoint. For a circle the first
     * becomes the center and each later one moves the rim, so [c, r1, r2] ends with the radius
     * measured to r2.
     */
    public void setPoints(List<LatLng> points) {
        removeAllPoints();

        if (points != null) {
            for (LatLng p : points) {
                addPoint(p, false, false);
            }

        }
    }

    /**
     * Like setPoints, but each position is wrapped in a new point owned by this polygon and
     * attached shallowly with saving of the point on.
     */
    public void setPointsShallow(List<LatLng> points) {
        removeAllPoints();

        if (points != null) {
            for (LatLng p : points) {
                addShallowPoint(new AwesomePoint(this, p));
            }
        }
    }

    /**
     * savePoints decides whether each point's create() stores it.
     */
    public void setPointsShallow(List<LatLng> points, boolean savePoints) {
        removeAllPoints();

        if (points != null) {
            for (LatLng p : points) {
                addShallowPoint(new AwesomePoint(this, p), savePoints);
            }
        }
    }

    /**
     * One entry per point's distance label, null where a point has none, followed by the title
     * label if it exists.
     */
    public ArrayList<Label> getLabels() {
        ArrayList<Label> labels = new ArrayList<>();
        if (points != null) {
            for (AwesomePoint p : points) {
                labels.add(p.distanceLabel);
            }
        }
        if (titleLabel != null) {
            labels.add(titleLabel);
        }

        return labels;
    }


    /**
     * Records the hole, links it back to this polygon and appends its ring to polygonOptions,
     * skipping an empty ring. The live polygon is updated through the handler only when it exists,
     * and updateArea then subtracts the new ring.
     */
    public void addHole(AwesomePolygon hole) {
        if (holes == null) {
            holes = new ArrayList<>();
        }

        if (!holes.contains(hole)) {
            holes.add(hole);
        }
        hole.parent = this;
        hole.parentId = this.id;

        List<LatLng> ps = hole.getPoints();

        if (ps.size() > 0) {
            if (polygonOptions != null) {
                polygonOptions.addHole(ps);

                if (polygon != null) {
                    sendMessage(MSG_SET_POLYGON_HOLES);
                }
            }
        }


        updateArea();
    }

    /**
     * A default Hole-N title is given only when becoming a hole (on a change or with force), the
     * map polygon exists and the user has not named the shape. parentId follows only a non-null
     * parent; both this polygon and the parent rebuild their holes, and the row is saved with an
     * undo checkpoint only when the flag really changed.
     */
    public void setIsHole(AwesomePolygon parent, boolean isHole, boolean force) {
        if (polygon != null) {
            if (isHole != this.isHole || force) {
                if (isHole) {
                    if (!isTitleSet) {
                        setLabelTitle(DEF_HOLE_NAME + app.mGeometries.size());
                    }
                }
            }
        }

        this.parent = parent;
        if (parent != null) {
            parentId = parent.id;
        }
        boolean needsSync = this.isHole != isHole;
        this.isHole = isHole;
        refreshHoles();
        if (parent != null) {
            parent.refreshHoles();
        }
        saveToDB(needsSync);
    }

    public void refreshHoles() { //reloads holes from scratch
        if (polygonOptions != null) {
            // Rings and the list are emptied first, so each call rebuilds both from
            // app.mGeometries instead of adding to the previous result.
            polygonOptions.getHoles().clear();
        }

        if (this.holes != null) {
            this.holes.clear();
        } else {
            this.holes = new ArrayList<>();
        }

        // A buffer takes the first non-removed polygon that is a hole or its recorded parent and
        // lies wholly inside it, records itself in that polygon's buffers map, adopts it as parent
        // and cuts out just that one ring.
        if (isBuffer) {
            ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
            for (AwesomePolygon p : polys) {
                if (!p.isRemoved) {
                    if (p.isHole() || p.id == this.parentId) {
                        if (this.contains(p)) {
                            if (p.buffers == null) {
                                p.buffers = new HashMap<>();
                            }
                            this.holes.add(p);
                            p.buffers.put(this.id, this);
                            this.parent = p;
                            this.parentId = p.id;

                            List<LatLng> ps = p.getPoints();
                            if (ps.size() > 0) {
                                if (polygonOptions != null) {
                                    polygonOptions.addHole(ps);
                                }
                            }

                            break;
                        }
                    }
                }
            }
        } else {
            // An ordinary polygon adopts every non-removed hole polygon lying wholly inside it and
            // re-parents each one.
            if (!isHole) {
                Logger.d(TAG, "refreshHoles - (isHole=" + isHole + ")");
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    if (!p.isRemoved) {
                        if (p.isHole()) {
                            if (this.contains(p)) {
                                Logger.d(TAG, "refreshHoles - found hole (isHole=" + isHole + ")");
                                this.holes.add(p);
                                p.parent = this;
                                p.parentId = this.id;

                                List<LatLng> ps = p.getPoints();
                                if (ps.size() > 0) {
                                    if (polygonOptions != null) {
                                        polygonOptions.addHole(ps);
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                // A hole confirms its status by finding any non-removed polygon that contains it;
                // contains() is false for holes, so only non-hole shapes count. On success the
                // hole cuts its own ring out of itself, so it draws with no fill; otherwise it
                // stops being a hole.
                if (isHole) {

                    boolean needsSync = false;
                    boolean confirmIsHole = false;
                    ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                    for (AwesomePolygon p : polys) {
                        if (!p.isRemoved) {
                            if (p.contains(this)) {
                                List<LatLng> hole = this.getPoints();
                                if (hole.size() > 0) {
                                    polygonOptions.addHole(hole);
                                    this.holes.add(this);
                                    confirmIsHole = true;
                                }
                                break;
                            }
                        }
                    }

                    // Only a changed flag is written, without an undo checkpoint.
                    needsSync = this.isHole != confirmIsHole;
                    this.isHole = confirmIsHole;
                    if (needsSync) {
                        this.saveToDB(false);
                    }
                }
            }
        }
        // Sends set or clear so the live polygon matches the rebuilt ring list, including when it
        // is now empty.
        if (polygonOptions != null) {
            if (polygon != null) {
                final List<List<LatLng>> holes = polygonOptions.getHoles();

                if (holes != null && holes.size() > 0) {
                    sendMessage(MSG_SET_POLYGON_HOLES);
                } else {
                    sendMessage(MSG_CLEAR_POLYGON_HOLES);
                }
            }
        }

        updateArea();
    }

    public void removeHole(AwesomePolygon hole) {
        if (hole != null) {
            if (holes != null) {
                // The polygon is detached as a hole before being dropped from the list. setIsHole
                // refreshes only the new parent, so this former parent refreshes its own holes.
                hole.setIsHole(null, false, true);
                holes.remove(hole);
                refreshHoles();
            }
        }
    }

    /**
     * First polygon in app.mGeometries order that wholly contains this one; holes never qualify
     * because their contains() is false. Null when none does.
     */
    public AwesomePolygon getContainingPolygon() {
        ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
        for (AwesomePolygon p : polys) {
            if (!p.equals(this)) {
                if (p.contains(this)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * First point's position; meaningful as a center only for circles.
     */
    public LatLng getCircleCenter() {
        return points != null ? points.getAsLatLng(0) : null;
    }
    public double getRadius() {
        return circleRadius;
    }

    public boolean isHole() {
        return isHole;
    }

    /**
     * Geodesic mode goes to the options, then to the map polygon through the handler, then to the
     * outline.
     */
    public void setGeodesic(boolean isGeodesic) {
        if (polygonOptions != null) {
            polygonOptions.geodesic(isGeodesic);
        }

        if (polygon != null) {
            sendMessage(MSG_SET_POLYGON_GEODESIC);
        }

        if (path != null) {
            path.setGeodesic(isGeodesic);
        }
    }

    /**
     * A pin shows only when the caller allows it and either the polygon's own showPins is on or it
     * is unlocked with showPinsWhenUnlocked set. A locked polygon with showPins off therefore
     * hides its pins even when called with true. animateMarkers drops each shown pin from the top
     * of the screen.
     */
    public void setPinsVisible(boolean showPins, boolean animateMarkers) {
        if (points != null) {
            boolean show = showPins && (this.showPins || (!isLocked && showPinsWhenUnlocked) ||
                    (this.showPins && isLocked));

            Logger.d(TAG, "setPinsVisible - " + show);

            for (AwesomePoint point : points) {
                if (show) {
                    if (animateMarkers) {
                        animateMarker(point.marker, point.getPosition());
                    }
                }
                point.setPointVisible(show);
            }

            app.cluster();
        }
    }

    /**
     * Turning pins on also enables them while unlocked. Visibility is reapplied on a change or
     * with force only when points exist; the flag and the row are updated in every case.
     */
    public void setPinsAlwaysVisible(boolean showPins, boolean force, boolean animateMarkers) {
        if (showPins) {
            this.showPinsWhenUnlocked = true;
        }
        if (this.showPins != showPins || force) {
            if (points != null) {
                this.showPins = showPins;

                setPinsVisible(showPins, animateMarkers);
            }
        }
        this.showPins = showPins;
        saveToDB();
    }

    /**
     * Labels are toggled point by point only on a real change with points present; the flag is
     * then stored and the row saved either way.
     */
    public void setDistancesVisible(boolean showDistances) {
        if (this.showDistances != showDistances) {
            if (points != null) {
                // Assigned before the loop, since a point makes its missing label only while the
                // flag is on.
                this.showDistances = showDistances;
                for (AwesomePoint p : points) {
                    p.setDistanceVisible(showDistances);
                }

                app.cluster();
            }
        }
        this.showDistances = showDistances;
        saveToDB();
    }

    /**
     * While the title is still a default, it is rebuilt for the new shape from
     * app.mGeometries.size(); an unknown shape code leaves it alone.
     */
    public void setShape(int shape) {
        if (!isTitleSet) {
            int index = app.mGeometries.size();
            switch (shape) {
                case SHAPE_CIRCLE:
                    title = DEF_CIRCLE_NAME + index;
                    break;
                case SHAPE_RECTANGLE:
                    title = DEF_RECTANGLE_NAME + index;
                    break;
                case SHAPE_POLYGON:
                    title = DEF_POLYGON_NAME + index;
                    break;
            }
        }
        this.shape = shape;
    }

    public int getShape() {
        return this.shape;
    }

    public void close() {
        setClosed(true);
    }

    /**
     * Circles are never closed or opened. Closing appends a copy of the first vertex through
     * addPoint with animation and an undo checkpoint, then refreshes the icon of the point before
     * the new last one.
     */
    public void setClosed(boolean closed) {
        
        boolean nowClosed = isClosed();

        if (points != null && points.size() > 0) {

            boolean justClosed = closed && shape != SHAPE_CIRCLE && !nowClosed;

            if (justClosed) {
                AwesomePoint first = getFirstPoint();
                this.addPoint(first.getPosition(), true, true);
                AwesomePoint last = getLastPoint();
                if (last.prev != null) {
                    last.prev.updateIcon();
                }
            } else if (!closed && shape != SHAPE_CIRCLE && nowClosed && points.size() > 2) {
                // Opening removes the copy of the first vertex that closing appended (a single
                // point counts as closed but has no copy).
                removePoint(getLastPoint());
            }
        }
    }

    /**
     * Closed means the first and last points share a position; a single point counts as closed and
     * an empty list as open.
     */
    public boolean isClosed() {
        boolean isClosed = false;
        if (points != null) {
            AwesomePoint first = getFirstPoint();
            AwesomePoint last = getLastPoint();
            isClosed = last != null && first != null && first.equalsPosition(last);
        }
        return isClosed;
    }

    /**
     * The title label shows only for locked shapes, so true has no effect while editing.
     */
    public void setTitleLabelVisible(boolean visible) {
        if (titleLabel != null) {
            titleLabel.setVisible(isLocked && visible);
        }
    }

    public boolean isTitleSet() {
        return isTitleSet;
    }

    /**
     * Marks the title as user-chosen so defaults no longer overwrite it and saves without
     * checkpoint; the label text changes on the next setLabelTitle.
     */
    public void setTitle(String title) {
        this.title = title;
        isTitleSet = true;
        saveToDB(false);
    }


    /**
     * Only the fill is hidden or shown; force reapplies it, as refresh does after rebuilding the
     * options.
     */
    public void setNoSurface(boolean noSurface, boolean force) {

        Logger.d(TAG, "setNoSurface - (noSurface=" + noSurface + "; force=" + force + ")");

        if (this.noSurface != noSurface || force) {
            if (polygonOptions != null) {
                polygonOptions.visible(!noSurface);
            }
            if (polygon != null) {
                sendMessage(MSG_SET_POLYGON_VISIBILITY);
            }
        }

        this.noSurface = noSurface;
        saveToDB();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Circles keep their outline in the polygon stroke, so only they update polygonOptions and the
     * map polygon; the Path gets the width for every shape that has one.
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;

        if (shape == SHAPE_CIRCLE) {
            if (polygonOptions != null) {
                polygonOptions.strokeWidth(width);
            }
            if (polygon != null) {
                sendMessage(MSG_SET_POLYGON_STROKE_WIDTH);
            }
        }
        if (path != null) {
            path.setWidth(width);
        }

        saveToDB();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * As with width, only circles carry the color in the polygon stroke; the Path gets it whenever
     * present.
     */
    public void setStrokeColor(int color) {
        if (shape == SHAPE_CIRCLE) {
            if (polygonOptions != null) {
                polygonOptions.strokeColor(color);
            }
            if (polygon != null) {
                sendMessage(MSG_SET_POLYGON_STROKE_COLOR);
            }

        }
        if (path != null) {
            path.setColor(color);
        }

        this.strokeColor = color;

        saveToDB();
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * The fill color applies to every shape.
     */
    public void setFillColor(int color) {
        if (polygonOptions != null) {
            polygonOptions.fillColor(color);
        }
        if (polygon != null) {
            sendMessage(MSG_SET_POLYGON_FILL_COLOR);
        }

        this.fillColor = color;

        saveToDB();

    }

    public void createBuffer(double distance) {
        createBuffer(distance, BufferOp.CAP_ROUND);
    }

    public void createBuffer(double distance, int joinStyle) {
        createBuffer(distance, joinStyle, title + "-buffer");
    }

    /**
     * The join style doubles as the end-cap style when it equals one of the BufferOp cap codes;
     * any other value keeps round caps.
     */
    public void createBuffer(double distance, int joinStyle, String bufferTitle) {

        int endCapStyle = BufferOp.CAP_ROUND;

        switch (joinStyle) {
            case BufferOp.CAP_BUTT:
                endCapStyle = BufferOp.CAP_BUTT;
                break;
            case BufferOp.CAP_ROUND:
                endCapStyle = BufferOp.CAP_ROUND;
                break;
            case BufferOp.CAP_SQUARE:
                endCapStyle = BufferOp.CAP_SQUARE;
                break;

        }

        createBuffer(distance, joinStyle, endCapStyle, true, bufferTitle);
    }

    public void createBuffer(double distance, int joinStyle, int endCapStyle) {
        createBuffer(distance, joinStyle, endCapStyle, true);
    }

    public void createBuffer(double distance, int joinStyle, int endCapStyle, boolean save) {
        createBuffer(distance, joinStyle, endCapStyle, save, title + "-buffer");
    }

    /**
     * Builds a ring polygon around this one: the outline comes from generateBufferPoints, and the
     * new polygon takes its style and points and this polygon as its hole. Saving and updating
     * stay off while it is assembled, so the row is written once after update() and lock(), and
     * only when save is true. The buffer is then listed in app.mGeometries and in this polygon's
     * buffers.
     */
    public void createBuffer(double distance, int joinStyle, int endCapStyle, boolean save, String bufferTitle) {

        PolygonOptions bufferOptions = generateBufferPoints(this, distance, joinStyle, endCapStyle, bufferMitreLimit, false);

        AwesomePolygon buffer = new AwesomePolygon(this.shape, NO_ID);
        AwesomeTables.TriggerControl.logTriggers(app);

        //disable save until the buffer has been created
        buffer.disableSaveToDB();

        buffer.setTitle(bufferTitle);

        buffer.parent = this;
        buffer.parentId = this.id;

        buffer.isBuffer = true;

        buffer.canUpdate = false;

        buffer.setStrokeColor(bufferOptions.getStrokeColor());
        buffer.setStrokeWidth(bufferOptions.getStrokeWidth());
        buffer.setFillColor(bufferOptions.getFillColor());

        buffer.setGeodesic(bufferOptions.isGeodesic());

        // For circles this goes through addPoint: the first generated point becomes the center and
        // the second the rim, so with radius 100 and distance 20 the rim lands 120 m east.
        buffer.setPointsShallow(bufferOptions.getPoints());

        buffer.parentId = getId();

        // The surrounded polygon becomes the hole, so the buffer fills only the band around it.
        buffer.addHole(this);

        buffer.canUpdate = true;

        buffer.update();

        buffer.lock();

        if (save) {
            buffer.enableSaveToDB();

            buffer.saveToDB();
        }

        app.mGeometries.add(buffer);

        if (buffers == null) {
            buffers = new HashMap<>();
        }
        buffers.put(buffer.id, buffer);

    }


    /**
     * Same cap selection as createBuffer, but with the fixed mitre limit of the overload below
     * instead of bufferMitreLimit.
     */
    public PolygonOptions generateBufferPoints(double distance, int joinStyle, boolean isFullCircle) {
        int endCapStyle = BufferOp.CAP_ROUND;
        switch (joinStyle) {
            case BufferOp.CAP_BUTT:
                endCapStyle = BufferOp.CAP_BUTT;
                break;
            case BufferOp.CAP_ROUND:
                endCapStyle = BufferOp.CAP_ROUND;
                break;
            case BufferOp.CAP_SQUARE:
                endCapStyle = BufferOp.CAP_SQUARE;
                break;

        }

        return generateBufferPoints(distance, joinStyle, endCapStyle, isFullCircle);
    }

    public PolygonOptions generateBufferPoints(double distance, int joinStyle, int endCapStyle, boolean isFullCircle) {
        return generateBufferPoints(this, distance, joinStyle, endCapStyle, 5, isFullCircle);
    }

    /**
     * Returns options whose points are the buffer outline and whose hole is the source ring, with
     * a fixed style. A circle is widened by distance meters around its center, either as a full
     * outline or as just the center and a rim point due east for createBuffer to rebuild. Other
     * shapes are buffered with JTS in a local flat plane. Null when there is no points list or JTS
     * returns no coordinates.
     */
    public static PolygonOptions generateBufferPoints(AwesomePolygon poly, double distance, int joinStyle, int endCapStyle, double mitreLimit, boolean isFullCircle) {

        List<LatLng> polyPoints = poly.getPoints();

        if (polyPoints != null) {
            PolygonOptions options =  new PolygonOptions().addHole(polyPoints)
                    .fillColor(Color.parseColor("#90259b24"))
                    .strokeColor(Color.RED)
                    .strokeWidth(10)
                    .visible(true)
                    .zIndex(3);

            if (poly.shape == SHAPE_CIRCLE) {
                LatLng center = poly.getCircleCenter();


                double buffRadius = poly.getRadius() + distance;

                if (isFullCircle) {
                    options.addAll(Utils.getCirclePoints(center, buffRadius));
                } else {
                    LatLng radiusPoint = SphericalUtil.computeOffset(center, buffRadius, 90);
                    options.add(center);
                    options.add(radiusPoint);
                }

                return options;
            } else {
                GeometryFactory gf = new GeometryFactory();

                int size = polyPoints.size();
                // A degree of longitude is cos(latitude) times as long as a degree of latitude, so
                // longitudes are scaled by it around the polygon's first latitude.
                double lngScale = Math.cos(Math.toRadians(polyPoints.get(0).latitude));
                // One extra slot repeats the first coordinate because a JTS LinearRing must be
                // closed.
                Coordinate[] coors = new Coordinate[size + 1];
                for (int i=0;i<size;i++){
                    LatLng p = polyPoints.get(i);
                    // x is latitude and y the scaled longitude; at latitude 60 the scale is 0.5,
                    // so 0.02 degrees of longitude becomes 0.01 units, the same ground length as
                    // 0.01 degrees of latitude.
                    coors[i] = new Coordinate(p.latitude, p.longitude * lngScale);
                }
                coors[size] = coors[0];

                CoordinateArraySequence cas = new CoordinateArraySequence(coors);
                LinearRing lr = new LinearRing(cas, gf);
                com.vividsolutions.jts.geom.Polygon bufferPoly = gf.createPolygon(lr, null);

                // The buffer distance is divided by 111132.916 m per unit, so 1000 m becomes about
                // 0.009 units of this plane.
                BufferParameters buffParams = new BufferParameters();
                buffParams.setJoinStyle(joinStyle);
                buffParams.setEndCapStyle(endCapStyle);
                buffParams.setMitreLimit(mitreLimit);

                // distance is converted from meters to degrees
                Geometry geo = new BufferBuilder(buffParams).buffer(bufferPoly, distance / 111132.916);

                if (geo.getCoordinates().length > 0) {
                    for (Coordinate c : geo.getCoordinates()) {
                        // Dividing by the scale returns each buffer coordinate to degrees of
                        // longitude.
                        options.add(new LatLng(c.x, c.y / lngScale));
                    }
                    return options;
                }
            }
        }

        return null;
    }

    public AwesomePolygon split(AwesomePoint p1, AwesomePoint p2) {
        return this.split(p1.index, p2.index);
    }

    /**
     * Points between the two indices are taken out of this list by extract and moved to a new
     * locked, closed polygon titled with -2 that copies this one's style, while this one is
     * renamed with -1. The new polygon's row and points are saved once it is complete; this one is
     * redrawn with saving off and then locked with force, which saves its row.
     */
    public AwesomePolygon split(int start, int end) {

        AwesomePointsList newPoints = points.extract(Math.min(start, end), Math.max(start, end), true);

        AwesomePolygon pi = new AwesomePolygon(SHAPE_POLYGON, app.newGeoId());
        pi.disableSaveToDB();

        pi.title = title + "-2";

        pi.isLocked = true;

        pi.showPins = showPins;
        pi.noSurface = noSurface;

        pi.fillColor = fillColor;
        pi.strokeColor = strokeColor;
        pi.strokeWidth = strokeWidth;

        pi.showDistances = showDistances;
        pi.showAreaMeasure = showAreaMeasure;

        pi.descriptionTextSize = descriptionTextSize;
        pi.distancesTextSize = distancesTextSize;

        pi.distanceLabelAlpha = distanceLabelAlpha;
        pi.descLabelAlpha = descLabelAlpha;

        pi.showPerimeterMeasure = showPerimeterMeasure;

        pi.points = newPoints;
        // The extracted points belong to the new polygon, so they are drawn and stored with it.
        for (AwesomePoint ap : newPoints) {
            ap.parent = pi;
        }

        title = title + "-1";

        app.mGeometries.add(pi);

        pi.update();
        pi.setClosed(true);
        pi.setLocked(true, true);

        pi.enableSaveToDB();
        pi.saveToDB();
        pi.savePoints();

        this.disableSaveToDB();
        this.update();
        this.enableSaveToDB();
        this.setLocked(true, true);


        // Clustering is re-enabled and run once after both shapes are settled.
        app.canCluster = true;
        app.cluster();

        return pi;
    }

    public void setGridLines(ArrayList<Polyline> polylines) {
        if (gridPolylines != null) {
            for (Polyline polyline : gridPolylines) {
                polyline.remove();
            }
        }
        gridPolylines = polylines;
    }

    /**
     * Applied to the existing title label now; a newly created label reads descriptionTextSize.
     */
    public void setDescriptionTextSize(int size) {
        if (titleLabel != null) {
            titleLabel.setTextSize(size);
        }
        this.descriptionTextSize = size;
        saveToDB();
    }

    public int getDescriptionTextSize() {
        return this.descriptionTextSize;
    }

    /**
     * Only points that already have a distance label are resized; the size is stored for labels
     * created later.
     */
    public void setDistancesTextSize(int size) {
        if (points != null) {
            for (AwesomePoint p : points) {
                if (p != null) {
                    if (p.distanceLabel != null) {
                        p.distanceLabel.setTextSize(size);
                    }
                }
            }
            app.cluster();
        }
        this.distancesTextSize = size;
        saveToDB();
    }

    public int getDistancesTextSize() {
        return distancesTextSize;
    }

    /**
     * Applied to existing labels only; createDistanceLabel reads the distance-alpha preference,
     * not this field.
     */
    public void setDistanceLabelsAlpha(int alpha) {
        if (points != null) {
            for (AwesomePoint p : points) {
                Label distLabel = p.distanceLabel;
                if (distLabel != null) {
                    distLabel.setAlphaInt(alpha);
                }
            }
            app.cluster();
        }
        this.distanceLabelAlpha = alpha;
        saveToDB();
    }

    public int getDistanceLabelAlpha() {
        return this.distanceLabelAlpha;
    }

    public void setDescriptionLabelAlpha(int alpha) {
        if (titleLabel != null) {
            titleLabel.setAlphaInt(alpha);
        }
        this.descLabelAlpha = alpha;
        saveToDB();
    }

    public int getDescLabelAlpha() {
        return this.descLabelAlpha;
    }

    public int getPointsCount() {
        return points == null ? 0 : points.size();
    }

    public AwesomePoint getLastPoint() {
        return points != null ? points.getLast() : null;
    }

    public AwesomePoint getFirstPoint() {
        return points != null ? points.getFirst() : null;
    }

    public AwesomePoint addPoint(LatLng point) {
        return addPoint(point, true, true);
    }
    /**
     * Circles take the first point as center and every later one as the new rim; polygons and
     * rectangles append a vertex. Other shape codes add nothing and return null.
     */
    public AwesomePoint addPoint(LatLng point, boolean animatePin, boolean addUndoCheckpoint) {
        AwesomePoint aPoint = null;
        switch (shape) {
            case SHAPE_CIRCLE:
                if (points == null || points.size() == 0) {
                    aPoint = setCircleCenter(point);
                } else {
                    aPoint = setCircleRadius(point);
                }
                break;
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
                aPoint = addPolygonPoint(new AwesomePoint(this, point), animatePin, addUndoCheckpoint);
                break;
        }

        return aPoint;
    }
    /**
     * Same routing for an existing point object.
     */
    public AwesomePoint addPoint(AwesomePoint point, boolean animatePin, boolean addUndoCheckpoint) {
        AwesomePoint aPoint = null;
        switch (shape) {
            case SHAPE_CIRCLE:
                if (points == null || points.size() == 0) {
                    aPoint = setCircleCenter(point);
                } else {
                    aPoint = setCircleRadius(point); //handles both create and updateDistanceLabel
                }
                break;
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
                aPoint = addPolygonPoint(point, animatePin, addUndoCheckpoint);
                break;
        }

        return aPoint;
    }

    public AwesomePoint addPolygonPoint(AwesomePoint aPoint, boolean animatePin, boolean addUndoCheckpoint) {
        return addPolygonPoint(aPoint, animatePin, addUndoCheckpoint, true);
    }
    /**
     * The point gets the next list index, joins the list, is created with the given checkpoint
     * flag, and its neighbour's icon is refreshed. The first point runs update() before it is
     * created, later points only after.
     */
    public AwesomePoint addPolygonPoint(AwesomePoint aPoint, boolean animatePin, boolean addUndoCheckpoint, boolean showPin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        // A closed polygon is opened first, so points are appended after its last real vertex.
        setClosed(false);

        if (polygonOptions == null) {
            initialize();
        }

        // The option points are appended directly; update() later pushes the full list to the map.
        polygonOptions.add(aPoint.getPosition());

        if (points.size() > 0) {
            aPoint.index = points.size();
        } else {
            aPoint.index = 0;
        }

        aPoint.animate = animatePin;

        boolean isFirstPoint = getPointsCount() == 0;

        points.add(aPoint);

        Logger.d(TAG, "Adding point 2 to index=" + aPoint.index);

        if (isFirstPoint) {
            update();
        }

        // A pin requested hidden is hidden before create() makes its marker.
        if (!showPin || !showPinsWhenUnlocked) {
            aPoint.setPointVisible(showPin);
        }
        aPoint.create(true, true, addUndoCheckpoint);

        aPoint.prev.updateIcon();

        if (!isFirstPoint) {
            update();
        }

        return aPoint;
    }

    public AwesomePoint addShallowPoint(AwesomePoint ap) {
        return addShallowPoint(ap, true);
    }
    /**
     * Polygons only: the point is appended, re-owned and created without animation or undo
     * checkpoint, and its pin hidden if either pin flag is off. No index is set and no update()
     * runs, so the Path, area and map polygon catch up on a later update(). Rectangles and circles
     * go through addPoint instead.
     */
    public AwesomePoint addShallowPoint(AwesomePoint ap, boolean savePoint) {

        if (shape == SHAPE_POLYGON) {
            if (points == null) {
                points = new AwesomePointsList();
            }

            ap.animate = false;
            points.add(ap);
            polygonOptions.add(ap.getPosition());

            if (!showPins || !showPinsWhenUnlocked) {
                ap.setPointVisible(false);
            }

            ap.parent = this;

            ap.create(false, savePoint, false);
        } else {
            ap = addPoint(ap, false, false);
        }

        return ap;
    }

    /**
     * Built on first use with style 2, no padding and the description-size preference, then
     * reused.
     */
    public TextIconGenerator getPointDescriptionGenerator() {
        if (pointDescriptionGenerator == null) {
            pointDescriptionGenerator = new TextIconGenerator(App.getInstance());
            pointDescriptionGenerator.setStyle(2);
            pointDescriptionGenerator.setTextSize(app.privatePrefs.getInt("description-size", 15));

            pointDescriptionGenerator.setContentPadding(0, 0, 0, 0);
        }
        return pointDescriptionGenerator;
    }

    public AwesomePoint insertPoint(LatLng point, int toPosition) {
        return insertPoint(point, toPosition, true);
    }

    public AwesomePoint insertPoint(LatLng point, int toPosition, boolean animatePin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        return insertPoint(new AwesomePoint(this, point), toPosition, animatePin);
    }
    public AwesomePoint insertPoint(AwesomePoint point, int toPosition, boolean animatePin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        // With five points, position 2 inserts before points.get(2), position 3 before
        // points.get(3), and position 4 or higher before the last point, so this never appends.
        AwesomePoint indexPoint;

        // Position 0 inserts before the first point. A position at or past the last index uses the
        // last point. Any other position inserts before the point now at toPosition.
        if (toPosition == 0) { //desired index is the first
            indexPoint = getFirstPoint(); //so, we find the first point
        } else if ((toPosition + 1) >= getPointsCount()) { //if the position is higher than allowed range, we give the last point
            indexPoint = getLastPoint();
        } else {
            indexPoint = points.get(toPosition); //otherwise, we'll give the one now at that position
        }

        return insertPointBefore(point, indexPoint, animatePin);
    }

    public AwesomePoint insertPoint(LatLng point, AwesomePoint indexPoint) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        return insertPoint(point, indexPoint, true);
    }
    public AwesomePoint insertPoint(LatLng point, AwesomePoint indexPoint, boolean animatePin) {


        return insertPointBefore(new AwesomePoint(this, point), indexPoint, animatePin);
    }

    /**
     * The new point takes the index of the point it precedes; updateIndexes then renumbers the
     * list and bulk-saves every point. Both neighbours' icons are refreshed and the following
     * point's distance label recomputed, since its segment now starts at the new point. indexPoint
     * must be non-null whenever points already exist.
     */
    public AwesomePoint insertPointBefore(AwesomePoint aPoint, AwesomePoint indexPoint, boolean animatePin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        if (points.size() > 0) {
            aPoint.index = indexPoint.index;
        } else {
            aPoint.index = 0;
        }

        aPoint.animate = animatePin;


        boolean isFirstPoint = getPointsCount() == 0;

        points.addBefore(aPoint, indexPoint);

        Logger.d(TAG, "Inserting point to index=" + aPoint.index + "; old=" + indexPoint.index);

        if (isFirstPoint) {
            update();
        }

        aPoint.create();
        updateIndexes();

        aPoint.prev.updateIcon();
        aPoint.next.updateIcon();
        aPoint.next.updateDistanceLabel();

        if (animatePin) {
            animateMarker(aPoint.marker, aPoint.getPosition());
        }

        if (!isFirstPoint) {
            update();
        }

        return aPoint;
    }

    public Label addDistanceLabel(LatLng point1, LatLng point2) {
        return createDistanceLabel(point1.latitude, point1.longitude,
                point2.latitude, point2.longitude);
    }
    /**
     * Distance is the great-circle length between the two ends, formatted by the app, on a label
     * at the segment midpoint. It shows only when this polygon's flag and the show-labels
     * preference are both on.
     */
    public Label createDistanceLabel(double lat1, double long1, double lat2, double long2) {

        iconGenerator.setStyle(4);
        iconGenerator.setTextSize(distancesTextSize);
        iconGenerator.setContentPadding(0, 0, 0, 0);

        float distance = (float) SphericalUtil.computeDistanceBetween(lat1, long1, lat2, long2);

        String distanceText = app.getIntermediateDistanceString(distance);

        MarkerOptions mo = new MarkerOptions()
                .visible(showDistances && app.privatePrefs.getBoolean("show-labels", true))
                .position(SphericalUtil.computeMidPoint(lat1, long1, lat2, long2))
                .alpha(Label.convertAlpha(app.privatePrefs.getInt("distance-alpha", 200)))
                .draggable(false)
                .title(distanceText);

        return new Label(app, this, mo, iconGenerator, Label.TYPE_NORMAL_LABEL, true);
    }


    /**
     * The first call creates the center pin; later calls move it and the stored position at index
     * 0. The circle outline is not regenerated here; setCircleRadius or updateCircle does that.
     */
    public AwesomePoint setCircleCenter(LatLng position) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        AwesomePoint cp = points.getFirst();

        if (cp == null) {
            cp = new AwesomePoint(this, position);
            cp.animate = true;
            cp.create();

            points.add(cp);
        } else {
            cp.move(position, true);
            points.setPoint(0, position);
        }
        return cp;
    }
    /**
     * Adopts ap as center only when there is none; create() runs on whichever point is the center.
     */
    public AwesomePoint setCircleCenter(AwesomePoint ap) {
        AwesomePoint cp = points.getFirst();
        if (cp == null) {
            cp = ap;
            points.add(ap);
        }
        cp.animate = true;
        cp.create();

        return cp;
    }

    /**
     * The radius is the great-circle distance from the center to point, for example 250 m, and the
     * option points are replaced by a generated outline of that radius. An existing rim point is
     * moved without saving and its slot in the position list replaced; otherwise a new rim point
     * is added. The distance label and update() follow.
     */
    public AwesomePoint setCircleRadius(LatLng point) {
        LatLng cp = getCircleCenter();
        double radius = SphericalUtil.computeDistanceBetween(cp.latitude, cp.longitude, point.latitude, point.longitude);
        circleRadius = radius;

        ArrayList<LatLng> points = Utils.getCirclePoints(cp.latitude, cp.longitude, radius);

        polygonOptions.getPoints().clear();
        polygonOptions.addAll(points);


        AwesomePoint aPoint;

        if (this.points != null && this.points.size() > 1) {
            aPoint = this.points.getLast();
            aPoint.disableSaveToDB();
            aPoint.move(point, false, false);
            aPoint.enableSaveToDB();

            this.points.getPoints().set(1, point);
            path.setPoints(this.points.getPoints());
        } else {
            aPoint = new AwesomePoint(this, point);
            aPoint.animate = true;
            this.points.add(aPoint);
            aPoint.create();
        }

        aPoint.updateDistanceLabel();

        update();

        return aPoint;
    }
    /**
     * Same radius and outline as above. ap is added only when the center is the sole point;
     * otherwise ap is not added and only its distance label is updated.
     */
    public AwesomePoint setCircleRadius(AwesomePoint ap) {
        LatLng cp = getCircleCenter();
        double radius = SphericalUtil.computeDistanceBetween(cp.latitude, cp.longitude, ap.latitude, ap.longitude);
        circleRadius = radius;

        ArrayList<LatLng> points = Utils.getCirclePoints(cp.latitude, cp.longitude, radius);

        polygonOptions.getPoints().clear();
        polygonOptions.addAll(points);

        if (this.points.size() == 1) {
            ap.animate = true;
            this.points.add(ap);

            ap.create();
        }

        ap.updateDistanceLabel();

        update();

        return ap;
    }

    /**
     * Rectangles only. Existing corners move in place with saving off and missing ones are
     * appended, so the first call adds four corners and setClosed appends a fifth, closing copy.
     * Later calls find five points, move all five, and setClosed does nothing. The option points
     * are replaced before update().
     */
    public void setRectanglePoints(LatLng p1, LatLng p2, LatLng p3, LatLng p4) {
        if (shape == SHAPE_RECTANGLE) {
            if (points == null) {
                points = new AwesomePointsList();
            }


            AwesomePoint ap;
            // Existing corners are moved in place, and missing ones are appended. Up to four
            // corners are kept in list order, then the closing vertex.
            if (points.size() > 0) {
                ap = getFirstPoint();
                ap.disableSaveToDB();
                ap.move(p1, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p1);
            }

            if (points.size() > 1) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p2, false, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p2);
            }

            if (points.size() > 2) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p3, false, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p3);
            }

            if (points.size() > 3) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p4, false, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p4);
            }

            // The closing vertex of an earlier call follows the first corner.
            if (points.size() > 4) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p1, false, false);
                ap.enableSaveToDB();
            }

            points.updatePointsList();

            setClosed(true);

            ArrayList<LatLng> ps = points.getPoints();

            polygonOptions.getPoints().clear();
            polygonOptions.addAll(ps);

            update();
        }
    }


    public void savePoints() {
        savePoints(true);
    }
    /**
     * All points go in one bulk insert with triggers off, bracketed by onSavingChanges and
     * onChangesSaved. resetRedo calls precommitChanged first; updateIndexes passes false.
     */
    public void savePoints(boolean resetRedo) {
        if (points != null) {
            app.onSavingChanges();

            ContentValues[] values = new ContentValues[points.size()];

            int i = 0;
            for (AwesomePoint ap : points) {
                values[i++] = ap.toContentValues(null);
            }

            if (resetRedo) {
                app.precommitChanged();
            }

            AwesomeTables.TriggerControl.disableTriggers(app);
            int result = app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
            AwesomeTables.TriggerControl.enableTriggers(app);

            Logger.d(TAG, "savePoints - result=" + result);

            app.onChangesSaved();
        }
    }

    public void updateElevationAsync() {
        AltitudeGetter.updateElevationAsync(this);
    }

    /**
     * Circle center, or Utils.getPolygonCenter of the vertices for other shapes.
     */
    public LatLng getCenterPosition() {
        return shape == SHAPE_CIRCLE ? getCircleCenter() : Utils.getPolygonCenter(points.getPoints());
    }

    public void move(LatLng to) {
        move(to.latitude, to.longitude);
    }
    public void move(double latitude, double longitude) {
        move(null, getCenterPosition(), latitude, longitude, true);
    }

    public void move(AwesomePoint pivot, LatLng from, LatLng to, boolean addUndoCheckpoint) {
        move(pivot, from, to.latitude, to.longitude, addUndoCheckpoint);
    }
    /**
     * Offsets are plain degree differences: from (10, 20) to (10.5, 19) gives offX 0.5 and offY
     * -1, added to latitude and longitude.
     */
    public void move(AwesomePoint pivot, LatLng fromPoint, double toLatitude, double toLongitude, boolean addUndoCheckpoint) {
        int pointsCount = getPointsCount();
        if (pointsCount > 0) {

            double offX = toLatitude - fromPoint.latitude;
            double offY = toLongitude - fromPoint.longitude;

            // Without a pivot the target is not a vertex's place, so every vertex moves by the
            // offset.
            moveByOffset(pivot, pivot == null ? null : new LatLng(toLatitude, toLongitude), offX, offY, addUndoCheckpoint);
        }
    }

    public void moveByOffset(double offsetX, double offsetY, boolean addUndoCheckpoint) {
        moveByOffset(null, null, offsetX, offsetY, addUndoCheckpoint);
    }

    /**
     * Non-circle shapes shift every point but the pivot with saving off and store them in one bulk
     * insert with triggers off; the pivot then moves with saving on, carrying the only undo
     * checkpoint, either by the offset or straight to to. Circles move center and rim by the
     * offset and remeasure the radius. The title label, selection, holes and hole status follow.
     */
    public void moveByOffset(AwesomePoint pivot, LatLng to, double offsetX, double offsetY, boolean addUndoCheckpoint) {
        Logger.d(TAG, "moveByOffset - (title=" + title + "; id=" + id + ")");

        int pointsCount = getPointsCount();
        if (pointsCount > 0) {
            if (shape != SHAPE_CIRCLE) {
                int pivotId;
                if (pivot == null) {
                    pivot = getFirstPoint();
                    pivotId = pivot.getId();
                } else {
                    pivotId = pivot.getId();
                }

                // One slot per point except the pivot, which is written separately below.
                ContentValues[] values = new ContentValues[points.size() - 1];
                int i = 0;

                for (AwesomePoint ap : points) {
                    if (pivotId  >= 0 && ap.getId() == pivotId) {

                    } else {
                        ap.disableSaveToDB();
                        ap.moveOffset(offsetX, offsetY, true, false);
                        ap.enableSaveToDB();

                        values[i++] = ap.toContentValues(null);
                    }
                }

                AwesomeTables.TriggerControl.disableTriggers(app);
                app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
                AwesomeTables.TriggerControl.enableTriggers(app);


                pivot.enableSaveToDB();
                if (to == null) {
                    pivot.moveOffset(offsetX, offsetY, true, addUndoCheckpoint);
                } else {
                    pivot.move(to, true, addUndoCheckpoint);
                }

                points.updatePointsList();

            } else if (pointsCount > 1) {

                LatLng cCenter = getCircleCenter();

                // Equal degree offsets do not keep ground distance at another latitude, so the
                // radius is measured again rather than kept.
                LatLng newCenter = new LatLng(cCenter.latitude + offsetX, cCenter.longitude + offsetY);

                AwesomePoint first = getFirstPoint();
                AwesomePoint second = first.next;

                first.enableSaveToDB();
                first.move(newCenter, true, addUndoCheckpoint);

                second.enableSaveToDB();
                second.moveOffset(offsetX, offsetY, true, false);

                circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);

                // The list is rebuilt as center then rim.
                points.clear();
                points.add(first);
                points.add(second);


                polygonOptions.getPoints().clear();
                polygonOptions.addAll(Utils.getCirclePoints(newCenter, circleRadius));
            }

        }

        LatLng pos = titleLabel != null ? titleLabel.getPosition() : titleLabelPosition;
        if (pos != null) {
            titleLabelPosition = new LatLng(pos.latitude + offsetX, pos.longitude + offsetY);
        }
        if (titleLabel != null) {
            titleLabel.setPosition(titleLabelPosition);
        }

        // Moving drops any selection highlight and restores the original colors.
        setSelected(false);

        update();

        if (holes != null) {
            for (AwesomePolygon hole : holes) {
                if (!hole.equals(this)) {
                    // Holes move by the same offset without undo checkpoints of their own.
                    hole.moveByOffset(null, null, offsetX, offsetY, false);
                }
            }
        }

        // Rechecks hole status at the new place, which also rebuilds this polygon's and the
        // parent's hole rings.
        setIsHole(this.parent, this.isHole, false);
    }

    public void moveBy(double distance, double heading, boolean addUndoCheckpoint) {
        moveBy(null, null, distance, heading, addUndoCheckpoint);
    }

    /**
     * Distance-and-heading version of moveByOffset: points, circle center and title label move
     * along great circles through SphericalUtil.computeOffset. A circle with one point moves only
     * its label. Holes move with the caller's checkpoint flag.
     */
    public void moveBy(AwesomePoint pivot, LatLng to, double distance, double heading, boolean addUndoCheckpoint) {
        Logger.d(TAG, "move polygon .1");

        int pointsCount = getPointsCount();
        if (pointsCount > 0) {
            if (shape != SHAPE_CIRCLE) {
                int pivotId;
                if (pivot == null) {
                    pivot = getFirstPoint();
                    pivotId = pivot.getId();
                } else {
                    pivotId = pivot.getId();
                }
                ContentValues[] values = new ContentValues[points.size() - 1];
                int i = 0;
                for (AwesomePoint ap : points) {
                    if (pivotId  >= 0 && ap.getId() == pivotId) {

                    } else {
                        ap.disableSaveToDB();
                        ap.moveBy(distance, heading, true, false);
                        ap.enableSaveToDB();

                        values[i++] = ap.toContentValues(null);
                    }
                }

                AwesomeTables.TriggerControl.disableTriggers(app);
                app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
                AwesomeTables.TriggerControl.enableTriggers(app);


                if (to == null) {
                    pivot.moveBy(distance, heading, true, addUndoCheckpoint);
                } else {
                    pivot.move(to, true, addUndoCheckpoint);
                }

                points.updatePointsList();


            } else {
                Logger.d(TAG, "move polygon .2");
                if (pointsCount == 1) {
                    Logger.d(TAG, "move polygon .3");
                } else if (pointsCount > 1) {
                    Logger.d(TAG, "move polygon .4");

                    LatLng newCenter = SphericalUtil.computeOffset(getCircleCenter(), distance, heading);

                    AwesomePoint first = getFirstPoint();
                    AwesomePoint second = first.next;

                    first.enableSaveToDB();
                    first.move(newCenter, true, addUndoCheckpoint);

                    second.enableSaveToDB();
                    second.moveBy(distance, heading, true, false);

                    circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);

                    points.clear();
                    points.add(first);
                    points.add(second);


                    polygonOptions.getPoints().clear();
                    polygonOptions.addAll(Utils.getCirclePoints(newCenter, circleRadius));
                }
            }

        }

        LatLng pos = titleLabel != null ? titleLabel.getPosition() : titleLabelPosition;
        if (pos != null) {
            titleLabelPosition = SphericalUtil.computeOffset(pos, distance, heading);
        }
        if (titleLabel != null) {
            titleLabel.setPosition(titleLabelPosition);
        }

        setSelected(false);

        update();

        if (holes != null) {
            for (AwesomePolygon hole : holes) {
                if (!hole.equals(this)) {
                    hole.moveBy(null, null, distance, heading, addUndoCheckpoint);
                }
            }
        }

        setIsHole(this.parent, this.isHole, false);

        Logger.d(TAG, "move polygon .5");
    }

    /**
     * Sends a local broadcast carrying this polygon's id; the receiver decides what to do with it.
     */
    private void checkIfContainedDialog() {
        Intent intent = new Intent("com.privotec.measuremappro.action.CHECK_POLYGON_CONTAINED");
        intent.putExtra("/polygonId", getId());
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    public ArrayList<LatLng> precalculateMove(AwesomePoint pivotPoint, LatLng fromPoint, LatLng toPos) {
        return precalculateMove(pivotPoint, fromPoint, toPos.latitude, toPos.longitude);
    }
    /**
     * Computes positions for a drag preview without changing anything: the pivot lands exactly on
     * the target and every other vertex shifts by the same degree offset, while a circle becomes
     * an outline of the current radius around the target. Null with no points; an empty list for a
     * one-point circle.
     */
    public ArrayList<LatLng> precalculateMove(AwesomePoint pivotPoint, LatLng fromPoint, double toLatitude, double toLongitude) {
        ArrayList<LatLng> list = null;

        int pointsCount = getPointsCount();
        if (pointsCount > 0) {
            list = new ArrayList<>();
            if (shape != SHAPE_CIRCLE) {
                double offX = toLatitude - fromPoint.latitude;
                double offY = toLongitude - fromPoint.longitude;

                // NO_ID matches no point id, so with no pivot every vertex is shifted.
                int pivotId = NO_ID;
                if (pivotPoint != null) {
                    pivotId = pivotPoint.getId();
                }

                for (AwesomePoint ap : points) {
                    if (ap.id == pivotId) {
                        list.add(new LatLng(toLatitude, toLongitude));
                    } else {
                        list.add(new LatLng(ap.latitude + offX, ap.longitude + offY));
                    }
                }

            } else if (pointsCount > 1) {
                list = Utils.getCirclePoints(toLatitude, toLongitude, circleRadius);
            }

        }
        return list;
    }


    /**
     * Index is a list position; the overloads end in movePoint(point, to, updateAltitude,
     * updateAfter).
     */
    public boolean movePoint(int index, LatLng to) {
        return points != null ? movePoint(points.get(index), to, true) : false;
    }
    public boolean movePoint(LatLng point, LatLng to) {
        if (points != null) {
            for (AwesomePoint ap : points) {
                if (ap.equals(point)) {
                    return movePoint(ap, to, true);
                }
            }
        }
        return false;
    }

    public boolean movePoint(AwesomePoint point, LatLng to, boolean updateAltitude) {
        return movePoint(point, to, updateAltitude, true);
    }
    /**
     * Moves the point, its slot in the position list and the Path together. updateAfter remeasures
     * a circle's radius and redraws; with false these wait for a later update(). Nothing moves
     * once the Path is gone.
     */
    public boolean movePoint(AwesomePoint point, LatLng to, boolean updateAltitude, boolean updateAfter) {

        if (point != null) {
            if (path != null) {
                point.move(to, updateAltitude);
                int pointIndex = point.getIndex();
                points.setPoint(pointIndex, to);
                path.setPoints(points.getPoints());

                if (updateAfter) {
                    updateCircle();
                    update();
                }
            }
        }
        return false;
    }

    /**
     * Circles with a rim only: the radius is remeasured from the center to its next point, the
     * list trimmed to those two and the outline regenerated.
     */
    private void updateCircle() {
        if (points != null && points.size() > 1) {
            if (shape ==SHAPE_CIRCLE) {
                AwesomePoint first = points.getFirst();
                AwesomePoint second = first.next;

                circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);

                points.clear();
                points.add(first);
                points.add(second);

                Logger.d(TAG, "new radius here: " + circleRadius);

                polygonOptions.getPoints().clear();
                polygonOptions.addAll(Utils.getCirclePoints(first.latitude, first.longitude, circleRadius));

                update();
            }
        }
    }

    public boolean removePointById(int pointId) {
        return points != null ? removePoint(points.getById(pointId)) : false;
    }

    public boolean removePointByIndex(int index) {
        return points != null ? removePoint(points.get(index)) : false;
    }

    public boolean removePointAt(LatLng point) {
        if (points != null) {
            for (AwesomePoint ap : points) {
                if (ap.getPosition().equals(point)) {
                    return removePoint(ap);
                }
            }
        }
        return false;
    }

    /**
     * Neighbours are captured before the point is unlinked. The following point's distance label
     * is recomputed since its segment now starts at the previous one, and a neighbour that became
     * first or last gets a new icon. Indexes are renumbered and saved before update().
     */
    public boolean removePoint(AwesomePoint point) {
        if (point != null) {
            AwesomePoint nextPoint = null, prevPoint = null;

            if (points.size() > 1) {
                nextPoint = point.next;
                prevPoint = point.prev;
            }

            point.remove();

            points.remove(point);

            if (nextPoint != null) {
                nextPoint.updateDistanceLabel();
                if (nextPoint.equals(getFirstPoint())) {
                    nextPoint.updateIcon();
                }
            }

            if (prevPoint != null && prevPoint.equals(getLastPoint())) {
                prevPoint.updateIcon();
            }

            updateIndexes();

            update();
        }

        return false;
    }

    /**
     * Renumbers the list and bulk-saves every point without resetting redo.
     */
    private void updateIndexes() {
        if (points != null) {
            points.updateIndexes();
            savePoints(false);
        }
    }

    /**
     * Places the marker at the top edge of the screen at its own x position, then slides it down
     * to toPosition over 500 ms for a drop-in effect; it reads the map projection, so the map must
     * exist.
     */
    private void animateMarker(Marker marker, LatLng toPosition) {
        if (marker != null) {
            Projection proj = app.mMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            LatLng startLatLng = proj.fromScreenLocation(new Point(startPoint.x, 0));
            marker.setPosition(startLatLng);

            MarkerAnimation.animateMarker(marker, toPosition, new LatLngInterpolator.Linear(), 500);
        }
    }

    public void enableUpdate() {
        this.canUpdate = true;
    }

    public void disableUpdate() {
        this.canUpdate = false;
    }

    /**
     * Pushes points to the Path, asks the handler to create or refresh the map polygon, recomputes
     * area and perimeter, refreshes the title label and reclusters; nothing happens while
     * canUpdate is false.
     */
    public void update() {
        if (canUpdate) {

            if (path != null && points != null) {
                path.setPoints(points.getPoints());
            }

            // The map polygon is assigned later on the main looper, so every call before the
            // handler runs counts as the first and saves the row with a checkpoint when saving is
            // on.
            boolean needsSync = polygon == null;

            sendMessage(MSG_SET_POINTS);
            updateArea(false);
            updatePerimeter(false);

            Logger.d(TAG, "update - (area=" + area + "; perimeter=" + perimeter + ")");

            setLabelTitle(title);

            app.cluster();

            if (needsSync) {
                saveToDB();
            }
        }
    }

    /**
     * Created only from options with points; the cache maps the map polygon back to this object.
     */
    private void createPolygonUi() {
        if (polygon == null) {
            if (polygonOptions.getPoints().size() > 0) {
                polygon = app.mMap.addPolygon(polygonOptions);
                app.mPolygonsCache.put(polygon, this);
            }
        }
    }

    /**
     * Runs on the main looper: creates the map polygon on demand, then sets its points. A circle's
     * Path gets the center and rim points, other shapes' Path the vertices.
     */
    public void setPointsUi() {
        List<LatLng> ps = getPoints();

        if (polygon == null) {
            if (polygonOptions != null) {
                if (polygonOptions.getPoints() != null) {
                    if (polygonOptions.getPoints().size() > 0) {
                        polygon = app.mMap.addPolygon(polygonOptions);
                        app.mPolygonsCache.put(polygon, this);
                    }
                }
            }
        }

        if (ps.size() > 0) {
            if (polygon != null) {
                polygon.setPoints(ps);
            }
            if (path != null) {
                if (shape == SHAPE_CIRCLE) {
                    Logger.i(TAG, "path points here: " + points.getPoints().size());
                    path.setPoints(points.getPoints());
                } else {
                    path.setPoints(ps);
                }
            }
        }
    }

    public void updateArea() {
        updateArea(true);
    }
    /**
     * Non-hole polygons subtract the spherical area of each hole ring, so an outer area of 10000
     * with holes of 1500 and 500 gives 8000; BigDecimal keeps the sum exact before conversion.
     * Circles use the radius.
     */
    public void updateArea(boolean updateTitle) {
        if (canUpdate) {

            switch (shape) {
                case SHAPE_POLYGON:
                case SHAPE_RECTANGLE:
                    BigDecimal totalHoleAreas = new BigDecimal(0);
                    if (!isHole && polygonOptions != null && polygonOptions.getHoles() != null) {
                        for (List<LatLng> hole : polygonOptions.getHoles()) {
                            totalHoleAreas = totalHoleAreas
                                    .add(new BigDecimal(SphericalUtil.computeArea(hole)));
                        }
                    }
                    area = new BigDecimal(Utils.getPolygonArea(getPoints())).subtract(totalHoleAreas).doubleValue();
                    break;
                case SHAPE_CIRCLE:
                    area = Utils.getCircleArea(circleRadius);
                    break;
            }
            if (updateTitle) {
                if (titleLabel != null) {
                    setLabelTitle(title);
                }
            }
        }
    }

    private void updatePerimeter() {
        updatePerimeter(true);
    }
    /**
     * Polygons take the Path's measured length and circles the formula on circleRadius; a polygon
     * without a Path keeps its old value.
     */
    private void updatePerimeter(boolean updateTitle) {
        if (canUpdate) {
            switch (shape) {
                case SHAPE_POLYGON:
                case SHAPE_RECTANGLE:
                    if (path != null) {
                        perimeter = path.updateLength();
                    }
                    break;
                case SHAPE_CIRCLE:
                    perimeter = Utils.getCirclePerimeter(circleRadius);
                    break;
            }

            if (updateTitle) {
                if (titleLabel != null) {
                    setLabelTitle(title);
                }
            }
        }
    }

    public double getPerimeter() {
        return perimeter;
    }

    public void setLabelTitle(String text) {
        setLabelTitle(text, getLabelTitlePosition(), false);
    }

    /**
     * Stores text as the title on every call but touches the label only when locked. The text
     * gains area and perimeter lines when those measures are on, such as Polygon-3 followed by the
     * area string. Position falls back to the stored label position, then the computed center. The
     * first call creates the label with style 8 and a type unique to this id, and marks the title
     * as set.
     */
    public void setLabelTitle(String text, LatLng position, boolean makeIcon) {
        this.title = text;
        if (isLocked) {
            if (showAreaMeasure) {
                text = text + "\n" + app.getAreaString(area);
            }
            if (showPerimeterMeasure) {
                text = text + "\n" + app.getIntermediateDistanceString((float) perimeter);
            }
            Logger.i(TAG, "setLabelTitle - (title=" + text + ")");

            if (position == null) {
                if (titleLabelPosition == null) {
                    position = getLabelTitlePosition();
                } else {
                    position = titleLabelPosition;
                }
            }
            if (titleLabel == null) {

                int id = getId();

                titleIconGenerator.setStyle(8);
                titleIconGenerator.setTextSize(this.descriptionTextSize);
                titleIconGenerator.setContentPadding(0, 0, 0, 0);

                MarkerOptions mo = new MarkerOptions()
                        .position(position)
                        .visible(app.privatePrefs.getBoolean("show-labels", true) && isLocked)
                        .alpha(Label.convertAlpha(app.privatePrefs.getInt("description-alpha", 200)))
                        .draggable(true)
                        .title(text);

                titleLabel = new Label(app, this, mo, titleIconGenerator, Label.TYPE_TITLE_LABEL + id, false);
                titleLabel.create();
                isTitleSet = true;
            } else {
                titleLabel.setTitle(text, makeIcon);
            }
            if (titleLabel != null) {
                if (position != null) {
                    titleLabel.setPosition(position);
                }
                titleLabel.setVisible(app.privatePrefs.getBoolean("show-labels", true) && isLocked);
            }
            saveToDB(false);
        }
    }

    /**
     * Passes a null position so the stored or computed one is used, and regenerates the icon.
     */
    public void updateTitleLabel() {
        setLabelTitle(title, null, true);
    }

    /**
     * A stored position takes precedence over the computed center from now on and is saved with
     * the row.
     */
    public void setLabelTitlePosition(LatLng titlePosition) {
        Logger.i(TAG, "setLabelTitlePosition - (title=" + this.title + ")");

        this.titleLabelPosition = titlePosition;
        if (titleLabel != null) {
            titleLabel.setPosition(titlePosition);
        }

        saveToDB();
    }

    /**
     * Stored position if any, else the circle center or the polygon center. For buffers the center
     * is moved north by 20 dp in pixels, applied in the projection's world units, so the shift
     * covers the same ground at every zoom.
     */
    public LatLng getLabelTitlePosition() {
        LatLng titlePosition;
        if (this.titleLabelPosition == null) {

            switch (shape) {
                case SHAPE_CIRCLE:
                    titlePosition = getCircleCenter();
                    break;
                case SHAPE_POLYGON:
                case SHAPE_RECTANGLE:
                default:
                    titlePosition = Utils.getPolygonCenter(points.getPoints());

                    if (isBuffer) {
                        // shift the buffer's title up so it doesn't cover the parent's title
                        SphericalMercatorProjection mercator = new SphericalMercatorProjection(SphericalUtil.getSemiMajorAxis());
                        com.google.maps.android.projection.Point point = mercator.toPoint(titlePosition);
                        int offset = Utils.convertDipToPixels(app, 20);
                        titlePosition = mercator.toLatLng(new com.google.maps.android.projection.Point(point.x, point.y - offset));
                    }
                    break;
            }
        } else {
            titlePosition = this.titleLabelPosition;
        }
        return titlePosition;
    }

    public void undo() {

    }

    public void redo() {

    }

    /**
     * Rebuilds every map object from the model under mLock: clustering, updates and the Path's own
     * updates pause, map objects are dropped, options and Path recreated, points recreated with
     * fresh indexes, lock, surface and hole state reapplied with force, then one update() runs at
     * the end. A null points list makes it a no-op.
     */
    public void refresh() {
        mLock.lock();
        try {
            if (points != null) {
                Logger.d(TAG, "shallowRefresh - started (id=" + id + ")");

                boolean wasCluster = app.canCluster;

                app.canCluster = false;

                canUpdate = false;

                shallowRemove();
                initialize();

                if (path != null) {
                    path.canUpdate = false;
                }

                int index = 0;
                int size = points.size();

                if (shape != SHAPE_CIRCLE) {
                    polygonOptions.addAll(points.getPoints());
                    for (AwesomePoint ap : points) {
                        ap.parent = this;
                        ap.index = index++;
                        ap.create(true, true, false);
                    }
                } else {
                    if (size > 0) {
                        AwesomePoint centerPoint = points.getFirst();
                        // A circle's outline is regenerated from the stored radius before its rim
                        // point is re-attached.
                        polygonOptions.addAll(Utils.getCirclePoints(centerPoint.getPosition(), circleRadius));
                        setCircleCenter(centerPoint);
                    }
                    if (size > 1) {
                        setCircleRadius(points.get(1));
                    }
                }
                if (size > 0) {
                    sendMessage(MSG_SET_POINTS);
                }
                setLabelTitle(title);
                setLocked(isLocked, true, false);
                setNoSurface(noSurface, true);
                setIsHole(parent, isHole, true);

                if (!isHole || isBuffer) {

                    // Hole rebuilding scans app.mGeometries and runs under app.mLocker.
                    synchronized (app.mLocker) {
                        refreshHoles();
                    }
                }

                if (path != null) {
                    path.canUpdate = true;
                }

                app.canCluster = wasCluster;
                canUpdate = true;
                update();

                Logger.d(TAG, "shallowRefresh - finished (id=" + id + ")");

            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes pins, title label, map polygon and Path from the map and drops the options and hole
     * links, while points and model fields stay for refresh to rebuild from.
     */
    public void shallowRemove() {
        if (points != null) {
            for (AwesomePoint p : points) {
                if (p != null) {
                    p.remove();
                }
            }
        }

        if (titleLabel != null) {
            titleLabel.remove();
            titleLabel = null;
        }

        if (polygon != null) {
            sendMessage(MSG_REMOVE_POLYGON);
        }

        if (polygonOptions != null) {
            polygonOptions = null;
        }

        if (holes != null) {
            holes.clear();
            holes = null;
        }

        if (path != null) {
            path.remove();
            path = null;
        }
    }

    /**
     * Recomputes area and perimeter, redoes each distance label's measure text and regenerates the
     * title icon without moving anything.
     */
    public void reloadMeasures() {
        updateArea(false);
        updatePerimeter(false);
        if (points != null) {
            for (AwesomePoint p : points) {
                p.updateDistanceLabelMeasure();
            }
        }
        if (titleLabel != null) {
            setLabelTitle(title, getLabelTitlePosition(), true);
        }
    }

    /**
     * Reapplies preferences and stored style to the options, the map polygon, the label and the
     * Path.
     */
    public void refreshUi() {
        if (titleLabel != null) {
            titleLabel.setAlphaInt(this.descLabelAlpha);
            titleLabel.setTextSize(this.descriptionTextSize);
        }

        polygonOptions.visible(app.privatePrefs.getBoolean("show-polygons", true));
        polygonOptions.fillColor(this.fillColor);
        // Circles draw their outline through the polygon stroke; other shapes leave it to the Path.
        polygonOptions.strokeWidth(shape == SHAPE_CIRCLE ? this.strokeWidth : 0);
        polygonOptions.geodesic(app.privatePrefs.getBoolean("is-geodesic", false));

        if (polygon != null) {
            sendMessage(MSG_REFRESH_UI);
        }

        if (path != null) {
            path.refreshUi();
        }
    }

    public void removePerm(boolean emptyLists, boolean removeFromParent) {
        removePerm(emptyLists, removeFromParent, true);
    }
    /**
     * isRemoved is set first so the refreshHoles calls below skip this polygon: each buffer drops
     * it as a hole, and a parent drops it when removeFromParent is set, while a buffer leaves its
     * parent's buffers map instead. Points are removed with saving off, and emptyLists also
     * discards the list. The row is deleted last.
     */
    public void removePerm(boolean emptyLists, boolean removeFromParent, boolean clusterAfter) {
        this.isRemoved = true;

        if (clusterAfter) {
            app.canCluster = false;
        }

        if (points != null) {
            for (AwesomePoint p : points) {
                if (p != null) {
                    p.disableSaveToDB();
                    p.remove();
                    p.enableSaveToDB();
                }
            }

            if (emptyLists) {
                points.clear();
                points = null;
            }
        }

        if (titleLabel != null) {
            titleLabel.remove();
            titleLabel = null;
        }

        if (polygon != null) {

            sendMessage(MSG_REMOVE_POLYGON);
        }

        if (polygonOptions != null) {
            polygonOptions = null;
        }

        if (buffers != null) {
            // Each buffer rebuilds its rings without this polygon.
            for (int pid : buffers.keySet()) {
                AwesomePolygon buffer = buffers.get(pid);
                buffer.refreshHoles();
            }
        }

        if (parent != null) {

            if (isBuffer && parent.buffers != null) {
                parent.buffers.remove(id);
            }


            if (!isBuffer) {
                if (removeFromParent) {
                    parent.refreshHoles();
                }
            }
        }

        if (path != null) {
            path.remove();
            path = null;
        }

        if (clusterAfter) {
            app.canCluster = true;
            app.cluster();
        }

        deleteFromDB();
    }

    /**
     * Clears pins, option points and the map polygon, deletes this polygon's point rows with
     * triggers off and then its own row, removes the Path from the map while keeping the object,
     * and re-enables clustering.
     */
    public void removeAllPoints() {
        if (points != null) {
            for (AwesomePoint p : points) {
                if (p != null) {
                    p.disableSaveToDB();
                    p.remove();
                    p.enableSaveToDB();
                }
            }

            points.clear();
        }

        AwesomeTables.TriggerControl.disableTriggers(app);
        AwesomeTables.Points.deletePoints(app, id);
        AwesomeTables.TriggerControl.enableTriggers(app);



        if (polygonOptions != null) {
            polygonOptions.getPoints().clear();
        }

        if (path != null) {
            path.remove();
        }

        sendMessage(MSG_REMOVE_POLYGON);

        deleteFromDB();

        app.canCluster = true;
        app.cluster();
    }

    /**
     * One static handler on the main looper serves every polygon; each message carries its polygon
     * in obj.
     */
    private static final AwesomeHandler handler = new AwesomeHandler();
    /**
     * Message codes read by handleMessage below.
     */
    static final int MSG_CREATE_POLYGON = 0;
    static final int MSG_SET_POINTS = 3;
    static final int MSG_SET_POLYGON_VISIBILITY = 4;
    static final int MSG_SET_POLYGON_STROKE_WIDTH = 6;
    static final int MSG_SET_POLYGON_STROKE_COLOR = 7;
    static final int MSG_SET_POLYGON_FILL_COLOR = 8;
    static final int MSG_SET_POLYGON_GEODESIC = 12;
    static final int MSG_SET_POLYGON_HOLES = 13;
    static final int MSG_REFRESH_UI = 14;
    static final int MSG_REMOVE_POLYGON = 15;
    static final int MSG_CLEAR_POLYGON_HOLES = 16;

    static class AwesomeHandler extends Handler {

        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Each case copies one aspect from polygonOptions to the live polygon at handling time, so
         * the options must already hold the change when the message is sent.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AwesomePolygon p = (AwesomePolygon) msg.obj;
            // Style updates queued before a removal ran find no map polygon and are dropped.
            if (p != null && (p.polygon != null || msg.what == MSG_CREATE_POLYGON || msg.what == MSG_SET_POINTS)) {

                switch (msg.what) {
                    case MSG_CREATE_POLYGON:
                        p.createPolygonUi();
                        break;
                    case MSG_SET_POINTS:
                        p.setPointsUi();
                        break;
                    case MSG_SET_POLYGON_VISIBILITY:
                        p.polygon.setVisible(p.polygonOptions.isVisible());
                        break;
                    case MSG_SET_POLYGON_STROKE_WIDTH:
                        p.polygon.setStrokeWidth(p.polygonOptions.getStrokeWidth());
                        break;
                    case MSG_SET_POLYGON_STROKE_COLOR:
                        p.polygon.setStrokeColor(p.polygonOptions.getStrokeColor());
                        break;
                    case MSG_SET_POLYGON_FILL_COLOR:
                        p.polygon.setFillColor(p.polygonOptions.getFillColor());
                        break;
                    case MSG_SET_POLYGON_GEODESIC:
                        p.polygon.setGeodesic(p.polygonOptions.isGeodesic());
                        break;
                    case MSG_SET_POLYGON_HOLES:
                        Logger.i(TAG, "adding holes MSG_SET_POLYGON_HOLES 1");
                        if (p.polygon != null) {
                            Logger.i(TAG, "adding holes MSG_SET_POLYGON_HOLES 1");
                            p.polygon.setHoles(p.polygonOptions.getHoles());
                        }
                        break;
                    case MSG_REFRESH_UI:
                        p.polygon.setVisible(p.polygonOptions.isVisible());
                        p.polygon.setGeodesic(p.polygonOptions.isGeodesic());
                        p.polygon.setFillColor(p.polygonOptions.getFillColor());
                        p.polygon.setStrokeWidth(p.polygonOptions.getStrokeWidth());
                        p.polygon.setStrokeColor(p.polygonOptions.getStrokeColor());
                        break;
                    case MSG_REMOVE_POLYGON:
                        if (p.polygon != null) {
                            p.app.mPolygonsCache.remove(p.polygon);
                            p.polygon.remove();
                            p.polygon = null;
                        }
                        break;
                    case MSG_CLEAR_POLYGON_HOLES:
                        if (p.polygon != null) {
                            p.polygon.getHoles().clear();
                            p.polygon.setHoles(new ArrayList<List<LatLng>>());
                        }
                        break;
                }
            }
        }
    }

    /**
     * True when at least one vertex of poly2's closed ring lies inside this shape; only vertices
     * are tested, so edges that cross with no vertex inside give false.
     */
    public boolean overlaps(AwesomePolygon poly2) {

        List<LatLng> points2 = poly2.getPoints();
        boolean overlaps = false;
        if (poly2 != null) {
            if (points2 != null) {
                points2 = PolyUtil.closePolygon(points2);
                int hits = getOverlapHits(points2);
                if (hits > 0) {
                    overlaps = true;
                }
            }
        }
        return overlaps;

    }

    /**
     * True only when every vertex of poly2's closed ring lies inside this shape. A shape never
     * contains itself and a hole contains nothing, which is why holes never become parents.
     */
    public boolean contains(AwesomePolygon poly2) {
        List<LatLng> points2 = poly2.getPoints();
        boolean contains = false;
        if (poly2 != this && !isHole) {
            if (points2 != null) {
                points2 = PolyUtil.closePolygon(points2);
                contains = contains(points2);
            }
        }
        return contains;
    }

    /**
     * A four-corner ring closed by closePolygon has five entries, so five hits are needed.
     */
    private boolean contains(List<LatLng> points) {
        return getOverlapHits(points) == points.size();
    }

    private int getOverlapHits(List<LatLng> points) {
        int hits = 0;
        for (LatLng p : points) {
            hits += contains(p);
        }

        return hits;
    }

    /**
     * Returns 1 or 0 so hits can be summed; the test follows the options' geodesic mode.
     */
    public int contains(LatLng p) {
        List<LatLng> ps = PolyUtil.closePolygon(getPoints());
        return PolyUtil.containsLocation(p, ps, polygonOptions.isGeodesic()) ? 1 : 0;
    }

    /**
     * Winding count of p against the closed ring, 0 for an empty shape.
     */
    public int winds(LatLng p) {
        int wn = 0;
        List<LatLng> ps = PolyUtil.closePolygon(getPoints());
        if (ps != null) {
            LatLng[] v = new LatLng[ps.size()];
            v = ps.toArray(v);
            wn = winds(v, p);
        }
        return wn;
    }

    /**
     * Crossing-number test with longitude as the horizontal axis: each edge spanning p's longitude
     * counts when p lies below it in latitude, and an odd count means inside. Spans are half-open,
     * so a vertex at p's longitude counts once. For (0,0),(0,2),(2,2),(2,0),(0,0) and p (1,1),
     * only edge (2,2)-(2,0) crosses above p, giving 1, inside.
     */
    public static int contains(LatLng[] V, LatLng p) {
        int cn = 0;// the crossing number counter

        for (int i = 0; i < V.length - 1; i++) {

            if (((V[i].longitude <= p.longitude) && (V[i + 1].longitude > p.longitude))
                    || ((V[i].longitude > p.longitude) && (V[i + 1].longitude <= p.longitude))) {

                float vt = (float) ((p.longitude - V[i].longitude)
                        / (V[i + 1].longitude - V[i].longitude));
                if (p.latitude < V[i].latitude + vt
                        * (V[i + 1].latitude - V[i].latitude)) {
                    ++cn;
                }
            }
        }

        return cn & 1;

    }

    /**
     * Walks the ring's edges spanning p's longitude, adding one for each that rises in longitude
     * and subtracting one for each that falls, each only when isLeft holds for p.
     */
    public static int winds(LatLng[] V, LatLng p) {
        int wn = 0;
        for (int i = 0; i < V.length - 1; i++) {
            if (V[i].longitude <= p.longitude) {
                if (V[i + 1].longitude > p.longitude)
                    if (isLeft(V[i], V[i + 1], p))
                        ++wn;
            } else {
                if (V[i + 1].longitude <= p.longitude)
                    if (isLeft(V[i], V[i + 1], p))
                        --wn;
            }
        }
        return wn;
    }

    /**
     * Sign of the cross product of b - a and c - a with latitude as the first axis; collinear
     * points give false. For a (0,0), b (1,0), c (0,1) it is 1 * 1 - 0 * 0 = 1, true.
     */
    public static boolean isLeft(LatLng a, LatLng b, LatLng c) {
        return ((b.latitude - a.latitude) * (c.longitude - a.longitude) - (b.longitude - a.longitude)
                * (c.latitude - a.latitude)) > 0;
    }


    /**
     * A missing row leaves the object unchanged; exceptions are printed and swallowed.
     */
    @Override
    public void loadFromDB() {
        Cursor c = null;
        try {
            c = app.getContentResolver().query(AwesomeTables.Polygons.getContentUri(this.id), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                loadFromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Saving is off while fields are applied, so each setter's saveToDB does nothing and the
     * cursor is not written back. Setters are used where the map must follow; showDistances and
     * the measure flags are assigned directly and touch no labels. Hole status is set with a null
     * parent.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        canSave = false;

        id = c.getInt(AwesomeTables.Polygons.INDEX_POLYGON_ID);
        title = c.getString(AwesomeTables.Polygons.INDEX_TITLE);
        description = c.getString(AwesomeTables.Polygons.INDEX_DESCRIPTION);

        setStrokeColor(c.getInt(AwesomeTables.Polygons.INDEX_LINE_COLOR));
        setStrokeWidth(c.getInt(AwesomeTables.Polygons.INDEX_LINE_WIDTH));

        setFillColor(c.getInt(AwesomeTables.Polygons.INDEX_AREA_COLOR));

        area = c.getDouble(AwesomeTables.Polygons.INDEX_TOTAL_AREA);
        perimeter = c.getDouble(AwesomeTables.Polygons.INDEX_TOTAL_PERIMETER);

        setLocked(c.getInt(AwesomeTables.Polygons.INDEX_IS_LOCKED) > 0, false);

        setIsHole(null, c.getInt(AwesomeTables.Polygons.INDEX_IS_HOLE) > 0, false);

        showPinsWhenUnlocked = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS_WHEN_UNLOCKED) > 0;
        setPinsAlwaysVisible(c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS) > 0, false, false);

        setNoSurface(c.getInt(AwesomeTables.Polygons.INDEX_NO_SURFACE) > 0, false);

        showDistances = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_DISTANCES) > 0;
        showAreaMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_AREA_MEASURE) > 0;
        showPerimeterMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PERIM_MEASURE) > 0;

        setDescriptionTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DESC_TEXT_SIZE));
        setDistancesTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DIST_TEXT_SIZE));

        setDescriptionLabelAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DESC_LABEL_ALPHA));
        setDistanceLabelsAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DIST_LABEL_ALPHA));

        isBuffer = c.getInt(AwesomeTables.Polygons.INDEX_IS_BUFFER) > 0;
        parentId = c.getInt(AwesomeTables.Polygons.INDEX_PARENT_ID);

        setLabelTitlePosition(new LatLng(c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LAT), c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LON)));

        canSave = true;
    }

    @Override
    public void enableSaveToDB() {
        canSave = true;
    }

    @Override
    public void disableSaveToDB() {
        canSave = false;
    }

    @Override
    public boolean saveToDB() {
        return saveToDB(true);
    }

    /**
     * Upserts by id: an update that matches no row becomes an insert. With a checkpoint
     * precommitChanged runs first; without one the write happens with triggers off. Returns true
     * whenever saving is enabled and false when it is off.
     */
    @Override
    public boolean saveToDB(boolean addUndoCheckpoint) {
        boolean result = false;
        if (canSave) {
            app.onSavingChanges();

            Logger.d(TAG, "saving polygon to database (id=" + id + "; locked=" + isLocked + ")");

            // With a checkpoint, precommitChanged is called and triggers stay enabled.
            if (addUndoCheckpoint) {
                Logger.d(TAG, "saving polygon to database CHECKPOINT (id=" + id + "; locked=" + isLocked + ")");
                app.precommitChanged();

            } else {
                AwesomeTables.TriggerControl.disableTriggers(app);
            }

            Uri uri = AwesomeTables.Polygons.getContentUri(id);

            ContentValues values = toContentValues(null);

            ContentResolver cr = app.getContentResolver();
            int recs = cr.update(uri, values, null, null);
            if (recs == 0) {
                cr.insert(AwesomeTables.Polygons.CONTENT_URI, values);
            }

            if (!addUndoCheckpoint) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }

            result = true;

            app.onChangesSaved();
        }
        return result;
    }

    /**
     * True only when the provider reports a deleted row; nothing happens while saving is off.
     */
    @Override
    public boolean deleteFromDB() {
        boolean result = false;
        if (canSave) {
            Logger.d(TAG, "deleting polygon from database");

            Uri uri = AwesomeTables.Polygons.getContentUri(this.id);
            int recs = app.getContentResolver().delete(uri, null, null);
            if (recs > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return title;
    }

    /**
     * Column values for the polygons table, with booleans stored through
     * ContentValues.put(Boolean). The title position comes from the live label when present, else
     * from getLabelTitlePosition.
     */
    public ContentValues toContentValues(ContentValues cv) {

        if (cv == null) {
            cv = new ContentValues();
        }

        cv.put("polygon_id", id);

        cv.put("title", title);

        cv.put("description", description != null ? description : "");

        cv.put("shape", getShape());

        cv.put("num_points", getPointsCount());

        cv.put("line_color", getStrokeColor());
        cv.put("line_width", getStrokeWidth());

        cv.put("area_color", getFillColor());

        cv.put("total_area", area);
        cv.put("total_perimeter", getPerimeter());

        cv.put("is_locked", isLocked);
        cv.put("is_hole", isHole);

        cv.put("show_pins", showPins);
        cv.put("show_pins_when_unlocked", showPinsWhenUnlocked);
        cv.put("no_surface", noSurface);

        cv.put("show_distances", showDistances);

        cv.put("show_area_measure", showAreaMeasure);
        cv.put("show_perim_measure", showPerimeterMeasure);

        cv.put("desc_text_size", descriptionTextSize);
        cv.put("dist_text_size", distancesTextSize);

        cv.put("desc_alpha", getDescLabelAlpha());
        cv.put("dist_alpha", getDistanceLabelAlpha());

        cv.put("is_buffer", isBuffer);
        cv.put("parent_id", parentId);

        LatLng titlePos;

        if (titleLabel != null) {
            titlePos = titleLabel.getPosition();
        } else {
            titlePos = this.getLabelTitlePosition();
        }

        cv.put("title_label_lat", titlePos.latitude);
        cv.put("title_label_lon", titlePos.longitude);

        return cv;
    }

    /**
     * The message carries this polygon and is handled on the main looper in posting order.
     */
    private void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what, this));
    }

    /**
     * Creating means rebuilding the map objects from the model.
     */
    @Override
    public void create() {
        refresh();
    }

    /**
     * Clears map objects through shallowRemove; unlike removePerm it neither marks the polygon
     * removed nor deletes its row.
     */
    @Override
    public void remove() {
        shallowRemove();
    }

    @Override
    public int getType() {
        return TYPE_POLYGON;
    }

    /**
     * Selecting stores the pin flag and colors, then shows a gray stroke and fill and the pins
     * setPinsVisible allows; deselecting restores them. Saving is off around both, so applying and
     * removing the highlight writes nothing.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected != isSelected) {
            this.disableSaveToDB();

            if (selected) {
                wasPinsShown = this.showPins;

                origStrokeColor = this.getStrokeColor();
                origFillColor = this.getFillColor();

                this.setStrokeColor(Color.GRAY);
                this.setFillColor(Color.argb(150, 80, 80, 80));

                this.setPinsVisible(true, false);
            } else {
                this.setStrokeColor(origStrokeColor);
                this.setFillColor(origFillColor);

                this.setPinsVisible(wasPinsShown, false);
            }

            this.enableSaveToDB();

            isSelected = selected;
        }

    }

    @Override
    public void showInfoWindow() {
        if (titleLabel != null) {
            titleLabel.showInfoWindow();
        }
    }

    public void setDescriptionText(String descriptionText) {
        this.description = descriptionText;
        saveToDB(false);
    }

    public AwesomePoint getPointById(int pointId) {
        return points != null ? points.getById(pointId) : null;
    }

    public void enablePointsSaveToDB() {
        if (points != null) {
            for (AwesomePoint p : points) {
                p.enableSaveToDB();
            }
        }
    }

    /**
     * Asks the provider to sync this polygon by querying its sync URI; the returned cursor is not
     * read.
     */
    private void doSync() {

        ContentResolver cr = app.getContentResolver();
        cr.query(AwesomeTables.Polygons.getSyncUri(id), null, null, null, null);
    }

    /**
     * Runs doSync off the main thread.
     */
    class DoSync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            doSync();
            return null;
        }
    }

    @Override
    public String toString() {
        return title == null ? "" : title;
    }

    /**
     * Callbacks of simulatePolygonCreation; position is zero-based and count is the number of
     * points to drop.
     */
    public interface OnPolygonCreationListener {
        boolean shouldAddPoint(AwesomePolygon poly, AwesomePoint point, int position, int count);
        void onPointAdded(AwesomePolygon poly, AwesomePoint point, int position, int count);
        void onPolygonCreated(AwesomePolygon poly);
    }
}
