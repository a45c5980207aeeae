package com.privotec.measuremap.tiles;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeTile;

/**
 * The base map as a tile overlay: provider 0 serves Google's tiles for map types 0-3 (map,
 * satellite, hybrid, terrain), provider 1 OpenStreetMap. The URL is the tile cache key.
 */
public class AwesomeMixedTileProvider extends BaseTileProvider {

    public static final int PROVIDER_GOOGLE = 0;
    public static final int PROVIDER_OSM = 1;
    /**
     * Indexed by map type 0-3; any other type falls back to index 0.
     */
    private static final String[] GOOGLE_LAYERS = {"m", "s", "y", "p"};

    private TileOverlay mTileOverlay;

    public AwesomeMixedTileProvider(AppCompatActivity activity, GoogleMap map, int mapProvider, int mapType) {
        super((App) activity.getApplication(), map);
        mMapProvider = mapProvider;
        mMapType = mapType;
        mZoom = (int) map.getCameraPosition().zoom;
        // MAP_TYPE_NONE keeps Google's own base map from being drawn under the overlay.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(this));
    }

    /** Above zoom 19 the scale is 1, otherwise as asked; the same rule gives the same cache key. */
    public static String getUrl(int mapType, int mapProvider, int x, int y, int zoom, float scale) {
        if (mapProvider == PROVIDER_OSM) {
            return "https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png";
        }
        String layer = GOOGLE_LAYERS[mapType >= 0 && mapType < GOOGLE_LAYERS.length ? mapType : 0];
        // (x + y) % 4 spreads requests over four hosts, and the same tile always gets the same
        // host, so its cache key stays stable; e.g. x 5, y 6 gives mt3.
        return "https://mt" + ((x + y) % 4) + ".google.com/vt/lyrs=" + layer + "&x=" + x + "&y=" + y
                + "&z=" + zoom + "&scale=" + Math.max(1, Math.round(scale));
    }

    @Override
    public String getUrl(int x, int y, int zoom) {
        return getUrl(mMapType, mMapProvider, x, y, zoom, zoom > 19 ? 1f : scale);
    }

    @Override
    public AwesomeTile loadTile(int x, int y, int zoom) {
        String url = getUrl(x, y, zoom);
        // OSM tiles are 256 px at any density; HD builds each from its four children.
        if (app.mHDTiles && mMapProvider == PROVIDER_OSM) {
            Tile hd = getHDTile(x, y, zoom);
            // No tile when the HD tile could not be built.
            return hd == null ? null : newTile(url, x, y, zoom, hd);
        }
        // Pixel size is 256 times the unrounded scale, e.g. scale 2 gives 512; above zoom 19 it is
        // 256.
        int size = (int) (256 * (zoom > 19 ? 1f : scale));
        return getTile(url, x, y, zoom, size, size, true);
    }

    public void setMapType(int mapType) {
        // Applies only to tiles asked for afterwards; call reload to redraw those already shown.
        mMapType = mapType;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapProvider(int mapProvider) {
        mMapProvider = mapProvider;
        // A provider change reloads right away.
        reload();
    }

    public int getMapProvider() {
        return mMapProvider;
    }

    /** Drops the tiles shown, so they are asked for again with the current provider and type. */
    public void reload() {
        clearBackdropCache();
        if (mTileOverlay != null) {
            mTileOverlay.clearTileCache();
        }
    }

    @Override
    public void clearTileCache() {
        // Also empties TileFetcher's stored cache, while reload only drops the overlay's and the
        // backdrop's tiles.
        new TileFetcher(app).clearCache();
        clearBackdropCache();
    }
}
