/*
 * Singleton figure tracing the unit square's edges from the top-left corner back to it; with five
 * vertices, points 13 to 15 rest on that corner.
 */
package com.privotec.measuremap.crosshair.states;

/**
 * Square along the unit square's edges.
 */
public class Rectangle extends Figure {

    private static final Rectangle INSTANCE = new Rectangle();

    private Rectangle() {
        super(polyline(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 0f, 0f));
    }

    public static Rectangle getInstance() {
        return INSTANCE;
    }
}
