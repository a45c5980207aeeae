/*
 * A database row in the ActiveAndroid table "OfflineMaps" describing a map region kept for offline
 * use: tile source, zoom range, download state and progress, size, and bounds and center stored as
 * separate latitude and longitude columns. The accessors convert between those columns and LatLng
 * or LatLngBounds. generateTileUrls expands one tile into all its descendant tiles down to a
 * target zoom, building each URL with AwesomeMixedTileProvider.
 */
package com.privotec.measuremap.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "OfflineMaps")
public class OfflineArea extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "map_type")
    public int mapType = 0;

    @Column(name = "map_provider")
    public int mapProvider;

    @Column(name = "zoom")
    public int zoom;

    @Column(name = "max_zoom")
    public int maxZoom;

    @Column(index = true, name = "date_updated")
    public Date timestamp;

    @Column(name = "size")
    public long size;

    public static final int DOWNLOAD_TYPE_RECURSIVE = 0;
    public static final int DOWNLOAD_TYPE_PROGRESS_ONLY = 1;

    @Column(name = "download_type")
    public int downloadType = 0;

    @Column(name = "progress_status")
    public int progress;

    @Column(name = "url")
    public String baseUrl;

    @Column(name = "bounds_sw_lat")
    public double boundsSwLat;

    @Column(name = "bounds_sw_lng")
    public double boundsSwLng;

    @Column(name = "bounds_ne_lat")
    public double boundsNeLat;

    @Column(name = "bounds_ne_lng")
    public double boundsNeLng;

    @Column(name = "center_lat")
    public double centerLat;

    @Column(name = "center_lng")
    public double centerLng;


    /**
     * Kept as two doubles because the columns hold plain numbers.
     */
    public void setCenter(LatLng center) {
        this.centerLat = center.latitude;
        this.centerLng = center.longitude;
    }

    public LatLng getCenter() {
        return new LatLng(centerLat, centerLng);
    }

    public void setBounds(LatLngBounds b) {
        this.boundsSwLat = b.southwest.latitude;
        this.boundsSwLng = b.southwest.longitude;

        this.boundsNeLat = b.northeast.latitude;
        this.boundsNeLng = b.northeast.longitude;
    }

    /**
     * The builder takes the smallest box holding both stored corners.
     */
    public LatLngBounds getBounds() {
        return new LatLngBounds.Builder()
                .include(new LatLng(boundsSwLat, boundsSwLng))
                .include(new LatLng(boundsNeLat, boundsNeLng))
                .build();
    }

    /**
     * North-west corner: the north-east latitude paired with the south-west longitude.
     */
    public LatLng getTopLeft() {
        return new LatLng(boundsNeLat, boundsSwLng);
    }

    /**
     * Starts at the stored zoom. Example: x=3, y=5, zoom=10, zLevel=11 gives tile (3,5) at 10 plus
     * (6,10), (7,10), (6,11) and (7,11) at 11, five URLs in total. If zLevel is not above zoom,
     * only the one tile is returned.
     */
    public ArrayList<String> generateTileUrls(int x, int y, int zLevel, int scale) {
        ArrayList<String> urlBatch = new ArrayList<>();

        generateTileUrls(x, y, zoom, zLevel, scale, urlBatch);

        return urlBatch;
    }

    /**
     * Loads every stored area, with no ordering.
     */
    public static List<OfflineArea> getAreas() {
        return new Select().from(OfflineArea.class).execute();
    }

    private void generateTileUrls(int x, int y, int zoom, int zLevel, int scale, ArrayList<String> urlBatch) {
        float qScale = scale;
        // Above zoom 19 the scale is forced to 1.
        if (zoom > 19)
            qScale = 1;

        String url = AwesomeMixedTileProvider.getUrl(mapType, mapProvider, x, y, zoom, qScale);

        urlBatch.add(url);

        // Depth-first order: each tile's URL comes before the URLs of its four children at the
        // next zoom.
        if (zoom < zLevel) {
            generateTileUrls(2 * x, 2 * y, zoom + 1, zLevel, scale, urlBatch);
            generateTileUrls(2 * x + 1, 2 * y, zoom + 1, zLevel, scale, urlBatch);
            generateTileUrls(2 * x, 2 * y + 1, zoom + 1, zLevel, scale, urlBatch);
            generateTileUrls(2 * x + 1, 2 * y + 1, zoom + 1, zLevel, scale, urlBatch);
        }
    }
}
