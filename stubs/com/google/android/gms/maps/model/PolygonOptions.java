// Stand-in for Google Play services maps: the settings a Polygon is made from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    final List<List<LatLng>> mHoles = new ArrayList<>();
    float mStrokeWidth = 10f;
    int mStrokeColor = 0xff000000;
    int mFillColor;
    float mZIndex;
    boolean mVisible = true;
    boolean mGeodesic;
    boolean mClickable;

    public PolygonOptions add(LatLng... points) {
        for (LatLng p : points) {
            mPoints.add(p);
        }
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            mPoints.add(p);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng p : points) {
            hole.add(p);
        }
        mHoles.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    /**
     * This stub keeps zIndex and clickable with no getter, unlike the library's PolygonOptions,
     * which has getZIndex and isClickable.
     */
    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public List<List<LatLng>> getHoles() {
        return mHoles;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }
}
