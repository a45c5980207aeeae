package com.privotec.measuremap.custom;

import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;

import java.util.ArrayList;

/**
 * The geometries on the map: polygons and spots in the order they were added. Not synchronized;
 * callers lock app.mLocker.
 */
public class AwesomeGeometriesList extends ArrayList<AwesomeGeometry> {

    /**
     * @return the polygons, as a new list
     */
    public ArrayList<AwesomePolygon> getPolygons() {
        // A new list on every call, so changing it leaves this list alone.
        ArrayList<AwesomePolygon> polygons = new ArrayList<>();
        for (AwesomeGeometry geo : this) {
            if (geo.getType() == AwesomeGeometry.TYPE_POLYGON) {
                // Relies on every TYPE_POLYGON geometry being an AwesomePolygon.
                polygons.add((AwesomePolygon) geo);
            }
        }
        return polygons;
    }

    public ArrayList<Spot> getSpots() {
        ArrayList<Spot> spots = new ArrayList<>();
        for (AwesomeGeometry geo : this) {
            if (geo.getType() == AwesomeGeometry.TYPE_SPOT) {
                spots.add((Spot) geo);
            }
        }
        return spots;
    }

    /**
     * @return the polygon with this id, or null
     */
    public AwesomePolygon getPolygon(int id) {
        for (AwesomeGeometry geo : this) {
            // Returns the first match in the order the polygons were added.
            if (geo.getType() == AwesomeGeometry.TYPE_POLYGON && geo.getId() == id) {
                return (AwesomePolygon) geo;
            }
        }
        return null;
    }

    public int getPolygonsCount() {
        // Builds a whole list only to count it, so each call scans every geometry.
        return getPolygons().size();
    }

    public int getSpotsCount() {
        return getSpots().size();
    }
}
