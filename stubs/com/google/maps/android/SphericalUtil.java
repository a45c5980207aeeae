// Stand-in for android-maps-utils (modified): com.google.maps.android.SphericalUtil, geometry on a
// sphere whose radius the UTM datum setting may change, plus Web Mercator tile helpers (256 px
// tiles).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import static java.lang.Math.*;

public class SphericalUtil {
    private static final int TILE_SIZE = 256;
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LAT = 85.05112878;

    /** Mean earth radius until a datum's semi-major axis is set. */
    private static volatile double sRadius = 6371009;

    /** Every distance, offset and area after this call uses the given radius (metres). */
    public static void setEarthRadiusMajor(double radius) {
        // The library's SphericalUtil always uses 6371009 m; here the radius can be changed.
        sRadius = radius;
    }

    public static double getSemiMajorAxis() {
        return sRadius;
    }

    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return computeDistanceBetween(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static double computeDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        return arc(toRadians(lat1), toRadians(lng1), toRadians(lat2), toRadians(lng2)) * sRadius;
    }

    /** Central angle (radians) by the haversine formula. */
    private static double arc(double p1, double l1, double p2, double l2) {
        double h = pow(sin((p2 - p1) / 2), 2) + cos(p1) * cos(p2) * pow(sin((l2 - l1) / 2), 2);
        return 2 * asin(sqrt(min(1, h)));
    }

    public static double computeLength(List<LatLng> path) {
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += computeDistanceBetween(path.get(i - 1), path.get(i));
        }
        return length;
    }

    /** Initial great-circle bearing from one point to the other, in [0, 360) degrees. */
    public static double computeHeading360(LatLng from, LatLng to) {
        double p1 = toRadians(from.latitude), p2 = toRadians(to.latitude);
        double dl = toRadians(to.longitude - from.longitude);
        double h = toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)));
        return (h + 360) % 360;
    }

    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        return computeOffset(from.latitude, from.longitude, distance, heading);
    }

    /** The point reached by going distance metres along the great circle starting at heading. */
    public static LatLng computeOffset(double lat, double lng, double distance, double heading) {
        double d = distance / sRadius, h = toRadians(heading), p = toRadians(lat);
        double sinP2 = sin(p) * cos(d) + cos(p) * sin(d) * cos(h);
        double dl = atan2(sin(h) * sin(d) * cos(p), cos(d) - sin(p) * sinP2);
        return new LatLng(toDegrees(asin(sinP2)), lng + toDegrees(dl));
    }

    /** Halfway point along the great circle between the two positions. */
    public static LatLng computeMidPoint(double lat1, double lng1, double lat2, double lng2) {
        double p1 = toRadians(lat1), p2 = toRadians(lat2), dl = toRadians(lng2 - lng1);
        double bx = cos(p2) * cos(dl), by = cos(p2) * sin(dl);
        double p = atan2(sin(p1) + sin(p2), sqrt(pow(cos(p1) + bx, 2) + by * by));
        return new LatLng(toDegrees(p), lng1 + toDegrees(atan2(by, cos(p1) + bx)));
    }

    /** Area (m²) of the closed ring on the sphere; the ring need not repeat its first point. */
    public static double computeArea(List<LatLng> ring) {
        int n = ring.size();
        if (n < 3) return 0;
        double total = 0;
        LatLng prev = ring.get(n - 1);
        for (LatLng p : ring) {
            // Signed excess of the triangle north pole / prev / p.
            double t1 = tan((PI / 2 - toRadians(prev.latitude)) / 2);
            double t2 = tan((PI / 2 - toRadians(p.latitude)) / 2);
            double dl = toRadians(p.longitude - prev.longitude);
            total += 2 * atan2(t1 * t2 * sin(dl), 1 + t1 * t2 * cos(dl));
            prev = p;
        }
        return abs(total) * sRadius * sRadius;
    }

    /**
     * Angle at vertex between the edges to prev and next, in whole degrees: the one no greater
     * than 180 when inside is true (the vertex counts as inside its polygon), else the reflex one.
     */
    public static int computeAngle(LatLng prev, LatLng vertex, LatLng next, boolean inside) {
        double a = abs(computeHeading360(vertex, next) - computeHeading360(vertex, prev));
        if (a > 180) a = 360 - a;
        return (int) round(inside ? a : 360 - a);
    }

    /** Point in polygon on the lat/lng plane, points on an edge or vertex counting as inside. */
    public static boolean pointInPolygon(LatLng point, List<LatLng> polygon) {
        boolean inside = false;
        double x = point.longitude, y = point.latitude;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(j), b = polygon.get(i);
            double cross = (b.longitude - a.longitude) * (y - a.latitude) - (b.latitude - a.latitude) * (x - a.longitude);
            if (abs(cross) < 1e-12 && min(a.longitude, b.longitude) <= x && x <= max(a.longitude, b.longitude)
                    && min(a.latitude, b.latitude) <= y && y <= max(a.latitude, b.latitude)) {
                return true;
            }
            if ((a.latitude > y) != (b.latitude > y)
                    && x < a.longitude + (y - a.latitude) / (b.latitude - a.latitude) * (b.longitude - a.longitude)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Pixel position on the Web Mercator world of 256·2^zoom pixels. */
    public static com.google.maps.android.geometry.Point latLongToPixelXY(double lat, double lng, int zoom) {
        double size = (double) TILE_SIZE * (1L << zoom);
        double s = sin(toRadians(max(-MAX_LAT, min(MAX_LAT, lat))));
        double x = (lng + 180) / 360 * size;
        double y = (0.5 - log((1 + s) / (1 - s)) / (4 * PI)) * size;
        return new com.google.maps.android.geometry.Point(max(0, min(size - 1, x)), max(0, min(size - 1, y)));
    }

    public static android.graphics.Point toTileCoordinate(LatLng point, int zoom) {
        com.google.maps.android.geometry.Point p = latLongToPixelXY(point.latitude, point.longitude, zoom);
        return new android.graphics.Point((int) (p.x / TILE_SIZE), (int) (p.y / TILE_SIZE));
    }

    /** Latitude for a Mercator ordinate given in degrees (180 at the top of the world). */
    public static double toLatitude(double mercatorDegrees) {
        return toDegrees(2 * atan(exp(toRadians(mercatorDegrees))) - PI / 2);
    }

    public static LatLngBounds boundsOfTile(int x, int y, int zoom) {
        double tiles = 1L << zoom;
        double west = x / tiles * 360 - 180;
        double north = toLatitude(180 - y / tiles * 360);
        double south = toLatitude(180 - (y + 1) / tiles * 360);
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, west + 360 / tiles));
    }

    /** Highest zoom (at most 21) at which the bounds fit a view of width × height pixels. */
    public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width, int height) {
        double latFraction = (mercator(northeast.latitude) - mercator(southwest.latitude)) / (2 * PI);
        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = (lngDiff < 0 ? lngDiff + 360 : lngDiff) / 360;
        double latZoom = floor(log(height / (double) TILE_SIZE / latFraction) / log(2));
        double lngZoom = floor(log(width / (double) TILE_SIZE / lngFraction) / log(2));
        return (int) max(0, min(MAX_ZOOM, min(latZoom, lngZoom)));
    }

    private static double mercator(double lat) {
        double s = sin(toRadians(max(-MAX_LAT, min(MAX_LAT, lat))));
        return log((1 + s) / (1 - s)) / 2;
    }

    /** Whether the two boxes overlap or touch (either may cross the antimeridian). */
    public static boolean intersects(LatLngBounds a, LatLngBounds b) {
        if (a.southwest.latitude > b.northeast.latitude || b.southwest.latitude > a.northeast.latitude) {
            return false;
        }
        double aw = a.southwest.longitude, ae = a.northeast.longitude;
        double bw = b.southwest.longitude, be = b.northeast.longitude;
        if (ae < aw) ae += 360;
        if (be < bw) be += 360;
        for (int shift = -360; shift <= 360; shift += 360) {
            if (aw <= be + shift && bw + shift <= ae) return true;
        }
        return false;
    }
}
