// Stand-in for Google's web services and the map tile servers the app names: the elevation API
// (encoded locations, or an encoded path with samples, in Google's JSON form; elevations from a
// fixed terrain formula), static map and street view images, and Google and OpenStreetMap tiles
// (a plain PNG per tile whose colour tells the map type). Every other host or path gets 404.
package com.privotec.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class StandInServices {
    /** Google answers at most this many locations or samples per elevation request. */
    static final int MAX_ELEVATIONS = 512;
    private static final Map<String, Integer> COLOURS = new HashMap<>();
    /** Images made so far, by size and colour (every tile of a layer is the same). */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    static {
        // Google layers and static map types, OpenStreetMap, street view
        COLOURS.put("m", 0xF2EFE9);
        COLOURS.put("s", 0x3B5E3B);
        COLOURS.put("y", 0x6B8E4E);
        COLOURS.put("p", 0xD8E3C3);
        COLOURS.put("osm", 0xAAD3DF);
        COLOURS.put("streetview", 0x87CEEB);
        COLOURS.put("map", COLOURS.get("m"));
        COLOURS.put("roadmap", COLOURS.get("m"));
        COLOURS.put("satellite", COLOURS.get("s"));
        COLOURS.put("hybrid", COLOURS.get("y"));
        COLOURS.put("terrain", COLOURS.get("p"));
    }

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StandInServices() {
    }

    /** The terrain every elevation comes from: rolling hills a few kilometres wide, in metres. */
    public static double elevation(double lat, double lng) {
        return 300 + 200 * Math.sin(lat * 100) * Math.cos(lng * 100);
    }

    /** The colour of the placeholder image for a tile layer or static map type ("osm" for OpenStreetMap). */
    public static int colour(String mapType) {
        return COLOURS.getOrDefault(mapType, 0x808080);
    }

    static Answer answer(String host, String path, String query) {
        try {
            if (host.equals("maps.googleapis.com")) {
                // No API key is checked here, but Google refuses elevation, static map and street
                // view requests that come without one.
                Map<String, String> q = parameters(query);
                switch (path) {
                    case "/maps/api/elevation/json":
                        return elevations(q);
                    case "/maps/api/staticmap":
                        // The scale parameter is ignored here, while Google doubles the image's
                        // pixels for scale=2.
                        return image(q.get("size"), 1, colour(q.getOrDefault("maptype", "roadmap")));
                    case "/maps/api/streetview":
                        return image(q.get("size"), 1, colour("streetview"));
                }
            } else if (host.matches("mt[0-3]\\.google\\.com") && path.startsWith("/vt/")) {
                Map<String, String> q = parameters(path.substring(4));
                return image("256x256", Integer.parseInt(q.getOrDefault("scale", "1")), colour(q.get("lyrs")));
            } else if (host.equals("tile.openstreetmap.org") && path.matches("/\\d+/\\d+/\\d+\\.png")) {
                return image("256x256", 1, colour("osm"));
            }
            return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
        } catch (RuntimeException | IOException e) {
            return new Answer(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Answer elevations(Map<String, String> q) {
        String locations = q.get("locations");
        String path = q.get("path");
        List<double[]> points;
        // Only encoded locations are read, so plain "lat,lng|lat,lng" lists get INVALID_REQUEST
        // here, though Google accepts them.
        if (locations != null && locations.startsWith("enc:")) {
            points = decode(locations.substring(4));
        } else if (path != null && path.startsWith("enc:") && q.containsKey("samples")) {
            int samples = Integer.parseInt(q.get("samples"));
            points = samples < 1 || samples > MAX_ELEVATIONS ? null : sample(decode(path.substring(4)), samples);
        } else {
            points = null;
        }
        if (points == null || points.isEmpty() || points.size() > MAX_ELEVATIONS) {
            return json(400, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (double[] p : points) {
            // Each result has no resolution field, unlike Google's, which gives one with every
            // elevation.
            json.append(String.format(Locale.US, "{\"elevation\":%s,\"location\":{\"lat\":%s,\"lng\":%s}},",
                    elevation(p[0], p[1]), p[0], p[1]));
        }
        json.setLength(json.length() - 1);
        return json(200, json.append("],\"status\":\"OK\"}").toString());
    }

    private static Answer json(int status, String json) {
        return new Answer(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Google's encoded polyline format: zig-zag varints of 5-bit chunks, deltas of 1e-5 degrees. */
    private static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        long[] value = new long[2];
        int i = 0;
        while (i < encoded.length()) {
            for (int k = 0; k < 2; k++) {
                long chunk;
                long result = 0;
                int shift = 0;
                do {
                    chunk = encoded.charAt(i++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                value[k] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            points.add(new double[]{value[0] * 1e-5, value[1] * 1e-5});
        }
        return points;
    }

    /** The given number of points spread evenly along the path (great circles), both ends included. */
    private static List<double[]> sample(List<double[]> path, int samples) {
        double[][] v = new double[path.size()][];
        double[] walked = new double[path.size()];
        for (int i = 0; i < v.length; i++) {
            double lat = Math.toRadians(path.get(i)[0]);
            double lng = Math.toRadians(path.get(i)[1]);
            v[i] = new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
            walked[i] = i == 0 ? 0 : walked[i - 1] + angle(v[i - 1], v[i]);
        }
        List<double[]> points = new ArrayList<>();
        int segment = 0;
        for (int s = 0; s < samples; s++) {
            double at = samples == 1 ? 0 : walked[v.length - 1] * s / (samples - 1);
            while (segment < v.length - 2 && walked[segment + 1] < at) {
                segment++;
            }
            double[] a = v[segment];
            double[] b = v[Math.min(segment + 1, v.length - 1)];
            double theta = angle(a, b);
            double f = theta == 0 ? 0 : (at - walked[segment]) / theta;
            double wa = theta == 0 ? 1 : Math.sin((1 - f) * theta) / Math.sin(theta);
            double wb = theta == 0 ? 0 : Math.sin(f * theta) / Math.sin(theta);
            double x = wa * a[0] + wb * b[0];
            double y = wa * a[1] + wb * b[1];
            double z = wa * a[2] + wb * b[2];
            points.add(new double[]{Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))});
        }
        return points;
    }

    private static double angle(double[] a, double[] b) {
        double cx = a[1] * b[2] - a[2] * b[1];
        double cy = a[2] * b[0] - a[0] * b[2];
        double cz = a[0] * b[1] - a[1] * b[0];
        return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), a[0] * b[0] + a[1] * b[1] + a[2] * b[2]);
    }

    /** A plain PNG of size "WxH" times scale, filled with the colour and framed a shade darker. */
    private static Answer image(String size, int scale, int rgb) throws IOException {
        String[] wh = size.split("x");
        int w = Integer.parseInt(wh[0]) * scale;
        int h = Integer.parseInt(wh[1]) * scale;
        String key = w + "x" + h + "/" + rgb;
        byte[] png = IMAGES.get(key);
        if (png != null) {
            return new Answer(200, "image/png", png);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        IMAGES.put(key, out.toByteArray());
        return new Answer(200, "image/png", out.toByteArray());
    }
}
