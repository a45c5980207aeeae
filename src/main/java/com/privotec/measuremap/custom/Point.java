package com.privotec.measuremap.custom;

/**
 * A point in view coordinates for Polygon2D.
 */
public class Point {

    /**
     * Final, so a vertex cannot move once it is in a polygon.
     */
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
