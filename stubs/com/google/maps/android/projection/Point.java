// Stand-in for android-maps-utils: com.google.maps.android.projection.Point, a point on the
// Mercator plane of SphericalMercatorProjection.
package com.google.maps.android.projection;

public class Point extends com.google.maps.android.geometry.Point {
    public Point(double x, double y) {
        super(x, y);
    }
}
