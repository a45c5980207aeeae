package com.privotec.measuremap.crosshair.states;

/**
 * Every point at the center, so figures grow out of and shrink into nothing.
 */
public class Null extends Figure {

    private static final Null INSTANCE = new Null();

    private Null() {
        // A single vertex, so polyline repeats the center into all 16 points.
        super(polyline(.5f, .5f));
    }

    public static Null getInstance() {
        return INSTANCE;
    }
}
