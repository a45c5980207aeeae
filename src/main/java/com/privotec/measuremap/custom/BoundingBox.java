/*
 * Immutable latitude/longitude box with an inclusive containment test that also handles boxes
 * crossing the antimeridian.
 */
package com.privotec.measuremap.custom;

import com.google.android.gms.maps.model.LatLng;

/** Latitude/longitude box given by its four edges; west may exceed east across the antimeridian. */
public class BoundingBox {

    private final double mLatNorth;
    private final double mLonEast;
    private final double mLatSouth;
    private final double mLonWest;

    public BoundingBox(double north, double east, double south, double west) {
        mLatNorth = north;
        mLonEast = east;
        mLatSouth = south;
        mLonWest = west;
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonWest() {
        return mLonWest;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < mLatSouth || point.latitude > mLatNorth) {
            return false;
        }
        // Normal box: the longitude must lie between west and east, edges included.
        if (mLonWest <= mLonEast) {
            return point.longitude >= mLonWest && point.longitude <= mLonEast;
        }
        // Crossing box, e.g. west 170 and east -170: 175 matches (>= 170) and -175 matches (<=
        // -170), while 0 is outside.
        return point.longitude >= mLonWest || point.longitude <= mLonEast;
    }
}
