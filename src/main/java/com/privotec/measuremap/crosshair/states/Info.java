package com.privotec.measuremap.crosshair.states;

/**
 * Stem of an 'i' with a top serif and a foot; CrosshairOperationDrawable adds the dot.
 */
public class Info extends Figure {

    private static final Info INSTANCE = new Info();

    private Info() {
        // Serif into the stem top, stem down to the foot, then the foot left and back across to
        // the right.
        super(polyline(.38f, .35f, .5f, .35f, .5f, 1f, .35f, 1f, .65f, 1f));
    }

    public static Info getInstance() {
        return INSTANCE;
    }
}
