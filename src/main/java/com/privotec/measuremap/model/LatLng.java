package com.privotec.measuremap.model;

/**
 * Firebase copy of a map position: public fields and a no-argument constructor so the database
 * can read it back.
 */
public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the coordinates out of the Maps LatLng; the full name avoids a clash with this class.
     */
    public LatLng(com.google.android.gms.maps.model.LatLng position) {
        this(position.latitude, position.longitude);
    }
}
