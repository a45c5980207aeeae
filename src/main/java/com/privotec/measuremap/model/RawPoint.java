package com.privotec.measuremap.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One elevation sample along a path: a position and its altitude in metres.
 */
public class RawPoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public RawPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Altitude is dropped; only the position goes to the Maps LatLng.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
