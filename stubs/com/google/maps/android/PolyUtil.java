// Stand-in for android-maps-utils (modified): com.google.maps.android.PolyUtil, point in polygon,
// ring closing and the encoded polyline format (1e-5 degree steps).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.lang.Math.*;

public class PolyUtil {

    /**
     * Ray cast southwards along the point's meridian. Edges are great-circle arcs when geodesic,
     * else straight lines on the Mercator map. The ring need not repeat its first point.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        if (polygon == null || polygon.isEmpty()) return false;
        boolean inside = false;
        LatLng a = polygon.get(polygon.size() - 1);
        for (LatLng b : polygon) {
            double l1 = wrap(a.longitude - point.longitude), l2 = wrap(b.longitude - point.longitude);
            if ((l1 < 0) != (l2 < 0) && abs(l2 - l1) < 180) {
                double p1 = toRadians(a.latitude), p2 = toRadians(b.latitude);
                double r1 = toRadians(l1), r2 = toRadians(l2);
                boolean below;
                if (geodesic) {
                    double tanLat = (tan(p1) * sin(r2) - tan(p2) * sin(r1)) / sin(r2 - r1);
                    below = tanLat < tan(toRadians(point.latitude));
                } else {
                    double y = mercator(p1) + (mercator(p2) - mercator(p1)) * -r1 / (r2 - r1);
                    below = y < mercator(toRadians(point.latitude));
                }
                if (below) inside = !inside;
            }
            a = b;
        }
        return inside;
    }

    private static double wrap(double lng) {
        return ((lng + 180) % 360 + 360) % 360 - 180;
    }

    private static double mercator(double lat) {
        return log(tan(PI / 4 + lat / 2));
    }

    /** A copy of the ring ending with its first point (null stays null). */
    public static List<LatLng> closePolygon(List<LatLng> ring) {
        if (ring == null) return null;
        List<LatLng> closed = new ArrayList<>(ring);
        if (!closed.isEmpty() && !closed.get(0).equals(closed.get(closed.size() - 1))) {
            closed.add(closed.get(0));
        }
        return closed;
    }

    public static String encode(List<LatLng> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (LatLng p : path) {
            long lat = round(p.latitude * 1e5), lng = round(p.longitude * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** The items' positions as an encoded polyline, escaped for a URL query. */
    public static String encodeAwesome(List<? extends ClusterItem> items) {
        List<LatLng> path = new ArrayList<>();
        for (ClusterItem item : items) path.add(item.getPosition());
        try {
            return URLEncoder.encode(encode(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encodeAwesome(ClusterItem... items) {
        return encodeAwesome(Arrays.asList(items));
    }
}
