// Stand-in for android-maps-utils: com.google.maps.android.geometry.Point, a plain x/y pair.
package com.google.maps.android.geometry;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
