/*
 * Copies the vertices collected by a Builder into an array and tests whether a point lies inside
 * them by the even-odd rule.
 */
package com.privotec.measuremap.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * Closed polygon in view coordinates with a point-in-polygon test.
 */
public class Polygon2D {

    private final Point[] mVertices;

    private Polygon2D(List<Point> vertices) {
        mVertices = vertices.toArray(new Point[vertices.size()]);
    }

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Even-odd ray casting: counts the edges a horizontal ray from the point crosses.
     */
    public boolean contains(Point p) {
        boolean inside = false;
        // j trails i by one and starts at the last vertex, so each pass checks the edge from
        // vertex j to vertex i, including the closing edge.
        for (int i = 0, j = mVertices.length - 1; i < mVertices.length; j = i++) {
            final Point a = mVertices[i];
            final Point b = mVertices[j];
            // The straddle test skips horizontal edges, so the division never has a zero
            // denominator. E.g. edge (0,0)-(0,10) and p (-1,5): the crossing x is 0 and -1 < 0, so
            // the edge counts.
            if ((a.y > p.y) != (b.y > p.y)
                    && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {

        private final List<Point> mVertices = new ArrayList<>();

        public Builder addVertex(Point p) {
            mVertices.add(p);
            return this;
        }

        public Polygon2D build() {
            return new Polygon2D(mVertices);
        }
    }
}
