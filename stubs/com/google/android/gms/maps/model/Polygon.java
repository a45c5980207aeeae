// Stand-in for Google Play services maps: a polygon on a GoogleMap, holding its state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private static int sCount;
    private final String mId;
    private final List<Object> mOwner;
    private List<LatLng> mPoints;
    private List<List<LatLng>> mHoles;
    private float mStrokeWidth;
    private int mStrokeColor;
    private int mFillColor;
    private float mZIndex;
    private boolean mVisible;
    private boolean mGeodesic;

    /** Made by GoogleMap.addPolygon; owner is the map's list of added objects. */
    public Polygon(PolygonOptions o, List<Object> owner) {
        synchronized (Polygon.class) {
            mId = "pg" + sCount++;
        }
        mOwner = owner;
        setPoints(o.mPoints);
        setHoles(o.mHoles);
        mStrokeWidth = o.mStrokeWidth;
        mStrokeColor = o.mStrokeColor;
        mFillColor = o.mFillColor;
        mZIndex = o.mZIndex;
        mVisible = o.mVisible;
        // Unlike Play services, the clickable setting of the options is dropped here.
        mGeodesic = o.mGeodesic;
    }

    public String getId() {
        return mId;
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

    public List<List<LatLng>> getHoles() {
        List<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> h : mHoles) {
            copy.add(new ArrayList<>(h));
        }
        return copy;
    }

    public void setHoles(List<? extends List<LatLng>> holes) {
        mHoles = new ArrayList<>();
        for (List<LatLng> h : holes) {
            mHoles.add(new ArrayList<>(h));
        }
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public void setGeodesic(boolean geodesic) {
        mGeodesic = geodesic;
    }
}
