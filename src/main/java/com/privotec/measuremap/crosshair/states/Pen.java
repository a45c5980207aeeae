/*
 * Holds the pen icon as two unit-square paths for CrosshairOperationDrawable: getPoints supplies
 * both, and the constructor hands the first to Figure.
 */
package com.privotec.measuremap.crosshair.states;

public class Pen extends Figure {

    /**
     * Start point plus five cubic segments whose three control points coincide, so each segment is
     * a straight line; the last one returns to the start and closes the outline.
     */
    private static final float[][] POINTS = new float[][]{
            {0.65f, 0.215f},
            {0.775f, 0.325f}, {0.775f, 0.325f}, {0.775f, 0.325f},
            {0.425f, 0.685f}, {0.425f, 0.685f}, {0.425f, 0.685f},
            {0.125f, 0.850f}, {0.125f, 0.850f}, {0.125f, 0.850f},
            {0.285f, 0.575f}, {0.285f, 0.575f}, {0.285f, 0.575f},
            {0.65f, 0.215f},  {0.65f, 0.215f},  {0.65f, 0.215f}
    };

    /**
     * The last two segments stay on (0.815, 0.065) and add no length; they keep this path at 16
     * points like POINTS, because OperationEvaluator uses the first path's count for every path.
     */
    private static final float[][] POINTS_2 = new float[][]{
            {0.70f, 0.160f},
            {0.825f, 0.275f}, {0.825f, 0.275f}, {0.825f, 0.275f},
            {0.925f, 0.175f}, {0.925f, 0.175f}, {0.925f, 0.175f},
            {0.815f, 0.065f}, {0.815f, 0.065f}, {0.815f, 0.065f},
            {0.815f, 0.065f}, {0.815f, 0.065f}, {0.815f, 0.065f},
            {0.815f, 0.065f}, {0.815f, 0.065f}, {0.815f, 0.065f}
    };

    private final static Pen INSTANCE = new Pen();

    protected Pen() {
        super(POINTS);
    }

    public static Pen getInstance(){
        return INSTANCE;
    }

    public static float[][][] getPoints(){
        return new float[][][]{
                POINTS, POINTS_2
        };
    }
}
