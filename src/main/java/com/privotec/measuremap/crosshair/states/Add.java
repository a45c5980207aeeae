package com.privotec.measuremap.crosshair.states;

/**
 * Plus sign drawn in one stroke: up from the center, down through it, back, then across.
 */
public class Add extends Figure {

    private static final Add INSTANCE = new Add();

    private Add() {
        // Six vertices fill all 16 points exactly: the start plus five straight segments.
        super(polyline(.5f, .5f, .5f, 0f, .5f, 1f, .5f, .5f, 0f, .5f, 1f, .5f));
    }

    public static Add getInstance() {
        return INSTANCE;
    }
}
