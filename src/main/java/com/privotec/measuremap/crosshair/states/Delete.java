package com.privotec.measuremap.crosshair.states;

/**
 * Cross drawn in one stroke like Add, turned by 45 degrees.
 */
public class Delete extends Figure {

    private static final Delete INSTANCE = new Delete();

    private Delete() {
        // The .15 and .85 corners keep the diagonals inside the unit square.
        super(polyline(.5f, .5f, .15f, .15f, .85f, .85f, .5f, .5f, .85f, .15f, .15f, .85f));
    }

    public static Delete getInstance() {
        return INSTANCE;
    }
}
