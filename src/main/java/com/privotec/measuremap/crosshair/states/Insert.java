package com.privotec.measuremap.crosshair.states;

/**
 * Two edges meeting at a new vertex; CrosshairOperationDrawable adds dots at the three vertices.
 */
public class Insert extends Figure {

    private static final Insert INSTANCE = new Insert();

    private Insert() {
        // From top right to the new vertex at the left middle, then down to bottom right.
        super(polyline(1f, 0f, 0f, .5f, 1f, 1f));
    }

    public static Insert getInstance() {
        return INSTANCE;
    }
}
