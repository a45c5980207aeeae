package com.privotec.measuremap.crosshair.states;

/**
 * Radius from the center to the edge; CrosshairOperationDrawable draws the circle itself.
 */
public class Circle extends Figure {

    private static final Circle INSTANCE = new Circle();

    private Circle() {
        // Two vertices: one segment, then the end point repeated up to 16 points.
        super(polyline(.5f, .5f, 1f, .5f));
    }

    public static Circle getInstance() {
        return INSTANCE;
    }
}
