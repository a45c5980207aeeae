/*
 * Represents one vertex of an AwesomePolygon, linked to its neighbours through prev and next, with
 * a map marker, an optional label showing the distance from the previous vertex, and a description
 * label. Moving a point refreshes its own distance label and the next point's, because the next
 * point's label measures from this one. Points are persisted through the content resolver, one row
 * per point id, by updating the row and inserting when none was changed. The canSave flag gates
 * saving and deleting, and loadFromCursor clears it while it applies a row's values.
 */
package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

public class AwesomePoint extends BasePoint {
    private static final String TAG = "AwesomePoint";
    /**
     * Prefix for the marker snippet, followed by the parent polygon id, so a point of polygon 7
     * gets the snippet "isPinPoint7".
     */
    public static final String TYPE_PIN_POINT = "isPinPoint";

    public int index;
    public boolean showPin = true;
    private boolean canSave = true;
    /**
     * Shared by all points and incremented each time a distance label is created, giving each
     * label a distinct index within the process.
     */
    static int indexCount = 0;
    
    /**
     * Distance to prev as computed by SphericalUtil, refreshed only by updateDistanceLabel and
     * updateDistanceLabelMeasure.
     */
    public double distanceToPrev;
    public Label distanceLabel;

    /**
     * Cached result of getAngle, which keeps returning the last value (initially 0) while a
     * neighbour or the parent is missing.
     */
    private int angle;
    public AwesomePolygon parent;
    public AwesomePoint next;
    public AwesomePoint prev;

    /**
     * Creates an unplaced point with NaN coordinates and no id; parent must be non-null because
     * its app is read before anything else.
     */
    public AwesomePoint(AwesomePolygon parent) {
        super(parent.app, NO_ID, Double.NaN, Double.NaN, Double.NaN, "", false, false);

        this.parent = parent;
        setDefaultOptions();
    }

    /**
     * Every other constructor chains here, with altitude defaulting to 0.0 and the description to
     * "".
     */
    public AwesomePoint(AwesomePolygon parent, int id, double latitude, double longitude, double altitude, String description) {
        super(parent.app, id, latitude, longitude, altitude, description, true, false);

        this.parent = parent;
        setDefaultOptions();
    }

    public AwesomePoint(AwesomePolygon parent, LatLng loc) {
        this(parent, NO_ID, loc.latitude, loc.longitude);
    }

    public AwesomePoint(AwesomePolygon parent, LatLng loc, double altitude) {
        this(parent, NO_ID, loc.latitude, loc.longitude, altitude);
    }

    public AwesomePoint(AwesomePolygon parent, int id, double latitude, double longitude) {
        this(parent, id, latitude, longitude, 0.0D);
    }

    public AwesomePoint(AwesomePolygon parent, int id, double latitude, double longitude, double altitude) {
        this(parent, id, latitude, longitude, altitude, "");
    }

    /**
     * Looks up the row by id, resolves its polygon_id through app.mGeometries and builds the point
     * against that polygon. Returns null when there is no row, the polygon isn't loaded, or
     * reading throws; the cursor is closed in every case.
     */
    public static AwesomePoint getPointFromDB(App app, int id) {
        Cursor cursor = null;
        Uri uri = AwesomeTables.Points.getPointContentUri(id);
        AwesomePoint point = null;
        try {
            cursor = app.getContentResolver().query(uri, AwesomeTables.STAR, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int parentId = cursor.getInt(AwesomeTables.Points.INDEX_POLYGON_ID);
                AwesomePolygon parent = app.mGeometries.getPolygon(parentId);
                if (parent != null) {
                    point = DatabaseManager.getPointFromCursor(parent, cursor, -1);
                }
            }
            return point;
        } catch (Exception e) {
            // any failure while reading yields no point
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }


    @Override
    protected void setDefaultOptions() {
        // The pin shows when the polygon shows pins, or when it is unlocked and shows pins while
        // unlocked, and in either case only if the "show-pins" preference (default true) is on; a
        // locked polygon with showPins off hides it whatever the preference says.
        options = new MarkerOptions()
                .visible((parent.showPins || (!parent.isLocked && parent.showPinsWhenUnlocked)) && app.privatePrefs.getBoolean("show-pins", true))
                .draggable(false)
                .position(new LatLng(latitude, longitude))
                .snippet(getSnippet());

        initDistanceLabel();

        initDescriptionLabel(descriptionText);
    }

    public int getId() {
        return id;
    }

    /**
     * Removes any existing label when distances are off, the polygon has no points, this is the
     * first point, or there is no prev; otherwise it creates the label once. It never repositions
     * an existing label; updateDistanceLabel does that.
     */
    private void initDistanceLabel() {
        AwesomePoint first = parent.getFirstPoint();
        if (!parent.showDistances ||
                first == null ||
                first == this ||
                prev == null) {
            if (distanceLabel != null) {
                distanceLabel.remove();
                distanceLabel = null;
            }
            return;
        }

        if (distanceLabel == null) {
            distanceLabel = parent.createDistanceLabel(prev.latitude, prev.longitude,
                    latitude, longitude);
            distanceLabel.index = indexCount++;
        }
    }

    @Override
    protected void initDescriptionLabel(String description) {
        initDescriptionLabel(description, latitude, longitude);
    }

    @Override
    protected void initDescriptionLabel(String description, double latitude, double longitude) {
        descriptionText = description;

        // The label is built only once, so later calls change descriptionText but not the existing
        // label's title or position.
        if (descriptionLabel == null) {
            // Label transparency comes from the "distance-alpha" preference (default 200), scaled
            // from the 0–255 range onto 0–1.
            MarkerOptions opt = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .draggable(true)
                    .title(description)
                    .alpha((float) Utils.map(parent.app.privatePrefs.getInt("distance-alpha", 200), 0, 255.0, 0, 1.0))
                    .visible(showDescription)
                    .snippet(Label.TYPE_POINT_DESC_LABEL);

            descriptionLabel = new Label(parent.app, this,opt, parent.getPointDescriptionGenerator(), Label.TYPE_POINT_DESC_LABEL, true);
        }
    }

    @Override
    public int getType() {
        return TYPE_POINT;
    }


    public AwesomePoint deepClone(){
        return deepClone(app.newGeoId());
    }

    /**
     * Copies position, altitude, description, showInReport, showDescription and address onto a
     * point of the same parent with the given id. Links, index, selection and existing labels are
     * not copied; the no-argument form takes a fresh id from app.newGeoId().
     */
    public AwesomePoint deepClone(int id){
        // clones all points data and their descriptions
        AwesomePoint clone = new AwesomePoint(parent, id, latitude, longitude, altitude, descriptionText);

        // clone properties
        clone.showInReport = showInReport;
        clone.showDescription = showDescription;
        clone.address = address;

        return clone;
    }

    public boolean isSelected() {
        return isSelected;
    }

    protected String getSnippet() {
        return TYPE_PIN_POINT + getParentId();
    }

    /**
     * Adopts the given options, reapplies the same visibility rule and snippet as
     * setDefaultOptions, and moves the point to the options' position.
     */
    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;

        options.visible((parent.showPins || (!parent.isLocked && parent.showPinsWhenUnlocked)) && parent.app.privatePrefs.getBoolean("show-pins", true))
                .snippet(getSnippet());

        setPosition(options.getPosition());
    }

    /**
     * Returns null without a parent or when the point is hidden. Otherwise selection wins (gray),
     * then a locked polygon (blue), then the first point (green), the last point (purple), and any
     * other point (red). In a one-point polygon first and last are the same point, so it is green.
     */
    protected BitmapDescriptor generateIcon() {
        BitmapDescriptor bd = null;
        if (parent != null && isVisible()) {
            if (isSelected) {
                bd = BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GRAY);
            } else {
                if (parent.isLocked) {
                    bd = BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_BLUE);
                } else {
                    if (equals(parent.getFirstPoint())) {
                        bd = BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GREEN);
                    } else if (equals(parent.getLastPoint())) {
                        bd = BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_PURPLE);
                    } else {
                        bd = BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_RED);
                    }
                }
            }
        }

        return bd;
    }

    public void move(LatLng location, boolean updateAltitude) {
        move(location, updateAltitude, true);
    }


    /**
     * This point's label measures from prev, and next's label measures from this point, so both
     * change when it moves. The next != this check covers a point linked to itself.
     */
    public void move(LatLng location, boolean updateAltitude, boolean addUndoCheckpoint) {
        super.move(location, updateAltitude, addUndoCheckpoint);

        updateDistanceLabel();
        if (next != null && next != this) {
            next.updateDistanceLabel();
        }
    }


    /**
     * Tries to create the label first; it may still be null if initDistanceLabel decides this
     * point gets none.
     */
    public void setDistanceVisible(boolean visible) {
        if (distanceLabel == null) {
            updateDistanceLabel();
        }
        if (distanceLabel != null) {
            distanceLabel.setVisible(visible);
        }
    }

    /**
     * Recomputes distance, title and midpoint position. prev is non-null here because
     * initDistanceLabel drops the label whenever prev is null.
     */
    public void updateDistanceLabel() {
        initDistanceLabel();
        if (distanceLabel != null) {
            distanceToPrev = SphericalUtil.computeDistanceBetween(prev.latitude, prev.longitude, latitude, longitude);
            distanceLabel.setTitle(parent.app.getIntermediateDistanceString((float) distanceToPrev));
            distanceLabel.setPosition(SphericalUtil.computeMidPoint(prev.latitude, prev.longitude, latitude, longitude));
        }
    }

    /**
     * Updates only the distance and title: it neither creates nor removes the label and leaves its
     * position unchanged.
     */
    public void updateDistanceLabelMeasure() {
        if (distanceLabel != null) {
            distanceToPrev = SphericalUtil.computeDistanceBetween(prev.latitude, prev.longitude, latitude, longitude);
            distanceLabel.setTitle(parent.app.getIntermediateDistanceString((float) distanceToPrev));
        }
    }

    public int getParentId() {
        return parent != null ? parent.getId() : -1;
    }

    public AwesomePolygon getParent(){
        return parent;
    }

    /**
     * Live position in the parent's point list, or -1 when detached; this can differ from the
     * stored index field, which is what gets persisted as p_index.
     */
    public int getIndex() {
        return parent != null && parent.points != null ? parent.points.indexOf(this) : -1;
    }

    /**
     * The distance label is created on the map only after the base point has been created.
     */
    public void create(boolean makeIcon, boolean save, boolean addUndoCheckpoint) {
        super.create(makeIcon, save, addUndoCheckpoint);

        initDistanceLabel();
        if (distanceLabel != null) {
            distanceLabel.create();
        }
    }

    public void remove() {
        if (distanceLabel != null) {
            distanceLabel.remove();
        }
        super.remove();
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

    @Override
    public boolean saveToDB(boolean addUndoCheckpoint) {
        // Writes only while canSave is set and the point is either created or hidden. With a
        // checkpoint, precommitChanged runs before the write; without one, triggers are disabled
        // around the write and re-enabled afterwards. The write updates the row by id and inserts
        // a new row when no row was updated.
        if (((isCreated || !isVisible()) && canSave)) {
            Logger.d(TAG, "saving point to database (id=" + id + ")");
            app.onSavingChanges();

            if (addUndoCheckpoint) {
                Logger.d(TAG, "saving point to database CHECKPOINT (id=" + id + ")");
                app.precommitChanged();
            } else {
                AwesomeTables.TriggerControl.disableTriggers(app);
            }

            Uri uri = AwesomeTables.Points.getPointContentUri(id);
            ContentValues cv = toContentValues(null);
            ContentResolver cr = app.getContentResolver();
            int updatedRows = cr.update(uri, cv, null, null);
            if (updatedRows == 0) {
                cr.insert(AwesomeTables.Points.CONTENT_URI, cv);
            }

            if (!addUndoCheckpoint) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }
            app.onChangesSaved();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when at least one row was removed, and false without touching the database
     * while saving is disabled.
     */
    public boolean deleteFromDB() {
        if (canSave) {
            Logger.d(TAG, "deleting point from database (id=" + id + ")");

            Uri uri = AwesomeTables.Points.getPointContentUri(id);
            int deletedRows = app.getContentResolver().delete(uri, null, null);
            return deletedRows > 0;
        }
        return false;
    }

    public String getName() {
        return toString();
    }

    /**
     * The fourth argument tells computeAngle whether this point lies inside the polygon formed by
     * the parent's points.
     */
    public float getAngle() {
        if (next != null && prev != null && parent != null) {
            angle = SphericalUtil.computeAngle(prev.getPosition(),
                    getPosition(), next.getPosition(), SphericalUtil.pointInPolygon(getPosition(), parent.getPoints()));
        }
        return angle;
    }

    @Override
    public void loadFromDB() {
        Cursor cursor = null;
        try {
            // On failure the stack trace is printed and the point keeps its current values.
            cursor = app.getContentResolver().query(AwesomeTables.Points.getPointContentUri(id), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                loadFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Description, visibility, description position, report flag and index are applied before the
     * position; the position goes through parent.movePoint when there is a parent, so the polygon
     * takes part in the move. canSave is set again only after every step completes.
     */
    public void loadFromCursor(Cursor cursor) {
        canSave = false;

        id = cursor.getInt(AwesomeTables.Points.INDEX_POINT_ID);
        String desc = cursor.getString(AwesomeTables.Points.INDEX_DESCRIPTION);
        setDescription(desc);
        boolean descVisible = cursor.getInt(AwesomeTables.Points.INDEX_SHOW_DESC) == 1;
        setDescriptionVisible(descVisible);
        setDescriptionLabelPosition(cursor.getDouble(AwesomeTables.Points.INDEX_DESC_LAT), cursor.getDouble(AwesomeTables.Points.INDEX_DESC_LONG));

        showInReport = cursor.getInt(AwesomeTables.Points.INDEX_SHOW_IN_REPORT) == 1;

        index = cursor.getInt(AwesomeTables.Points.INDEX_INDEX);
        LatLng loc = new LatLng(cursor.getDouble(AwesomeTables.Points.INDEX_LAT), cursor.getDouble(AwesomeTables.Points.INDEX_LONG));
        if (parent != null) {
            parent.movePoint(this, loc, true);
        } else {
            move(loc, true);
        }

        canSave = true;
    }

    /**
     * Fills the given values or a new set. The description position falls back to the point's own
     * position when no description label exists.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }

        LatLng descPos = descriptionLabel != null ? descriptionLabel.getPosition() : getPosition();

        cv.put("p_index", index);
        cv.put("point_id", id);
        cv.put("polygon_id", getParentId());
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("altitude", altitude);
        cv.put("description", descriptionText);
        cv.put("desc_latitude", descPos.latitude);
        cv.put("desc_longitude", descPos.longitude);
        cv.put("show_in_report", showInReport);
        cv.put("show_desc", showDescription);

        return cv;
    }

    /**
     * Compares latitude and longitude by exact double equality and ignores altitude.
     */
    public boolean equalsPosition(AwesomePoint toPoint) {
        return latitude == toPoint.latitude &&
                longitude == toPoint.longitude;
    }
}
