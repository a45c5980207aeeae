/*
 * Declares two static grid generators for a polygon, one taking column and row counts and one
 * taking cell sizes. Both return null as written.
 */
package com.privotec.measuremap.grids;

import com.privotec.measuremap.model.AwesomePolygon;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GridingUtils {

    public static List<LatLng[]> generateGrid(AwesomePolygon poly, int columns, int rows){
        return null;
    }

    public static List<LatLng[]> generateGridByCellSize(AwesomePolygon poly, int cellWidth, int cellHeight){
        return null;
    }
}
