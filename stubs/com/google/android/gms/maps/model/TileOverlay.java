// Stand-in for Google Play services maps: a layer of tiles from a TileProvider on a GoogleMap;
// it keeps the tiles fetched for the visible region (key "zoom/x/y"); clearing it asks the map
// for the visible tiles again and drops the answers to what was asked before.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final List<Object> mOwner;
    private final TileProvider mTileProvider;
    private final Runnable mRefetch;
    private int mGeneration;
    private final Map<String, Tile> mTiles = new ConcurrentHashMap<>();
    private boolean mVisible;

    /**
     * Made by GoogleMap.addTileOverlay; owner is the map's list of added objects, refetch asks the
     * map for the visible tiles.
     */
    public TileOverlay(TileOverlayOptions o, List<Object> owner, Runnable refetch) {
        mOwner = owner;
        mRefetch = refetch;
        mTileProvider = o.mTileProvider;
        // Unlike Play services, zIndex and fadeIn from the options are dropped here.
        mVisible = o.mVisible;
    }

    public void remove() {
        mOwner.remove(this);
        mTiles.clear();
    }

    public void clearTileCache() {
        synchronized (this) {
            mGeneration++;
            mTiles.clear();
        }
        mRefetch.run();
    }

    /**
     * Keeps only the tiles of the given range at zoom and asks the provider for the missing ones
     * (the map calls this off the main thread when its camera stops).
     */
    public void fetchTiles(int zoom, int minX, int maxX, int minY, int maxY) {
        int generation;
        synchronized (this) {
            generation = mGeneration;
        }
        int n = 1 << zoom;
        Map<String, Tile> keep = new HashMap<>();
        for (int y = Math.max(0, minY); y <= Math.min(n - 1, maxY); y++) {
            for (int i = minX; i <= maxX && i < minX + n; i++) {
                int x = ((i % n) + n) % n;
                String key = zoom + "/" + x + "/" + y;
                Tile t = mTiles.get(key);
                if (t == null && mVisible && mOwner.contains(this)) {
                    t = mTileProvider.getTile(x, y, zoom);
                }
                if (t != null && t != TileProvider.NO_TILE) {
                    keep.put(key, t);
                }
            }
        }
        synchronized (this) {
            if (generation == mGeneration) {
                mTiles.keySet().retainAll(keep.keySet());
                mTiles.putAll(keep);
            }
        }
    }

    /** The tiles fetched so far, by "zoom/x/y". */
    public Map<String, Tile> getTiles() {
        return mTiles;
    }
}
