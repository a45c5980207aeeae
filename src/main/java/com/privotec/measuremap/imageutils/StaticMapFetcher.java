/*
 * Builds request URLs for Google's Static Maps, Street View and Place Photo web services from app
 * shapes, Maps API polygons, raw point lists or a single location. Every builder is a stateless
 * static method that concatenates query parameters onto a fixed base URL and appends the same API
 * key. The map-image builders first clamp the requested width to 640 pixels, scaling the height by
 * the same factor, then add styling and, for shapes, Google-encoded polyline paths produced by
 * PolyUtil.encode. toMapType turns a numeric map type into the maptype string these builders
 * expect.
 */
package com.privotec.measuremap.imageutils;

import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class StaticMapFetcher {
    private static final String TAG = "StaticMapFetcher";

    /**
     * Ends with '?', so the static-map builders append their first parameter without a leading
     * '&'.
     */
    public static final String BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";

    /**
     * Has no '?', so getStreetViewImageUrl adds it before its first parameter.
     */
    public static final String STREET_VIEW_BASE_URL = "http://maps.googleapis.com/maps/api/streetview";

    public static final String MAP_TYPE_MAP = "map";
    public static final String MAP_TYPE_ROAD = "roadmap";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_TERRAIN = "terrain";
    public static final String MAP_TYPE_HYBRID = "hybrid";

    /**
     * Appended as the key parameter of every URL this class builds.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Draws one AwesomePolygon as a single styled path; colors come from Utils.getHexFromColor
     * with "0x" prepended here.
     */
    public static String getPolygonImageUrl(int width, int height, String mapType, AwesomePolygon polygon) {

        // Only width is checked: a tall request with width at most 640 keeps its full height.
        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            // Example: 1280x960 gives conversion 0.5 and a 640x480 image; the int casts truncate
            // any fraction.
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }

        String url = BASE_URL
                + "size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&sensor=false"
                + "&key=" + API_KEY
                + "&path=color:0x"
                + Utils.getHexFromColor(polygon.getStrokeColor())
                + "|weight:" + polygon.getStrokeWidth()
                + "|fillcolor:0x"
                + Utils.getHexFromColor(polygon.getFillColor());

        // Shapes other than circle, polygon and rectangle add no enc segment, leaving a path with
        // style only.
        switch (polygon.getShape()) {
            case AwesomePolygon.SHAPE_CIRCLE:
                // Circle: approximate the outline with one point per degree
                LatLng center = polygon.getCircleCenter();
                // A circle without a center yields a style-only path.
                if (center != null) {
                    double radius = polygon.getRadius();
                    ArrayList<LatLng> points = new ArrayList<LatLng>();
                    for (int deg = 0; deg < 360; deg++) {
                        // computeOffset takes the radius in meters and deg as a heading clockwise
                        // from north, so the outline is a 360-vertex ring.
                        points.add(SphericalUtil.computeOffset(center, radius, deg));
                    }
                    url += ("|enc:" + PolyUtil.encode(points));
                }
                break;
            case AwesomePolygon.SHAPE_POLYGON:
            case AwesomePolygon.SHAPE_RECTANGLE:
                // Polygons and rectangles encode their stored vertices directly.
                url += ("|enc:" + PolyUtil.encode(polygon.getPoints()));
                break;
        }

        return url;
    }

    /**
     * Same per-shape encoding as the single-polygon version, but each polygon gets its own path
     * parameter, in list order.
     */
    public static String getMultiPolygonImageUrl(int width, int height, String mapType, ArrayList<AwesomePolygon> polygons) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }

        String url = BASE_URL
                + "size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&sensor=false"
                + "&key=" + API_KEY;

        // A null list produces a URL with size, type and key but no paths.
        if (polygons != null) {
            for (AwesomePolygon polygon : polygons) {
                url += "&path=color:0x"
                        + Utils.getHexFromColor(polygon.getStrokeColor())
                        + "|weight:" + polygon.getStrokeWidth()
                        + "|fillcolor:0x"
                        + Utils.getHexFromColor(polygon.getFillColor());

                switch (polygon.getShape()) {
                    case AwesomePolygon.SHAPE_CIRCLE:
                        // Circle: approximate the outline with one point per degree
                        LatLng center = polygon.getCircleCenter();
                        if (center != null) {
                            double radius = polygon.getRadius();
                            ArrayList<LatLng> points = new ArrayList<LatLng>();
                            for (int deg = 0; deg < 360; deg++) {
                                points.add(SphericalUtil.computeOffset(center, radius, deg));
                            }
                            url += ("|enc:" + PolyUtil.encode(points));
                        }
                        break;
                    case AwesomePolygon.SHAPE_POLYGON:
                    case AwesomePolygon.SHAPE_RECTANGLE:
                        url += ("|enc:" + PolyUtil.encode(polygon.getPoints()));
                        break;
                }
            }
        }

        return url;
    }

    /**
     * The buffer path is optional and, when present, precedes the perimeter path in the URL; the
     * perimeter is always dereferenced, so it must not be null, and its points are encoded
     * whatever its shape.
     */
    public static String getPolygonWithBufferImageUrl(int width, int height, String mapType, AwesomePolygon mPerimeter, AwesomePolygon mBufferPerimeter) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }


        String url = BASE_URL
                + "size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&sensor=false"
                + "&key=" + API_KEY;

        if (mBufferPerimeter != null) {
            url += "&path=color:0x" + Utils.getHexFromColor(mBufferPerimeter.getStrokeColor())
                + "|weight:" + mBufferPerimeter.getStrokeWidth()
                + "|fillcolor:0x" + Utils.getHexFromColor(mBufferPerimeter.getFillColor())
                + "|enc:" + PolyUtil.encode(mBufferPerimeter.getPoints());
        }

        url += "&path=color:0x" + Utils.getHexFromColor(mPerimeter.getStrokeColor())
                + "|weight:" + mPerimeter.getStrokeWidth()
                + "|fillcolor:0x" + Utils.getHexFromColor(mPerimeter.getFillColor())
                + "|enc:" + PolyUtil.encode(mPerimeter.getPoints());

        return url;
    }


    /**
     * Same layout as the AwesomePolygon overload, but both arguments are dereferenced
     * unconditionally, so neither may be null.
     */
    public static String getPolygonWithBufferImageUrl(int width, int height, String mapType, PolygonOptions mPerimeter, PolygonOptions mBufferPerimeter) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }


        String url = BASE_URL
                + "size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&sensor=false"
                + "&key=" + API_KEY;

        url += "&path=color:0x" + Utils.getHexFromColor(mBufferPerimeter.getStrokeColor())
                + "|weight:" + mBufferPerimeter.getStrokeWidth()
                + "|fillcolor:0x" + Utils.getHexFromColor(mBufferPerimeter.getFillColor())
                + "|enc:" + PolyUtil.encode(mBufferPerimeter.getPoints());

        url += "&path=color:0x" + Utils.getHexFromColor(mPerimeter.getStrokeColor())
                + "|weight:" + mPerimeter.getStrokeWidth()
                + "|fillcolor:0x" + Utils.getHexFromColor(mPerimeter.getFillColor())
                + "|enc:" + PolyUtil.encode(mPerimeter.getPoints());

        return url;
    }


    /**
     * Colors are inserted verbatim with no "0x" prefix, so callers must pass them in a form the
     * service accepts.
     */
    public static String getPolygonImageUrl(int width, int height, String mapType,
                                            String strokeColor, int strokeWidth, String fillColor,
                                            ArrayList<LatLng> mPointsList) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }

        String url = BASE_URL
                + "size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&sensor=false"
                + "&key=" + API_KEY
                + "&path=color:" + strokeColor
                + "|weight:" + strokeWidth
                + "|fillcolor:" + fillColor;

        // With a null list the path carries only styling.
        if (mPointsList != null) {
            String encoding = PolyUtil.encode(mPointsList);
            url += ("|enc:" + encoding);
        }

        return url;
    }

    /**
     * Uses a red marker labelled 'a'.
     */
    public static String getPointImageUrl(int width, int height, int zoom, String mapType, LatLng mLatLng) {
        return getPointImageUrl(width, height, zoom, "red", 'a', mapType, mLatLng);
    }

    /**
     * Unlike the path builders, the view is positioned by center and zoom rather than fitted to a
     * shape.
     */
    public static String getPointImageUrl(int width, int height,
                                          int zoom, String labelColor, char label, String mapType, LatLng mLatLng) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }

        // The marker sits on the same coordinate as the map center, and scale is fixed at 1.
        return BASE_URL
                + "center=" + mLatLng.latitude + "," + mLatLng.longitude
                + "&zoom=" + zoom
                + "&scale=" + 1
                + "&size=" + width + "x" + height
                + "&maptype=" + mapType
                + "&markers=color:" + labelColor + "|label:" + label + "|" + mLatLng.latitude + "," + mLatLng.longitude
                + "&sensor=false"
                + "&key=" + API_KEY;


    }

    /**
     * 1 maps to satellite, 2 to hybrid, 3 to terrain; any other value, including 0 or negatives,
     * falls back to "map".
     */
    public static String toMapType(int mapType) {

        String mType;

        switch (mapType) {
            case 1:
                mType = MAP_TYPE_SATELLITE;
                break;
            case 2:
                mType = MAP_TYPE_HYBRID;
                break;
            case 3:
                mType = MAP_TYPE_TERRAIN;
                break;
            default:
                mType = MAP_TYPE_MAP;

        }

        return mType;
    }

    /**
     * No size clamping happens here; maxwidth is passed through as given, and the request uses
     * https.
     */
    public static String getPhotoUrl(String photoReference, int maxwidth) {

        String PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?";

        return PHOTO_URL
                + "maxwidth=" + maxwidth
                + "&photoreference=" + photoReference
                + "&key=" + API_KEY;

    }

    /**
     * Fixes pitch at 0 and field of view at 120 degrees.
     */
    public static String getStreetViewImageUrl(int width, int height, int heading, LatLng mLatLng) {
        int fov = 120;
        return getStreetViewImageUrl(width, height, 0, heading, fov, mLatLng.latitude, mLatLng.longitude);
    }

    public static String getStreetViewImageUrl(int width, int height,
                                               int pitch, int heading, int fov, double latitude, double longitude) {

        final int MAX_SIZE = 640;

        // Scale down proportionally so the width does not exceed MAX_SIZE
        if (width > MAX_SIZE) {
            double conversion = (MAX_SIZE + 0.0) / width;
            width = (int) (width * conversion);
            height = (int) (height * conversion);
        }

        // The location is written as raw double text for latitude and longitude, separated by a
        // comma.
        String mapUrl = STREET_VIEW_BASE_URL
                + "?size=" + width + "x" + height
                + "&location=" + latitude + "," + longitude
                + "&fov=" + fov
                + "&heading=" + heading
                + "&pitch=" + pitch
                + "&sensor=false"
                + "&key=" + API_KEY;
        return mapUrl;
    }


}
