/*
 * Reads a KML file through a pull parser and turns each Placemark into a Spot or an
 * AwesomePolygon. handle() drives the loop: startTag() resets the per-Placemark fields when a
 * Placemark opens and fills them from the tags inside it. endPlacemark() builds the geometry when
 * the Placemark closes, and addPolygon() applies the styles before adding the points. Parsing ends
 * at the end of the document, when a polygon or point limit is reached, or on any exception;
 * whatever was built before that is returned.
 */
package com.privotec.measuremap.xml;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Logger;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the Placemarks of a KML file: a Polygon (its outer ring) or a LineString becomes an
 * AwesomePolygon, a Point becomes a Spot. Reads back what the KML export writes: LineStyle width
 * in units of five pixels, colours as AABBGGRR, and the app's own shape element.
 */
public class KmlHandler {

    private static final String TAG = "KmlHandler";

    private static final String ELEMENT_PLACEMARK = "Placemark";
    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_DESCRIPTION = "description";
    private static final String ELEMENT_SHAPE = "shape";
    /**
     * LineStyle and PolyStyle, held in mStyle, decide whether a color belongs to the stroke or the
     * fill, and whether a width is read at all.
     */
    private static final String ELEMENT_LINE_STYLE = "LineStyle";
    private static final String ELEMENT_POLY_STYLE = "PolyStyle";
    private static final String ELEMENT_COLOR = "color";
    private static final String ELEMENT_WIDTH = "width";
    private static final String ELEMENT_POLYGON = "Polygon";
    private static final String ELEMENT_LINE_STRING = "LineString";
    private static final String ELEMENT_POINT = "Point";
    private static final String ELEMENT_COORDINATES = "coordinates";

    private App mApp;
    private AwesomeFile mFile;
    /**
     * Either limit is -1 for no limit; mMaxPoints is checked against the point count of each
     * polygon on its own.
     */
    private int mMaxPolygons, mMaxPoints;
    private ArrayList<AwesomeGeometry> mGeometries;
    /**
     * Counts only polygons and lines, so spots never trip mMaxPolygons.
     */
    private int mPolygonsCount;
    /**
     * Set by either limit and checked at the top of the loop, so the parse stops after the current
     * event.
     */
    private boolean mLimitReached;

    // The Placemark being read
    private boolean mInPlacemark;
    /**
     * mGeometry keeps the first of Polygon, LineString or Point seen in the Placemark; mStyle
     * keeps the latest tag whose name ends in Style.
     */
    private String mName, mDescription, mGeometry, mStyle;
    private int mShape;
    /**
     * -1 means no width was read, so addPolygon leaves the stroke width as it is.
     */
    private float mWidth;
    /**
     * Integer rather than int so that null can mean no colour was given, which leaves the
     * polygon's own colour.
     */
    private Integer mLineColor, mFillColor;
    /** lon, lat, alt triples of the first coordinates element of the Placemark */
    private ArrayList<double[]> mCoordinates = new ArrayList<>();

    public KmlHandler(App app, AppCompatActivity activity, AwesomeFile file, int maxPolygons, int maxPoints) {
        mApp = app;
        mFile = file;
        mMaxPolygons = maxPolygons;
        mMaxPoints = maxPoints;
    }

    /**
     * @return the geometries read, up to the limits (-1 means no limit); those read before an
     * error are kept
     */
    public ArrayList<AwesomeGeometry> handle() {
        mGeometries = new ArrayList<>();
        try {
            XmlPullParser parser = AwesomeXmlManager.createParser(mFile);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !mLimitReached) {
                if (event == XmlPullParser.START_TAG) {
                    try {
                        startTag(parser);
                    } catch (NumberFormatException e) {
                        // An unreadable value is skipped, the rest of the file is still read
                        Logger.e(TAG, "handle - " + parser.getName() + ": " + e.getMessage());
                    }
                } else if (event == XmlPullParser.END_TAG && ELEMENT_PLACEMARK.equals(parser.getName())) {
                    endPlacemark();
                }
                // After nextText() the parser stands on that element's END_TAG, so next() moves
                // past it without the loop seeing it.
                event = parser.next();
            }
        } catch (Exception e) {
            // Malformed XML or a read error ends the parse here, but the geometries already added
            // stay in the returned list.
            Logger.e(TAG, "handle - " + e.getMessage());
        }
        Logger.i(TAG, "handle - geometries=" + mGeometries.size());
        return mGeometries;
    }

    private void startTag(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        // Every field is reset so that nothing from the previous Placemark leaks into this one;
        // the shape defaults to a plain polygon.
        if (ELEMENT_PLACEMARK.equals(tag)) {
            mInPlacemark = true;
            mName = null;
            mDescription = null;
            mGeometry = null;
            mStyle = null;
            mShape = AwesomePolygon.SHAPE_POLYGON;
            mWidth = -1;
            mLineColor = null;
            mFillColor = null;
            mCoordinates.clear();
        } else if (!mInPlacemark) {
            // Tags outside a Placemark, such as shared document styles, are ignored.
            return;
        } else if (tag.endsWith("Style")) {
            // Any element ending in Style becomes the current one, so a color under IconStyle or
            // Style matches neither colour branch below and is dropped.
            mStyle = tag;
        } else if (ELEMENT_NAME.equals(tag)) {
            mName = parser.nextText().trim();
        } else if (ELEMENT_DESCRIPTION.equals(tag)) {
            mDescription = parser.nextText();
        } else if (ELEMENT_SHAPE.equals(tag)) {
            // A non-numeric shape throws NumberFormatException, which handle() logs before it
            // keeps reading.
            mShape = Integer.parseInt(parser.nextText().trim());
        } else if (ELEMENT_WIDTH.equals(tag) && ELEMENT_LINE_STYLE.equals(mStyle)) {
            mWidth = Float.parseFloat(parser.nextText().trim());
        } else if (ELEMENT_COLOR.equals(tag) && ELEMENT_LINE_STYLE.equals(mStyle)) {
            mLineColor = parseKmlColor(parser.nextText());
        } else if (ELEMENT_COLOR.equals(tag) && ELEMENT_POLY_STYLE.equals(mStyle)) {
            mFillColor = parseKmlColor(parser.nextText());
        } else if (ELEMENT_POLYGON.equals(tag) || ELEMENT_LINE_STRING.equals(tag) || ELEMENT_POINT.equals(tag)) {
            // Only the first geometry tag of a Placemark counts, which matches the coordinate
            // list, since only the first coordinates element is read.
            if (mGeometry == null) {
                mGeometry = tag;
            }
        } else if (ELEMENT_COORDINATES.equals(tag) && mCoordinates.isEmpty()) {
            // Only the first ring counts: inner boundaries and further geometries are skipped
            for (String tuple : parser.nextText().trim().split("\\s+")) {
                // For example, "8.5,41.2,100 8.6,41.2" gives {8.5, 41.2, 100} and {8.6, 41.2, 0}.
                // A tuple with fewer than two values, such as the single "" produced by empty
                // text, is skipped.
                String[] values = tuple.split(",");
                if (values.length >= 2) {
                    double alt = values.length > 2 ? Double.parseDouble(values[2]) : 0;
                    mCoordinates.add(new double[]{Double.parseDouble(values[0]), Double.parseDouble(values[1]), alt});
                }
            }
        }
    }

    private void endPlacemark() {
        mInPlacemark = false;
        // A Placemark without coordinates or without a recognised geometry is dropped.
        if (mCoordinates.isEmpty() || mGeometry == null) {
            return;
        }
        if (ELEMENT_POINT.equals(mGeometry)) {
            double[] c = mCoordinates.get(0);
            // KML stores longitude first, so c[1] is the latitude and c[0] the longitude.
            Spot spot = new Spot(mApp, new LatLng(c[1], c[0]), c[2]);
            spot.name = mName;
            spot.descriptionText = mDescription != null ? mDescription : "";
            spot.create(true, true, false);
            mGeometries.add(spot);
        } else {
            addPolygon();
            // The polygon limit is tested only after a polygon has been added, so at most
            // mMaxPolygons polygons are returned.
            if (mMaxPolygons != -1 && mPolygonsCount >= mMaxPolygons) {
                mLimitReached = true;
            }
        }
    }

    private void addPolygon() {
        // A circle is exported as its outline, so only a rectangle keeps its shape
        AwesomePolygon polygon = new AwesomePolygon(mShape == AwesomePolygon.SHAPE_RECTANGLE
                ? AwesomePolygon.SHAPE_RECTANGLE : AwesomePolygon.SHAPE_POLYGON, AwesomePolygon.NO_ID);
        // Styles are set while canUpdate is false and saving to the database is disabled. Saving
        // is enabled again before the points go in, and update() runs only after canUpdate is true
        // again at the end.
        polygon.canUpdate = false;
        polygon.disableSaveToDB();
        if (mName != null) {
            polygon.setTitle(mName);
        }
        if (mDescription != null) {
            polygon.description = mDescription;
        }
        if (mWidth >= 0) {
            // The export divides the stroke width by five, so a KML width of 2 becomes a stroke
            // width of 10.
            polygon.setStrokeWidth(mWidth * 5);
        }
        if (mLineColor != null) {
            polygon.setStrokeColor(mLineColor);
        }
        if (mFillColor != null) {
            polygon.setFillColor(mFillColor);
        }
        if (ELEMENT_LINE_STRING.equals(mGeometry)) {
            // A LineString is read as an open line, so it is given no surface.
            polygon.setNoSurface(true, true);
        }
        polygon.enableSaveToDB();
        for (double[] c : mCoordinates) {
            AwesomePoint point = new AwesomePoint(polygon, AwesomePoint.NO_ID, c[1], c[0], c[2]);
            // The index follows the current count, so the points get 0, 1, 2 and so on in file
            // order.
            point.index = polygon.getPointsCount();
            polygon.addShallowPoint(point);
            // With mMaxPoints 3 and five coordinates, the polygon keeps three points and the whole
            // parse stops; the shortened polygon is still added below.
            if (mMaxPoints != -1 && polygon.getPointsCount() >= mMaxPoints) {
                mLimitReached = true;
                break;
            }
        }
        mGeometries.add(polygon);
        mPolygonsCount++;
        if (!polygon.isLocked) {
            polygon.setLocked(false, true, false);
        }
        polygon.canUpdate = true;
        polygon.update();
    }

    /**
     * KML writes colours as AABBGGRR hex.
     */
    static int parseKmlColor(String kmlColor) {
        // The value is parsed as a long because AABBGGRR with an alpha of 80 or more overflows an
        // int. A leading # is removed first.
        long abgr = Long.parseLong(kmlColor.trim().replace("#", ""), 16);
        // For example, "ff0000ff" gives alpha ff and red ff from the lowest byte, with green and
        // blue 00, which is opaque red.
        return Color.argb((int) (abgr >> 24) & 0xff, (int) abgr & 0xff,
                (int) (abgr >> 8) & 0xff, (int) (abgr >> 16) & 0xff);
    }
}
