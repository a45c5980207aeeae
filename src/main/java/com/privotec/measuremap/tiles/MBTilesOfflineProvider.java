/*
 * Serves map tiles and metadata from an MBTiles SQLite file, opened read-only, as a tile overlay
 * on the app's Google Map. The constructor opens the database, sets the shared tile size to 256 dp
 * in pixels and reads the metadata table into fields. It then posts a message to the main thread
 * that adds an overlay with this object as its provider, after which the map calls getTile.
 * removeUi posts the matching removal message and closes the database, and remove also deletes the
 * file.
 */
package com.privotec.measuremap.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.custom.BoundingBox;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

public class MBTilesOfflineProvider implements TileProvider {

    private static final String TAG = "MBTilesLayer";

    public static final String TABLE_TILES = "tiles";
    public static final String COL_TILES_TILE_DATA = "tile_data";
    public static final String TABLE_METADATA = "metadata";
    public static final String COL_VALUE = "value";
    /**
     * Opened in the constructor, shared by getTile and every metadata lookup, and closed by
     * removeUi.
     */
    private SQLiteDatabase mapDb;

    private App app;
    private TileOverlay mTileOverlay;
    private int mLevels = 0;
    private BoundingBox mBounds;
    /**
     * Static, so all instances share one size; each constructor overwrites it, and the instance
     * built last sets the size every provider reports.
     */
    public static int TILE_WIDTH = 256;
    public static int TILE_HEIGHT = 256;
    /**
     * The defaults 0 and 22 stay in place when the metadata table has no minzoom or maxzoom row.
     */
    private float mMinZoom = 0;
    private float mMaxZoom = 22;
    private final String mPath;
    private String mName;
    private String mDescription;
    private String mAttribution;
    private LatLng mCenter;
    private String mType;
    private String mVersion;

    /**
     * Bound to the main looper, so the overlay is added and removed on the main thread whichever
     * thread calls the constructor or removeUi. msg.what 0 adds the overlay and 1 removes it;
     * msg.obj carries the provider.
     */
    static class OverlayHandler extends Handler {
        public OverlayHandler() {
            super(Looper.getMainLooper());
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MBTilesOfflineProvider layer = (MBTilesOfflineProvider) msg.obj;
            switch (msg.what) {
                case 0:
                    GoogleMap map = layer.app.mMap;
                    // The overlay is kept so that message 1 can remove it later; zIndex 20 draws
                    // it above overlays with a lower z-index.
                    layer.mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .fadeIn(true)
                            .visible(true)
                            .zIndex(20f)
                            .tileProvider(layer));
                    break;
                case 1:
                    // mTileOverlay stays null until a message 0 for this provider has been
                    // handled.
                    if (layer.mTileOverlay != null)
                        layer.mTileOverlay.remove();
                    break;
            }
        }
    }

    public MBTilesOfflineProvider(App app, File file) {
        this(app, file.getAbsolutePath());
    }

    public MBTilesOfflineProvider(App app, String path) {
        this.app = app;
        mPath = path;
        try {
            // A failure to open is only logged; the constructor carries on.
            mapDb = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
            Logger.i(TAG, "MBTiles loaded successfully 1");
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }
        // Reassigns the static size shared by all instances.
        TILE_WIDTH = TILE_HEIGHT = Utils.convertDipToPixels(app, 256);
        loadMetadata();
        // Posted after loadMetadata, so the fields are filled before the overlay exists and the
        // map starts calling getTile.
        new OverlayHandler().sendMessage(new OverlayHandler().obtainMessage(0, this));
    }


    private void loadMetadata() {

        String[] result;
        String bounds = getStringValue("bounds");
        if (bounds != null) {
            // The split takes a comma plus any whitespace after it, so "1, 2,3, 4" gives four
            // parts; BoundingBox receives them in reverse order, part 3 first.
            result = bounds.split(",\\s*");
            mBounds = new BoundingBox(Double.parseDouble(result[3]),
                    Double.parseDouble(result[2]), Double.parseDouble(result[1]),
                    Double.parseDouble(result[0]));
        }
        mName = getStringValue("name");
        mType = getStringValue("type");
        mVersion = getStringValue("version");
        mDescription = getStringValue("description");
        mAttribution = getStringValue("attribution");

        String center = getStringValue("center");
        if (center != null) {
            result = center.split(",\\s*");
            // LatLng takes latitude first, so the second part becomes latitude and the first
            // longitude; any further parts are ignored.
            mCenter = new LatLng(Double.parseDouble(result[1]), Double.parseDouble(result[0]));
        }

        String minzoom = getStringValue("minzoom");
        if (minzoom != null)
            mMinZoom = Float.parseFloat(minzoom);
        String maxzoom = getStringValue("maxzoom");
        if (maxzoom != null)
            mMaxZoom = Float.parseFloat(maxzoom);
    }

    @Override
    public com.google.android.gms.maps.model.Tile getTile(int x, int y, int zoom) {
        // Example: at zoom 2 there are 4 rows, so map y 0 becomes tileRow 3 and y 3 becomes 0.
        int row_count = 1 << zoom;
        // MBTiles rows follow the TMS scheme, so the y coordinate is flipped
        int tileRow = row_count - 1 - y;
        Cursor imageCur = null;
        try {
            // Once removeUi has closed the database, every call skips the query and returns null.
            if (mapDb.isOpen()) {
                // All three values are ints, so the concatenated SQL holds only digits in these
                // places.
                imageCur = mapDb.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = "
                        + Integer.toString(zoom) + " AND tile_column = "
                        + Integer.toString(x) + " AND tile_row = " + Integer.toString(tileRow), null);
                if (imageCur.moveToFirst()) {
                    // The first matching row's blob is handed over unchanged, sized with the
                    // shared scaled tile dimensions.
                    return new com.google.android.gms.maps.model.Tile(TILE_WIDTH, TILE_HEIGHT, imageCur.getBlob(0));
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            // Query or read errors are printed and the method returns null.
            ex.printStackTrace();
        } finally {
            if(imageCur != null) {
                imageCur.close();
            }
        }
        return null;
    }


    public BoundingBox getBounds() {
        return mBounds;
    }

    public boolean contains(LatLng point) {
        Logger.i(TAG, "contains here "+point);
        return mBounds.contains(point);
    }

    private String getStringValue(String name) {
        String result = null;
        String[] columns = {COL_VALUE};
        String[] value = {name};
        // The key is bound as a parameter rather than built into the SQL.
        Cursor c = mapDb.query(TABLE_METADATA, columns, "name = ?", value, null, null, null);
        try {
            // When the key has no row, moveToFirst fails and getString throws; the catch turns
            // this into a null result.
            c.moveToFirst();
            result = c.getString(0);
        } catch (Exception e) {
            // error returns null;
        } finally {
            // The cursor is closed on every path, whether a value was found or not.
            c.close();
        }
        return result;
    }

    public float getMinZoomLevel() {
        return mMinZoom;
    }

    public float getMaxZoomLevel() {
        return mMaxZoom;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAttribution() {
        return mAttribution;
    }

    /**
     * Remove (Delete) the .MBtiles file from device
     *
     * @return true if file was deleted, otherwise false
     */
    public boolean remove() {
        removeUi();
        // removeUi runs first, so overlay removal is queued and the database closed before the
        // file is deleted; the result is that of File.delete.
        return new File(mPath).delete();
    }

    public void removeUi() {
        // The removal runs later on the main thread while close runs now, so getTile calls in
        // between find the database closed and return null.
        new OverlayHandler().sendMessage(new OverlayHandler().obtainMessage(1, this));
        close();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    private void close() {
        try {
            if (mapDb != null) {
                // Exceptions from close are ignored, so calling removeUi a second time does not
                // throw here.
                mapDb.close();
            }
        } catch (Exception e) {
            // database already closed
        }
    }

    @Override
    public String toString() {
        return "name=" + getName() + "\n desc=" + getDescription()
                + "\n attribution=" + getAttribution() + "\n version=" + getVersion()
                + "\n type=" + getType() + "\n minZoom=" + getMinZoomLevel()
                + "\n maxZoom=" + getMaxZoomLevel();

    }
}
