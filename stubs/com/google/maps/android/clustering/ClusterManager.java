// Stand-in for android-maps-utils (modified): com.google.maps.android.clustering.ClusterManager.
// It keeps the items and, on cluster(), shows each as its own marker (no grouping).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> {
    private final GoogleMap mMap;
    // Identity maps: the app's items compare equal by id, and a label shares its parent's id.
    private final Map<T, Boolean> mItems = new IdentityHashMap<>();
    private final Map<T, Marker> mMarkers = new IdentityHashMap<>();

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
    }

    public synchronized void addItem(T item) {
        mItems.put(item, Boolean.TRUE);
    }

    public synchronized void removeItem(T item) {
        mItems.remove(item);
    }

    /** Removes every item and its marker at once. Main thread only. */
    public synchronized void clearItems() {
        mItems.clear();
        cluster();
    }

    /** Brings the markers in line with the items. Main thread only. */
    public synchronized void cluster() {
        for (T item : new ArrayList<>(mMarkers.keySet())) {
            if (!mItems.containsKey(item)) {
                mMarkers.remove(item).remove();
                item.onMarkerDestroyed();
            }
        }
        for (T item : mItems.keySet()) {
            if (!mMarkers.containsKey(item)) {
                item.makeIcon();
                Marker marker = mMap.addMarker(item.getOptions());
                mMarkers.put(item, marker);
                item.onMarkerCreated(marker);
            }
        }
    }

    public synchronized T getItemFromMarker(Marker marker) {
        for (Map.Entry<T, Marker> e : mMarkers.entrySet()) {
            if (e.getValue().equals(marker)) return e.getKey();
        }
        return null;
    }
}
