// Stand-in for Google Play services maps: a polyline on a GoogleMap, holding its state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> mOwner;
    private List<LatLng> mPoints;
    private float mWidth;
    private int mColor;
    private boolean mVisible;
    private boolean mGeodesic;

    /** Made by GoogleMap.addPolyline; owner is the map's list of added objects. */
    public Polyline(PolylineOptions o, List<Object> owner) {
        mOwner = owner;
        setPoints(o.mPoints);
        mWidth = o.mWidth;
        mColor = o.mColor;
        mVisible = o.mVisible;
        // Unlike Play services, zIndex and clickable from the options are dropped here.
        mGeodesic = o.mGeodesic;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setGeodesic(boolean geodesic) {
        mGeodesic = geodesic;
    }
}
