/*
 * Pairs PolygonOptions with a Shape type code, defaulting to SHAPE_POLYGON, and lets points or
 * holes be replaced through chained setters.
 */
package com.privotec.measuremap.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

public class ShapeOptions {
    public PolygonOptions options;
    int type;

    public ShapeOptions(PolygonOptions options) {
        this(options, Shape.SHAPE_POLYGON);
    }

    public ShapeOptions(PolygonOptions options, int shapeType) {
        this.options = options;
        type = shapeType;
    }

    public ShapeOptions setPoints(List<LatLng> points) {

        // The list getPoints returns is emptied before the new points are appended; setHoles
        // clears holes the same way, and both return this for chaining.
        if (options.getPoints() != null) {
            options.getPoints().clear();
        }

        options.addAll(points);
        return this;
    }

    public ShapeOptions setHoles(List<List<LatLng>> holes) {

        if (options.getHoles() != null) {
            options.getHoles().clear();
        }

        for (List<LatLng> hole : holes) {
            options.addHole(hole);
        }
        return this;
    }
}
