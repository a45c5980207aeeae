/*
 * Models a map spot that mirrors one database row, read and written through the app's
 * ContentResolver, and owns a draggable name-label marker beside its icon. Setters change a field,
 * refresh the label or icon, then call saveToDB, which writes only while canSave is true.
 * loadFromCursor clears canSave, replays those setters from a cursor row, then sets it back, so
 * loading a row does not write it back step by step. Each save either goes through
 * app.precommitChanged or runs with database triggers switched off, depending on its flag.
 */
package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.R;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressWarnings("WeakerAccess")
public class Spot extends BasePoint {

    public static final int DEFAULT_ICON = 0;
    public static final String SNIPPET = "isSpotPoint";

    private static final String TAG = "SPOT";
    private char customIconChar;
    private int iconId;
    public String name;
    private boolean canSave = true;

    /**
     * Builds the spot through DatabaseManager.getSpotFromCursor. Returns null when the query
     * yields no cursor, no row for the id, or throws anything; the cursor is closed in every case.
     */
    public static Spot getSpotFromDB(App app, int id) {
        Uri spotUri = AwesomeTables.Spots.getSpotContentUri(id);
        Cursor spot = null;
        try {
            spot = app.getContentResolver().query(spotUri, AwesomeTables.STAR, null, null, null);

            if (spot != null && spot.moveToFirst()) {
                return DatabaseManager.getSpotFromCursor(app, spot);
            }
        } catch (Exception ignore) {

        } finally {
            if (spot != null) {
                spot.close();
            }
        }
        return null;
    }

    public Spot(App app, int id, double latitude, double longitude, double altitude, String description, int iconID) {
        super(app, id, latitude, longitude, altitude, description, true, true);
        setSpotIcon(iconID);
    }

    public Spot(App app) {
        this(app, DEFAULT_ICON);
    }

    /**
     * NO_ID and NO_FIRST_ALTITUDE are what these constructors pass for a spot not yet given real
     * values.
     */
    public Spot(App app, LatLng position) {
        this(app, NO_ID, position.latitude, position.longitude, NO_FIRST_ALTITUDE, "", DEFAULT_ICON);
    }

    public Spot(App app, LatLng position, double altitude) {
        this(app, NO_ID, position.latitude, position.longitude, altitude, "", DEFAULT_ICON);
    }


    /**
     * Latitude and longitude stay Double.NaN here, since no position is known.
     */
    public Spot(App app, int icon) {
        this(app, NO_ID, Double.NaN, Double.NaN, NO_FIRST_ALTITUDE, "", icon);
    }

    @Override
    public Spot deepClone() {
        // Passing iconId to the constructor runs setSpotIcon, which resets customIconChar to '0';
        // the real value is copied back afterwards.
        Spot newSpot = new Spot(app, id, latitude, longitude, altitude, descriptionText, iconId);
        newSpot.name = name;
        newSpot.customIconChar = customIconChar;
        newSpot.showInReport = showInReport;
        newSpot.showDescription = showDescription;
        newSpot.address = address;

        return newSpot;
    }


    @Override
    public int getId() {
        return id;
    }


    @Override
    protected String getSnippet() {
        return SNIPPET;
    }

    @Override
    public int getType() {
        return TYPE_SPOT;
    }

    @Override
    protected void setDefaultOptions() {
        // The snippet tags the marker as a spot point so it can be told apart from label markers,
        // which carry Label.TYPE_POINT_DESC_LABEL instead.
        options = new MarkerOptions()
                .visible(true)
                .draggable(false)
                .position(new LatLng(latitude, longitude))
                .snippet(this.getSnippet());

        initDescriptionLabel(name);
    }

    @Override
    protected void initDescriptionLabel(String name) {
        initDescriptionLabel(name, latitude, longitude);
    }

    @Override
    protected void initDescriptionLabel(String name, double latitude, double longitude) {
        // Builds the label at most once, and only after a name exists; the title comes from the
        // name field, not from the parameter.
        if (descriptionLabel == null && this.name != null){
            Logger.i(TAG, "initDescriptionLabel - (name=" + this.name + "; showDescription=" + showDescription + ")");
            MarkerOptions options = new MarkerOptions();

            // Rescales the stored 0–255 alpha preference (default 200) onto the 0–1 range that
            // marker alpha takes.
            options.position(new LatLng(latitude, longitude)).draggable(true).title(this.name).alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0.0, 255.0, 0.0, 1.0));
            // Visibility follows showDescription, so callers set that field before the label is
            // built.
            options.visible(showDescription).snippet(Label.TYPE_POINT_DESC_LABEL);
            descriptionLabel = new Label(app, this, options,
                    app.getPointDescriptionGenerator(), Label.TYPE_POINT_DESC_LABEL, true);
        }
    }

    @Override
    public void setDescription(String description, boolean updateIcon) {

        // The updateIcon argument has no effect here; only the text changes, and the save skips
        // the undo checkpoint.
        this.descriptionText = description;

        this.saveToDB(false);
    }

    public void setName(String name) {
        Logger.i(TAG,"setName - name=" + name);
        this.name = name;
        // May build the label now that a name exists; if it already existed, the title is pushed
        // onto it below.
        initDescriptionLabel(name, latitude, longitude);
        if (descriptionLabel != null) {
            descriptionLabel.setTitle(this.name, true);
        }
        this.saveToDB(false);
    }

    public void setNameLabelPosition(double latitude, double longitude) {
        Logger.i(TAG, "setNameLabelPosition - (name=" + name + "; latitude=" + latitude + "; longitude=" + longitude + ")");

        // With no label yet, the label is built at the given coordinates instead of at the spot's
        // own position.
        if (descriptionLabel == null) {
            initDescriptionLabel(name, latitude, longitude);
        } else {
            descriptionLabel.setPosition(new LatLng(latitude, longitude));
        }
        // Unlike the other label setters, this save creates an undo checkpoint.
        this.saveToDB();
    }

    public void setNameLabelVisible(boolean visible) {

        Logger.i(TAG, "setNameLabelVisible - (name=" + name + "; visible=" + visible + ")");
        // Set before initDescriptionLabel so a newly built label starts with the right visibility.
        showDescription = visible;

        if (descriptionLabel == null) {
            initDescriptionLabel(name, latitude, longitude);
        } else {
            descriptionLabel.setTitle(name, true);
            descriptionLabel.setVisible(visible);
            // Title is set again after the visibility change
            descriptionLabel.setTitle(name, true);
        }
        this.saveToDB(false);
    }

    public void setSpotIcon(int iconId) {
        // The custom icon char falls back to '0' when only an icon id is given.
        this.setSpotIcon(iconId, '0');
    }

    /**
     * Called from the constructor too, so building a spot already goes through saveToDB.
     */
    public void setSpotIcon(int iconId, char customIconChar) {
        this.iconId = iconId;
        this.customIconChar = customIconChar;
        updateIcon();
        this.saveToDB();
    }

    public int getSpotIconId() {
        return iconId;
    }

    private int getIconSize() {
        // Pixel size from the preferences; the default is 40 dp converted to pixels for this
        // device.
        return app.privatePrefs.getInt("spot-icon-size", Utils.convertDipToPixels(app, 40f));
    }

    @Override
    protected BitmapDescriptor generateIcon() {

        BitmapDescriptor bitmapDescriptor;

        int iconSize = getIconSize();

        // A selected spot always shows the fixed selected drawable, whatever its iconId; both
        // branches give a square bitmap.
        if (isSelected) {
            bitmapDescriptor = BitmapHolder.getBitmapFromResource(app, R.drawable.ic_spot_selected, iconSize, iconSize);
        } else {
            bitmapDescriptor = SpotIconFetcher.getBitmap(app, iconId, iconSize, iconSize);
        }

        return bitmapDescriptor;
    }


    @Override
    public boolean isClustered() {
        return false;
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

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean saveToDB(boolean canCreateUndoCheckpoint) {

        // Writes only when canSave is true and the spot is either created or not visible;
        // otherwise returns false and nothing is written.
        if ((isCreated || !isVisible()) && canSave) {
            app.onSavingChanges();
            if (canCreateUndoCheckpoint) {
                Logger.i(TAG,"saving spot to database");
                app.precommitChanged();
            } else {
                // Without a checkpoint, triggers are switched off for the write and switched back
                // on after it, so this save goes around them.
                AwesomeTables.TriggerControl.disableTriggers(app);
            }
            Uri spotUri = AwesomeTables.Spots.getSpotContentUri(this.id);
            ContentValues cv = toContentValues(null);
            ContentResolver cr = app.getContentResolver();
            // Update-then-insert: zero rows updated means no row exists for this id yet, so the
            // same values are inserted as a new row.
            if (cr.update(spotUri, cv, null, null) == 0) {
                cr.insert(AwesomeTables.Spots.CONTENT_URI, cv);
            }
            if (!canCreateUndoCheckpoint) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }
            app.onChangesSaved();
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteFromDB() {
        // Blocked while canSave is false, such as during loadFromCursor; true only if at least one
        // row was removed.
        if (canSave) {
            Uri spotUri = AwesomeTables.Spots.getSpotContentUri(this.id);

            ContentResolver cr = app.getContentResolver();

            return cr.delete(spotUri, null, null) > 0;
        }
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void loadFromDB() {

        Cursor spot = null;
        try {
            ContentResolver cr = app.getContentResolver();
            Uri uri = AwesomeTables.Spots.getSpotContentUri(id);
            // A null projection asks for every column, which loadFromCursor reads by fixed index.
            // If no row matches, the spot keeps its current fields.
            spot = cr.query(uri, null, null, null, null);

            if (spot != null && spot.moveToFirst()) {
                loadFromCursor(spot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (spot != null) {
                spot.close();
            }
        }
    }

    @Override
    public void loadFromCursor(Cursor spot) {
        // Suppresses the saveToDB calls made by the setters below until the whole row has been
        // applied.
        canSave = false;
        id = spot.getInt(AwesomeTables.Spots.INDEX_SPOT_ID);
        // move, not setPosition: a spot is always built as placed, so setPosition would do nothing.
        move(new LatLng(spot.getDouble(AwesomeTables.Spots.INDEX_LAT),
                spot.getDouble(AwesomeTables.Spots.INDEX_LONG)), false);
        altitude = spot.getDouble(AwesomeTables.Spots.INDEX_ALT);
        descriptionText = spot.getString(AwesomeTables.Spots.INDEX_DESCRIPTION);
        // setSpotIcon(int) resets customIconChar to '0', since that char is not read from the row.
        setSpotIcon(spot.getInt(AwesomeTables.Spots.INDEX_ICON_ID));
        // Name comes before the label calls because initDescriptionLabel builds nothing while the
        // name is null.
        setName(spot.getString(AwesomeTables.Spots.INDEX_NAME));
        this.setNameLabelVisible(spot.getInt(AwesomeTables.Spots.INDEX_SHOW_NAME) == 1);
        this.setNameLabelPosition(spot.getDouble(AwesomeTables.Spots.INDEX_DESC_LAT),
                spot.getDouble(AwesomeTables.Spots.INDEX_DESC_LONG));
        showInReport = spot.getInt(AwesomeTables.Spots.INDEX_SHOW_IN_REPORT) == 1;
        canSave = true;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // A caller-supplied ContentValues is filled and returned; null gets a fresh one.
        if (values == null) {
            values = new ContentValues();
        }

        LatLng descriptionPosition;

        if (descriptionLabel != null) {
            descriptionPosition = descriptionLabel.getPosition();
        } else {
            // With no label, the name position is saved as the spot's own position.
            descriptionPosition = getPosition();
        }

        values.put("name", name);
        values.put("show_name", showDescription);
        values.put("spot_id", id);
        values.put("icon_id", iconId);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("altitude", altitude);
        values.put("description", descriptionText);
        values.put("desc_latitude", descriptionPosition.latitude);
        values.put("desc_longitude", descriptionPosition.longitude);
        values.put("show_in_report", showInReport);

        return values;
    }
}
