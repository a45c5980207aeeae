// Stand-in for android-maps-utils: com.google.maps.android.projection.SphericalMercatorProjection,
// Web Mercator onto a square world of the given width; x grows east, y grows south.
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;

public class SphericalMercatorProjection {
    private final double mWorldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        mWorldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        double x = (latLng.longitude / 360 + 0.5) * mWorldWidth;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldWidth;
        return new Point(x, y);
    }

    public LatLng toLatLng(com.google.maps.android.geometry.Point point) {
        double lng = (point.x / mWorldWidth - 0.5) * 360;
        double merc = (0.5 - point.y / mWorldWidth) * 2 * Math.PI;
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(merc)) - Math.PI / 2), lng);
    }
}
