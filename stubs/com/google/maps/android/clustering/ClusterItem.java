// Stand-in for android-maps-utils (modified): com.google.maps.android.clustering.ClusterItem, an
// item the ClusterManager shows as a marker built from its options and icon.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public interface ClusterItem {
    LatLng getPosition();

    int getType();

    MarkerOptions getOptions();

    /** Builds the icon, puts it in the options and returns it. */
    BitmapDescriptor makeIcon();

    BitmapDescriptor getIcon();

    boolean isVisible();

    boolean isAnimateMarker();

    void onMarkerCreated(Marker marker);

    void onMarkerDestroyed();
}
