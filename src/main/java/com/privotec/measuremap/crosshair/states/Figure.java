package com.privotec.measuremap.crosshair.states;

/**
 * Crosshair operation icon: one path of a start point and cubic segments (two controls and an
 * end each) in unit-square coordinates. Every figure has POINTS_COUNT points so any two morph.
 */
public abstract class Figure {

    /**
     * 16 = one start point plus five segments of three points each.
     */
    protected static final int POINTS_COUNT = 16;

    private final float[][] mControlPoints;

    protected Figure(float[][] controlPoints) {
        // Stored as given, so changing the returned arrays changes the shared instance for every
        // user.
        mControlPoints = controlPoints;
    }

    public float[][] getControlPoints() {
        return mControlPoints;
    }

    /**
     * Joins the given x,y vertices with straight segments (the end point repeated three times,
     * as in Pen) and pads with the last vertex up to POINTS_COUNT.
     */
    protected static float[][] polyline(float... xy) {
        final float[][] points = new float[POINTS_COUNT][];
        points[0] = new float[]{xy[0], xy[1]};
        for (int i = 1; i < POINTS_COUNT; i++) {
            // E.g. i = 1..3 take vertex 1 and i = 4..6 take vertex 2. Indices past the last vertex
            // clamp to it, and vertices after the sixth are never reached.
            final int v = Math.min((i + 2) / 3, xy.length / 2 - 1);
            points[i] = new float[]{xy[2 * v], xy[2 * v + 1]};
        }
        return points;
    }
}
