/*
 * Caches downloaded map tile images as ActiveAndroid rows in the "Tiles" table, keyed by URL and
 * tagged with provider, map type, tile coordinates, zoom and size. setData records the byte length
 * in dataSize and stamps the current time, and the age queries compare that timestamp with now
 * minus 30 days. Blob reads and count or size totals use the raw SQLiteDatabase, while model lists
 * use ActiveAndroid Select. updateTile refetches a tile's bytes from its URL through TileFetcher
 * and saves them.
 */
package com.privotec.measuremap.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.privotec.measuremap.imageutils.BaseCache;
import com.privotec.measuremap.tiles.TileFetcher;
import com.google.android.gms.maps.model.Tile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "Tiles")
public class AwesomeTile extends Model {
    /**
     * 30 days: 1000*60*60*24*30 = 2,592,000,000 ms, which exceeds the int range, so the cast to
     * long makes the multiplication happen in long arithmetic.
     */
    private static final long EXPIRATION_MILLIS = (long) 1000 * 60 * 60 * 24 * 30;

    /**
     * 45 days, 3,888,000,000 ms; a tile between 30 and 45 days old is both old and still valid.
     */
    private static final long INVALID_MILLIS = (long) 1000 * 60 * 60 * 24 * 45;

    @Column(name = "tile_url")
    public String url;
    @Column(name = "map_provider")
    public int mapProvider;
    @Column(name = "map_type")
    public int mapType;
    @Column(name = "coor_x")
    public int x;
    @Column(name = "coor_y")
    public int y;
    @Column(name = "zoom_level")
    public int zoom;
    @Column(name = "width")
    public int width;
    @Column(name = "height")
    public int height;
    @Column(name = "tile_data")
    public byte[] data;
    @Column(name = "date_updated")
    public Date timestamp;
    @Column(name = "data_size")
    public long dataSize;

    public AwesomeTile() {
        super();
    }

    public AwesomeTile(int mapProvider, int mapType, String url, int x, int y, int zoom, int width, int height, byte[] data) {
        super();
        this.mapProvider = mapProvider;
        this.mapType = mapType;
        this.url = url;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        setData(data);
    }

    public Tile getTile() {
        return new Tile(width, height, data);
    }

    /**
     * A null array gives dataSize 0, and every call resets the timestamp to now, making the tile
     * fresh again.
     */
    public void setData(byte[] data) {
        this.data = data;
        if (data != null) {
            this.dataSize = data.length;
        } else {
            this.dataSize = 0;
        }

        timestamp = new Date(System.currentTimeMillis());
    }

    public byte[] getData() {
        return data;
    }

    public long getDataSize() {
        return dataSize;
    }

    public static AwesomeTile findTile(String url) {
        // Returns the first row with this URL, or null when there is none.
        return new Select().from(AwesomeTile.class).where("tile_url = ?", url).executeSingle();
    }

    /**
     * Reads only the blob column and wraps it with the caller's width and height; returns null
     * when no row matches or the query throws.
     */
    public static Tile getTile(String url, int width, int height) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("Tiles", new String[]{"tile_data"}, "tile_url = ?", new String[]{url + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Tile(width, height, cursor.getBlob(0));
            }
        } catch (Exception e) {
            // any failure while reading yields no tile
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Always starts from a new model, so each call saves another row rather than replacing an
     * existing one for the same URL.
     */
    public static AwesomeTile saveNewTile(String url, int mapProvider, int mapType, int x, int y, int zoom, int width, int height, byte[] data) {
        AwesomeTile tile = new AwesomeTile();
        return updateTileData(tile, url, mapProvider, mapType, x, y, zoom, width, height, data);
    }

    /**
     * Fills a model like saveNewTile but doesn't save it.
     */
    public static AwesomeTile newTile(String url, int mapProvider, int mapType, int x, int y, int zoom, int width, int height, byte[] data) {
        AwesomeTile tile = new AwesomeTile();

        tile.url = url;
        tile.mapProvider = mapProvider;
        tile.mapType = mapType;
        tile.x = x;
        tile.y = y;
        tile.zoom = zoom;
        tile.width = width;
        tile.height = height;
        tile.setData(data);
        tile.timestamp = new Date(System.currentTimeMillis());

        return tile;
    }

    public static AwesomeTile updateTileData(AwesomeTile tile, String url, int mapProvider, int mapType, int x, int y, int zoom, int width, int height, byte[] data) {
        tile.url = url;
        tile.mapProvider = mapProvider;
        tile.mapType = mapType;
        tile.x = x;
        tile.y = y;
        tile.zoom = zoom;
        tile.width = width;
        tile.height = height;
        tile.setData(data);
        tile.timestamp = new Date(System.currentTimeMillis());
        tile.save();

        return tile;
    }

    /**
     * When the download yields null, the stored data and timestamp stay as they were and false is
     * returned.
     */
    public boolean updateTile() {
        byte[] data = TileFetcher.downloadData(url);
        if (data != null) {
            setData(data);
            save();
            return true;
        }
        return false;
    }

    public static List<AwesomeTile> findRecent(Date date) {
        return findRecent(date.getTime());
    }

    /**
     * Compares date_updated with the given time in epoch milliseconds, strictly newer.
     */
    public static List<AwesomeTile> findRecent(long date) {
        return new Select().from(AwesomeTile.class).where("date_updated > ?", date).execute();
    }

    public static List<AwesomeTile> findOlderThan(long date) {
        return new Select().from(AwesomeTile.class).where("date_updated < ?", date).execute();
    }

    /**
     * Collects the URLs of tiles updated more than 30 days ago; if the query fails partway, the
     * URLs gathered so far are returned.
     */
    public static List<String> findOld() {
        long old = new Date(System.currentTimeMillis()).getTime() - EXPIRATION_MILLIS;

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Cursor cursor = null;
        ArrayList<String> list = new ArrayList<String>();

        try {
            cursor = db.query("Tiles", new String[]{"tile_url"}, "date_updated < ?", new String[]{old + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // return whatever was collected so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Counts the same set of tiles that findOld lists.
     */
    public static long getOldCount() {
        long old = new Date(System.currentTimeMillis()).getTime() - EXPIRATION_MILLIS;

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        return DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM Tiles WHERE date_updated < ?", new String[]{old + ""});
    }

    public static long getFreeSpace() {
        String path = ActiveAndroid.getDatabase().getPath();
        return BaseCache.getUsableSpace(new File(path));
    }

    /**
     * Totals dataSize over the same tiles, measuring the bytes that refreshing them would replace.
     */
    public static long getUpdateOldTotalSize() {
        long old = new Date(System.currentTimeMillis()).getTime() - EXPIRATION_MILLIS;

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        return DatabaseUtils.longForQuery(db, "SELECT SUM(data_size) FROM Tiles WHERE date_updated < ?", new String[]{old + ""});
    }

    public static long getTotalSize() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        return DatabaseUtils.longForQuery(db, "SELECT SUM(data_size) FROM Tiles", null);
    }

    /**
     * Old means strictly more than 30 days since the last update; a tile without a timestamp is
     * never old.
     */
    public boolean isOld() {
        if (timestamp != null) {
            Date now = new Date(System.currentTimeMillis());

            if (now.getTime() - timestamp.getTime() > EXPIRATION_MILLIS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid means updated less than 45 days ago; a tile without a timestamp is never valid.
     */
    public boolean isValid() {
        if (timestamp != null) {
            Date now = new Date(System.currentTimeMillis());

            if (now.getTime() - timestamp.getTime() < INVALID_MILLIS) {
                return true;
            }
        }

        return false;
    }
}
