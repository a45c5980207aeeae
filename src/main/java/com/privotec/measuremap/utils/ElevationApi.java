/*
 * Spreads sample positions evenly by distance along a path and fetches their elevations over HTTP,
 * turning each JSON reply into RawPoint objects. getElevationPath works out how many requests the
 * sample count needs, cuts the path by distance with subPath for each, and joins the replies,
 * dropping the first sample of every reply after the first. request builds the encoded-path URL
 * and returns null on any failure, which makes the whole call return null.
 */
package com.privotec.measuremap.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.privotec.measuremap.model.RawPoint;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples elevations evenly along a path with the elevation web service. A request takes at most
 * MAX_SAMPLES samples, so longer requests are cut into consecutive sub-paths that share their end
 * samples (each shared sample is kept once).
 */
public class ElevationApi {
    private static final String TAG = "ElevationApi";
    private static final String API_KEY = "YOUR_API_KEY";
    static final int MAX_SAMPLES = 512;

    /** Returns the samples in path order, or null when the path is too short or a request fails. */
    public static ArrayList<RawPoint> getElevationPath(List<LatLng> path, int samples) {
        if (path == null || path.size() < 2 || samples < 2) {
            return null;
        }
        double length = SphericalUtil.computeLength(path);
        int intervals = samples - 1;
        // Ceiling of intervals / (MAX_SAMPLES − 1), so one request covers at most 511 intervals;
        // e.g. samples = 1000 gives 999 intervals and (999 + 510) / 511 = 2 parts.
        int parts = (intervals + MAX_SAMPLES - 2) / (MAX_SAMPLES - 1);
        ArrayList<RawPoint> result = new ArrayList<>();
        int done = 0;
        for (int i = 0; i < parts; i++) {
            // Parts differ by at most one interval; with 999 intervals and 2 parts the first takes
            // 499 and the second 500.
            int count = intervals * (i + 1) / parts - done;
            // Distances in metres from the path start to this part's first and last sample.
            List<LatLng> sub = subPath(path, length * done / intervals, length * (done + count) / intervals);
            ArrayList<RawPoint> points = request(sub, count + 1);
            if (points == null || points.isEmpty()) {
                return null;
            }
            // Each later reply starts on the point the previous one ended on, so that sample is
            // skipped; in the example 500 + 501 − 1 = 1000 samples.
            result.addAll(i == 0 ? points : points.subList(1, points.size()));
            done += count;
        }
        return result;
    }

    /** The part of the path between two distances (metres) from its start. */
    private static List<LatLng> subPath(List<LatLng> path, double from, double to) {
        List<LatLng> sub = new ArrayList<>();
        double walked = 0;
        for (int i = 1; i < path.size(); i++) {
            LatLng a = path.get(i - 1), b = path.get(i);
            double step = SphericalUtil.computeDistanceBetween(a, b);
            double heading = SphericalUtil.computeHeading360(a, b);
            // The start point is added once, at its offset into the first segment that reaches
            // from.
            if (sub.isEmpty() && from <= walked + step) {
                sub.add(SphericalUtil.computeOffset(a, from - walked, heading));
            }
            if (!sub.isEmpty()) {
                // The end goes on the segment that reaches to, or on the last segment, where the
                // offset is capped at the segment length so it stays on the path.
                if (to <= walked + step || i == path.size() - 1) {
                    sub.add(SphericalUtil.computeOffset(a, Math.min(to - walked, step), heading));
                    break;
                }
                // Intermediate vertices are copied so the sub-path follows the original corners.
                sub.add(b);
            }
            walked += step;
        }
        return sub;
    }

    private static ArrayList<RawPoint> request(List<LatLng> path, int samples) {
        String urlStr = null;
        try {
            urlStr = "https://maps.googleapis.com/maps/api/elevation/json?path=enc:"
                    + URLEncoder.encode(PolyUtil.encode(path), "UTF-8")
                    + "&samples=" + samples + "&key=" + API_KEY;
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setRequestMethod("GET");
            try {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                JsonNode root = new ObjectMapper().readTree(in);
                // A reply whose status is not OK is logged and treated as failure.
                if (!"OK".equals(root.path("status").asText())) {
                    Logger.e(TAG, "status " + root.path("status").asText() + " for " + urlStr);
                    return null;
                }
                ArrayList<RawPoint> points = new ArrayList<>();
                for (JsonNode r : root.path("results")) {
                    JsonNode location = r.path("location");
                    points.add(new RawPoint(location.path("lat").asDouble(), location.path("lng").asDouble(),
                            r.path("elevation").asDouble()));
                }
                return points;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.e(TAG, urlStr + ": " + e);
            return null;
        }
    }
}
