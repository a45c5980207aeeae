package com.privotec.measuremap.crosshair.states;

/**
 * Four-pointed star, one tip in each direction of movement: concave curves run from tip to tip
 * through controls near the center; the last segment stays at the top tip.
 */
public class Move extends Figure {

    /**
     * Listed directly because the segments curve: each quarter is two controls and a tip. 1 + 12 +
     * 3 = 16 points.
     */
    private static final float[][] POINTS = new float[][]{
            {.5f, 0f},
            {.58f, .42f}, {.58f, .42f}, {1f, .5f},
            {.58f, .58f}, {.58f, .58f}, {.5f, 1f},
            {.42f, .58f}, {.42f, .58f}, {0f, .5f},
            {.42f, .42f}, {.42f, .42f}, {.5f, 0f},
            {.5f, 0f}, {.5f, 0f}, {.5f, 0f}
    };

    private static final Move INSTANCE = new Move();

    private Move() {
        super(POINTS);
    }

    public static Move getInstance() {
        return INSTANCE;
    }
}
