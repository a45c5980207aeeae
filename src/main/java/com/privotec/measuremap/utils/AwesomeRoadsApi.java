package com.privotec.measuremap.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.GeoApiContext;
import com.google.maps.RoadsApi;
import com.google.maps.model.SnappedPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Snaps a path to roads with the Roads API, paging through requests so no call holds more than
 * PAGE_SIZE_LIMIT points.
 */
public class AwesomeRoadsApi {
    /**
     * With an overlap of 0, lowerBound always equals offset, so the pages do not share points.
     */
    private static final int PAGINATION_OVERLAP = 0;
    private static final int PAGE_SIZE_LIMIT = 100;

    public static List<SnappedPoint> snapToRoads(GeoApiContext context, List<LatLng> points) throws Exception {
        int offset = 0;
        List<SnappedPoint> snappedPoints = new ArrayList<>();
        while (offset < points.size()) {
            // Calculate which points to include in this request. We can't exceed the APIs
            // maximum page size
            int lowerBound = offset > 0 ? offset - PAGINATION_OVERLAP : offset;  // Get all the points from the offset
            // Example: with 250 points the pages are [0,100), [100,200) and [200,250).
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT, points.size());

            // Grab the data we need for this page
            List<LatLng> subPoints = points.subList(lowerBound, upperBound);

            com.google.maps.model.LatLng[] pathArray = toArray(subPoints);
            // Each page is a blocking call; any API failure ends the whole snap with an exception,
            // and pages already fetched are discarded.
            SnappedPoint[] sPoints = RoadsApi.snapToRoads(context, true, pathArray).await();

            // skip the snapped points that belong to the overlap with the previous page
            boolean passedOverlap = false;
            for (SnappedPoint point : sPoints) {
                // With an overlap of 0 the threshold is -1, so every snapped point is kept;
                // originalIndex is counted within the page.
                if (offset == 0 || point.originalIndex >= PAGINATION_OVERLAP - 1) {
                    passedOverlap = true;
                }

                if (passedOverlap) {
                    snappedPoints.add(point);
                }
            }

            // Update the offset for the next page
            offset = upperBound;
        }
        return snappedPoints;
    }

    /**
     * Same paging as snapToRoads, but returns only the snapped locations, converted to Android
     * LatLng.
     */
    public static List<LatLng> snapToRoadsLatLng(GeoApiContext context, List<LatLng> points) throws Exception {
        int offset = 0;
        List<LatLng> snappedPoints = new ArrayList<>();
        while (offset < points.size()) {
            // Calculate which points to include in this request. We can't exceed the APIs
            // maximum page size
            int lowerBound = offset > 0 ? offset - PAGINATION_OVERLAP : offset;  // Get all the points from the offset
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT, points.size());

            // Grab the data we need for this page
            List<LatLng> subPoints = points.subList(lowerBound, upperBound);

            com.google.maps.model.LatLng[] pathArray = toArray(subPoints);
            SnappedPoint[] sPoints = RoadsApi.snapToRoads(context, true, pathArray).await();

            // skip the snapped points that belong to the overlap with the previous page
            boolean passedOverlap = false;
            for (SnappedPoint point : sPoints) {
                if (offset == 0 || point.originalIndex >= PAGINATION_OVERLAP - 1) {
                    passedOverlap = true;
                }

                if (passedOverlap) {
                    snappedPoints.add(new LatLng(point.location.lat, point.location.lng));
                }
            }

            // Update the offset for the next page
            offset = upperBound;
        }
        return snappedPoints;
    }

    /**
     * Converts Android LatLng values to the client library's LatLng type, keeping the same order.
     */
    public static com.google.maps.model.LatLng[] toArray(List<LatLng> points) {
        com.google.maps.model.LatLng[] pathArray = new com.google.maps.model.LatLng[points.size()];
        for (int i = 0; i < points.size(); i++) {
            LatLng p = points.get(i);
            pathArray[i] = new com.google.maps.model.LatLng(p.latitude, p.longitude);
        }
        return pathArray;
    }
}
