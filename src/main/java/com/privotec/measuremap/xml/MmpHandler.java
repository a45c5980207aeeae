/*
 * Converts polygons with their points, and spots, to and from an XML layout whose root holds a
 * DATE, then POLYGON elements, then SPOT elements. The static createPolygonDocument builds a DOM
 * tree for export: booleans become "1"/"0", colors become hex text under the fixed custom-color
 * code 6, line width is divided by 5, and fill alpha is rescaled to 0–10. For import, the SAX
 * callbacks run in document order. startElement opens a new polygon, point or spot and resets the
 * text buffer, characters fills that buffer, and endElement applies the text to the open object,
 * with isSpot choosing between point and spot. Closing tags turn each object into ContentValues,
 * and finish bulk-inserts them through the ContentResolver and then throws
 * DataOfInterestFoundException to stop the parser.
 */
package com.privotec.measuremap.xml;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.SystemClock;

import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parsed objects are returned through getResult, and the three ContentValues lists hold database
 * rows until finish writes them.
 */
public class MmpHandler extends BaseSaxHandler {
    private static final String TAG = "MmpHandler";

    /**
     * Tag names are written in upper case, but the parser compares them with equalsIgnoreCase, so
     * input in any letter case is accepted.
     */
    private static final String ELEMENT_POLYGONS = "POLYGONS";

    private static final String ELEMENT_DATE = "DATE";

    private static final String ELEMENT_POLYGON = "POLYGON";

    private static final String ELEMENT_NAME = "NAME";

    private static final String ELEMENT_DESCRIPTION = "DESCRIPTION";

    private static final String ELEMENT_ISHOLE = "ISHOLE";

    private static final String ELEMENT_BLOCKED = "BLOCKED";

    private static final String ELEMENT_SHAPE = "SHAPE";

    private static final String ELEMENT_NOSURFACE = "NOSURFACE";

    private static final String ELEMENT_SHOWPINS = "SHOWPINS";

    private static final String ELEMENT_SHOWDISTANCES = "SHOWDISTANCES";

    private static final String ELEMENT_LINECOLOR = "LINECOLOR";

    private static final String ELEMENT_LINECUSTOMCOLOR = "LINECUSTOMCOLOR";

    private static final String ELEMENT_LINEWIDTH = "LINEWIDTH";

    private static final String ELEMENT_AREACOLOR = "AREACOLOR";

    private static final String ELEMENT_AREACUSTOMCOLOR = "AREACUSTOMCOLOR";

    private static final String ELEMENT_AREATRANSPARENCY = "AREATRANSPARENCY";

    private static final String ELEMENT_SHOWAREAMEASURE = "SHOWAREAMEASURE";

    private static final String ELEMENT_SHOWPERIMETERMEASURE = "SHOWPERIMETERMEASURE";

    private static final String ELEMENT_COORDINATEPOLYGONLABELLATITUDE = "COORDINATEPOLYGONLABELLATITUDE";

    private static final String ELEMENT_COORDINATEPOLYGONLABELLONGITUDE = "COORDINATEPOLYGONLABELLONGITUDE";

    private static final String ELEMENT_COORDINATEPERIMETERLABELLATITUDE = "COORDINATEPERIMETERLABELLATITUDE";

    private static final String ELEMENT_COORDINATEPERIMETERLABELLONGITUDE = "COORDINATEPERIMETERLABELLONGITUDE";

    private static final String ELEMENT_COORDINATEAREALABELLATITUDE = "COORDINATEAREALABELLATITUDE";

    private static final String ELEMENT_COORDINATEAREALABELLONGITUDE = "COORDINATEAREALABELLONGITUDE";

    private static final String ELEMENT_LAT = "LAT";

    private static final String ELEMENT_LONG = "LONG";

    private static final String ELEMENT_ALT = "ALT";

    private static final String ELEMENT_POINTS = "POINTS";

    private static final String ELEMENT_POINT = "POINT";

    private static final String ELEMENT_DESCPOINT = "DESCPOINT";

    private static final String ELEMENT_SHOWDESC = "SHOWDESC";

    private static final String ELEMENT_SHOWDESCINREPORT = "SHOWDESCINREPORT";

    private static final String ELEMENT_DESCLAT = "DESCLAT";

    private static final String ELEMENT_DESCLONG = "DESCLONG";

    private static final String ELEMENT_DESC = "DESC";

    /**
     * A SPOT reuses NAME, LAT, LONG and ALT from the point layout and adds ICON, SHOWNAME, a
     * DESCSPOT block and the name-label coordinates.
     */
    private static final String ELEMENT_SPOT = "SPOT";
    private static final String ELEMENT_ICON = "ICON";
    private static final String ELEMENT_DESC_SPOT = "DESCSPOT";
    private static final String ELEMENT_SPOT_NAME_LAT = "COORDINATESPOTNAMELATITUDE";
    private static final String ELEMENT_SPOT_NAME_LONG = "COORDINATESPOTNAMELONGITUDE";
    private static final String ELEMENT_SHOW_NAME = "SHOWNAME";
    /**
     * The spot whose SPOT element is currently open; newSpot sets it and endSpot completes it.
     */
    private Spot auxSpot;

    /**
     * The polygon whose POLYGON element is open. POINT elements must appear inside one, because
     * endPoint adds each point to this object.
     */
    private AwesomePolygon mCurrentPolygon;
    /**
     * Polygons and spots in the order their closing tags were seen. Its size counts both kinds,
     * and that size is what the maxPolygons check compares.
     */
    private ArrayList<AwesomeGeometry> mGeometries;
    private AwesomePoint auxPoint;

    /**
     * Text of the element being read. It is replaced at every start tag, so at an end tag it holds
     * only the text that came after the most recent start tag.
     */
    private StringBuilder builder;
    /**
     * Reset to 0 by newPolygon, so point indices run 0, 1, 2… within each polygon.
     */
    private int pointIndex;

    /**
     * Set from the LINECOLOR and AREACOLOR codes (true only for 6). They decide whether the
     * following custom-color elements are applied, so each color code must come before its custom
     * color.
     */
    private boolean isCustomLineColor;
    private boolean isCustomAreaColor;
    private App app;
    /**
     * A value of -1 disables the matching limit in endElement.
     */
    private int maxPolygons;
    private int maxPoints;

    /**
     * NaN means no polygon label coordinate was read; endPolygon then passes a null label
     * position.
     */
    private double labelLat = Double.NaN;
    private double labelLon = Double.NaN;
    /**
     * Shared by a point's description label and a spot's name label. newPoint and newSpot reset
     * them to NaN so one object's coordinates are not reused by the next.
     */
    private double descLabelLat = Double.NaN;
    private double descLabelLon = Double.NaN;

    /**
     * True from a SPOT start tag until the next POLYGON, POINTS or POINT start tag. It routes
     * NAME, LAT, LONG, ALT, SHOWDESCINREPORT and DESC to the spot instead of the point or polygon.
     */
    boolean isSpot;
    /**
     * Database rows collected during parsing and written together by finish.
     */
    ArrayList<ContentValues> polygonsValues;
    ArrayList<ContentValues> pointsValues;
    ArrayList<ContentValues> spotsValues;


    /**
     * All result and row lists start empty; passing -1 for either limit means that limit is never
     * checked.
     */
    public MmpHandler(App app, int maxPolygons, int maxPoints) {
        super();
        this.app = app;
        this.maxPolygons = maxPolygons;
        this.maxPoints = maxPoints;
        mGeometries = new ArrayList<AwesomeGeometry>();
        polygonsValues = new ArrayList<>();
        pointsValues = new ArrayList<>();
        spotsValues = new ArrayList<>();
    }


    /**
     * Returns null if no DocumentBuilder can be created. Each polygon and each spot is built
     * inside its own try block, so an exception skips the rest of that item and the loop moves on
     * to the next one.
     */
    public static Document createPolygonDocument(ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }


        Document doc = null;

        // root element
        if (docBuilder != null) {
            doc = docBuilder.newDocument();
            // The root holds one DATE element, then every POLYGON, then every SPOT, in list order.
            Element rootElement = doc.createElement(ELEMENT_POLYGONS);
            doc.appendChild(rootElement);

            Element element = doc.createElement(ELEMENT_DATE);
            rootElement.appendChild(element);
            Text text = doc.createTextNode(Utils.getTime());
            element.appendChild(text);

            if (polygons != null) {
                for (AwesomePolygon p : polygons) {
                    try {
                        Element polygon = doc.createElement(ELEMENT_POLYGON);


                        // The polygon element is attached before its children are added, so an
                        // exception partway through leaves a partly filled POLYGON in the tree.
                        rootElement.appendChild(polygon);
                        LatLng titlePos = p.getLabelTitlePosition();

                        // Text is XML-escaped before it becomes a text node; on import,
                        // unescapeXml is applied to the character data.
                        addElement(doc, polygon, ELEMENT_NAME,
                                StringEscapeUtils.escapeXml(p.title));

                        addElement(doc, polygon, ELEMENT_DESCRIPTION,
                                StringEscapeUtils.escapeXml(p.description != null ? p.description
                                        : ""));

                        // Booleans are written as "1" or "0". The parser treats only the integer 1
                        // as true.
                        addElement(doc, polygon, ELEMENT_ISHOLE,
                                "" + (p.isHole() ? 1 : 0));


                        addElement(doc, polygon, ELEMENT_BLOCKED,
                                "" + (p.isLocked ? 1 : 0));


                        addElement(doc, polygon, ELEMENT_SHAPE, "" + p.getShape());

                        addElement(doc, polygon, ELEMENT_NOSURFACE, (p.noSurface ? "1" : "0"));
                        addElement(doc, polygon, ELEMENT_SHOWPINS, (p.showPins ? "1" : "0"));
                        addElement(doc, polygon, ELEMENT_SHOWDISTANCES, (p.showDistances ? "1" : "0"));
                        // The color code is always 6, so on import the stroke color comes from
                        // LINECUSTOMCOLOR rather than from the preset table in getColorFromCode.
                        addElement(doc, polygon, ELEMENT_LINECOLOR, "6"); // Custom
                        // On import this text is prefixed with "#" and passed to Color.parseColor.
                        addElement(doc, polygon, ELEMENT_LINECUSTOMCOLOR,
                                "" + Utils.getHexFromColor(p.getStrokeColor()));
                        // The cast applies before the division, so this is integer division. A
                        // width of 12.0 becomes 12 / 5 = 2, and import multiplies by 5, giving
                        // back 10.
                        addElement(doc, polygon, ELEMENT_LINEWIDTH, "" + (int) p.getStrokeWidth() / 5);

                        addElement(doc, polygon, ELEMENT_AREACOLOR, "6");
                        addElement(doc, polygon, ELEMENT_AREACUSTOMCOLOR,
                                "" + Utils.getHexFromColor(p.getFillColor()));
                        // Rescales alpha from 0–255 to 0–10 with truncation. For example, alpha
                        // 200 gives 2000 / 255 ≈ 7.84, written as 7; import turns 7 back into 7 *
                        // 255 / 10 = 178.
                        addElement(doc, polygon, ELEMENT_AREATRANSPARENCY,
                                "" + (int) ((Color.alpha(p.getFillColor()) * 10) / 255f));

                        addElement(doc, polygon, ELEMENT_SHOWAREAMEASURE, (p.showAreaMeasure ? "1" : "0"));
                        addElement(doc, polygon, ELEMENT_SHOWPERIMETERMEASURE,
                                (p.showPerimeterMeasure ? "1" : "0"));

                        // All three label coordinate pairs (polygon, perimeter and area) are
                        // written with the same title position.
                        addElement(doc, polygon, ELEMENT_COORDINATEPOLYGONLABELLATITUDE, ""
                                + titlePos.latitude);
                        addElement(doc, polygon, ELEMENT_COORDINATEPOLYGONLABELLONGITUDE, ""
                                + titlePos.longitude);
                        addElement(doc, polygon, ELEMENT_COORDINATEPERIMETERLABELLATITUDE, ""
                                + titlePos.latitude);
                        addElement(doc, polygon, ELEMENT_COORDINATEPERIMETERLABELLONGITUDE, ""
                                + titlePos.longitude);
                        addElement(doc, polygon, ELEMENT_COORDINATEAREALABELLATITUDE, ""
                                + titlePos.latitude);
                        addElement(doc, polygon, ELEMENT_COORDINATEAREALABELLONGITUDE, ""
                                + titlePos.longitude);

                        // Add points
                        Element pointsElement = doc.createElement(ELEMENT_POINTS);
                        polygon.appendChild(pointsElement);
                        // The POINTS element is written even when the polygon has no point list,
                        // so it can be empty.
                        if (p.points != null) {
                            for (AwesomePoint point : p.points) {
                                Element pointElement = doc.createElement(ELEMENT_POINT);
                                pointsElement.appendChild(pointElement);

                                addElement(doc, pointElement, ELEMENT_LAT,
                                        "" + point.latitude);
                                addElement(doc, pointElement, ELEMENT_LONG, ""
                                        + point.longitude);
                                // A NaN altitude is written as 0, so it is read back as 0 rather
                                // than NaN.
                                addElement(doc, pointElement, ELEMENT_ALT,
                                        ""
                                                + (Double.isNaN(point.altitude) ? 0
                                                : point.altitude));

                                Element descPointElement = doc
                                        .createElement(ELEMENT_DESCPOINT);
                                pointElement.appendChild(descPointElement);

                                // This position becomes DESCLAT and DESCLONG, which endPoint
                                // applies through setDescriptionLabelPosition.
                                LatLng descPos = point.getDescriptionPosition();

                                addElement(doc, descPointElement, ELEMENT_SHOWDESC,
                                        (point.showDescription ? "1" : "0"));

                                addElement(doc, descPointElement, ELEMENT_SHOWDESCINREPORT,
                                        (point.showInReport ? "1" : "0"));

                                addElement(doc, descPointElement, ELEMENT_DESC,
                                        StringEscapeUtils.escapeXml(point.getDescription() != null ? point
                                                .getDescription() : ""));

                                addElement(doc, descPointElement, ELEMENT_DESCLAT, ""
                                        + descPos.latitude);

                                addElement(doc, descPointElement, ELEMENT_DESCLONG, ""
                                        + descPos.longitude);

                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // adding spots
            if (spots != null) {
                for (Spot spot : spots) {
                    try {
                        Element spotElement = doc.createElement(ELEMENT_SPOT);
                        rootElement.appendChild(spotElement);

                        addElement(doc, spotElement, ELEMENT_NAME
                                , StringEscapeUtils.escapeXml(spot.name));
                        addElement(doc, spotElement, ELEMENT_SHOW_NAME,
                                (spot.showDescription ? "1" : "0"));

                        addElement(doc, spotElement, ELEMENT_ICON, "" + spot.getSpotIconId());

                        addElement(doc, spotElement, ELEMENT_LAT,
                                "" + spot.latitude);
                        addElement(doc, spotElement, ELEMENT_LONG,
                                "" + spot.longitude);
                        addElement(doc, spotElement, ELEMENT_ALT,
                                ""
                                        + (Double.isNaN(spot.altitude) ? 0
                                        :spot.altitude));

                        // DESCSPOT holds only the report flag and the description text. The
                        // name-label coordinates sit directly under SPOT.
                        Element descSpotElement = doc
                                .createElement(ELEMENT_DESC_SPOT);
                        spotElement.appendChild(descSpotElement);

                        addElement(doc, descSpotElement, ELEMENT_SHOWDESCINREPORT,
                                (spot.showInReport ? "1" : "0"));

                        addElement(doc, descSpotElement, ELEMENT_DESC,
                                StringEscapeUtils.escapeXml(spot.getDescription() != null ? spot
                                        .getDescription() : ""));
                        // The spot's description position is exported as its name-label
                        // coordinates; endSpot applies them with setNameLabelPosition.
                        addElement(doc, spotElement, ELEMENT_SPOT_NAME_LAT,
                                "" + spot.getDescriptionPosition().latitude);
                        addElement(doc, spotElement, ELEMENT_SPOT_NAME_LONG,
                                "" + spot.getDescriptionPosition().longitude);


                    } catch (Exception ex) {

                    }
                }
            }
        }

        return doc;

    }

    /**
     * Adds a child element with a single text node. An empty string produces an empty element,
     * which is read back as empty text.
     */
    private static void addElement(Document doc, Element parent,
                                   String eleName, String text) {
        Element ele = doc.createElement(eleName);
        parent.appendChild(ele);
        Text t = doc.createTextNode(text);
        ele.appendChild(t);
    }


    /**
     * canUpdate and database saving are switched off here and switched back on in endPolygon once
     * all child elements have been applied. Per-polygon state (point index and custom-color flags)
     * is reset here as well.
     */
    private AwesomePolygon newPolygon() {
        mCurrentPolygon = new AwesomePolygon();

        mCurrentPolygon.canUpdate = false;
        mCurrentPolygon.disableSaveToDB();

        pointIndex = 0;
        isCustomLineColor = false;
        isCustomAreaColor = false;
        return mCurrentPolygon;
    }

    private AwesomePoint newPoint() {
        // The point starts at (0,0) with NO_FIRST_ALTITUDE; LAT, LONG and ALT overwrite these
        // values as they close. Its index is taken from pointIndex, which is then incremented.
        auxPoint = new AwesomePoint(mCurrentPolygon, new LatLng(0, 0), AwesomePoint.NO_FIRST_ALTITUDE);
        auxPoint.index = pointIndex++;
        auxPoint.disableSaveToDB();
        descLabelLat = Double.NaN;
        descLabelLon = Double.NaN;
        return auxPoint;
    }

    private Spot newSpot() {
        // Saving is disabled until endSpot, and the shared label coordinates are cleared for this
        // spot.
        auxSpot = new Spot(app);
        auxSpot.disableSaveToDB();
        descLabelLat = Double.NaN;
        descLabelLon = Double.NaN;
        return auxSpot;
    }

    /**
     * Adds the polygon to the results, re-enables updates and applies the label. Only after those
     * steps does it take the row values, so the row reflects the state they leave. The label
     * position is used only when both labelLat and labelLon were parsed; otherwise null is passed.
     */
    private void endPolygon() {
        mGeometries.add(mCurrentPolygon);
        // Locked polygons keep the flag read from BLOCKED. Unlocked ones go through
        // setLocked(false, true, false).
        if (!mCurrentPolygon.isLocked) {
            mCurrentPolygon.setLocked(false, true, false);
        }

        mCurrentPolygon.canUpdate = true;
        mCurrentPolygon.update();

        if (!Double.isNaN(labelLat) && !Double.isNaN(labelLon)) {
            mCurrentPolygon.setLabelTitle(mCurrentPolygon.title, new LatLng(
                    labelLat, labelLon), false);
        } else {
            mCurrentPolygon.setLabelTitle(mCurrentPolygon.title, null, false);
        }
        polygonsValues.add(mCurrentPolygon.toContentValues(null));
        mCurrentPolygon.updateElevationAsync();
        mCurrentPolygon.enableSaveToDB();
    }

    /**
     * The description label position is applied only when both DESCLAT and DESCLONG parsed. The
     * point is then added to mCurrentPolygon and its row is collected.
     */
    private void endPoint() {
        Logger.i(TAG, "adding point here");
        if (!Double.isNaN(descLabelLat) && !Double.isNaN(descLabelLon)) {
            auxPoint.setDescriptionLabelPosition(descLabelLat, descLabelLon);
        }
        mCurrentPolygon.addShallowPoint(auxPoint);
        pointsValues.add(auxPoint.toContentValues(null));
        auxPoint.enableSaveToDB();
    }

    /**
     * The SHOWNAME value, stored in showDescription, controls whether the name label is visible.
     * create() runs before toContentValues, so the row is taken after creation.
     */
    private void endSpot() {
        auxSpot.setNameLabelVisible(auxSpot.showDescription);
        if (!Double.isNaN(descLabelLat) && !Double.isNaN(descLabelLon)) {
            auxSpot.setNameLabelPosition(descLabelLat, descLabelLon);
        }

        mGeometries.add(auxSpot);
        Logger.i(TAG, "Creating Spot here " + auxSpot.name);
        auxSpot.create();
        spotsValues.add(auxSpot.toContentValues(null));
        auxSpot.enableSaveToDB();

    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

    }


    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // A fresh buffer for every element, including container elements, so characters only ever
        // collects text for the innermost open element.
        builder = new StringBuilder();
        if (qName.equalsIgnoreCase(ELEMENT_POLYGON)) {
            isSpot = false;
            mCurrentPolygon = newPolygon();
        } else if (qName.equalsIgnoreCase(ELEMENT_POINTS)) {
            isSpot = false;
        } else if (qName.equalsIgnoreCase(ELEMENT_POINT)) {
            isSpot = false;
            auxPoint = newPoint();
        } else if (qName.equalsIgnoreCase(ELEMENT_SPOT)) {
            Logger.i(TAG, "found spot here");
            isSpot = true;
            auxSpot = newSpot();
        }
    }


    /**
     * A parser may deliver one text node in several chunks, so the chunks are appended to the
     * buffer.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // decode XML entities left in the character data
        builder.append(StringEscapeUtils.unescapeXml(new String(ch, start, length)));
    }

    /**
     * Closing tags for POINT, SPOT and POLYGON are handled first. Then the buffered text is
     * applied according to the tag name, which only matters for leaf elements.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        if (qName.equalsIgnoreCase(ELEMENT_POINT)) {
            endPoint();

            // After each point, if the polygon has reached maxPoints, the polygon is closed early
            // and finish stops the parse. For example, with maxPoints 3 the import ends after the
            // third point with a three-point polygon.
            if (maxPoints != -1 && mCurrentPolygon.getPointsCount() >= maxPoints) {
                endPolygon();
                finish();
            }
        } else if (qName.equalsIgnoreCase(ELEMENT_SPOT)) {
            endSpot();
        } else if (qName.equalsIgnoreCase(ELEMENT_POLYGON)) {
            endPolygon();

            // mGeometries also contains any spots closed so far, so they count toward this limit.
            if (maxPolygons != -1 && mGeometries.size() >= maxPolygons) {
                finish();
            }

        }

        // The buffer is null only before the first start tag.
        if (builder != null) {
            String text = builder.toString();
            text = StringEscapeUtils.unescapeXml(text);
            if (qName.equalsIgnoreCase(ELEMENT_NAME)) {

                if (!isSpot) {
                    mCurrentPolygon.setTitle(text);
                } else {
                    auxSpot.name = text;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_DESCRIPTION)) {
                mCurrentPolygon.description = text;
            } else if (qName.equalsIgnoreCase(ELEMENT_ISHOLE)) {
                try {
                    // Each flag falls back to false when its text is not an integer.
                    mCurrentPolygon.isHole = (Integer.parseInt(text.trim()) == 1);
                } catch (Exception ex) {
                    mCurrentPolygon.isHole = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_BLOCKED)) {
                try {
                    mCurrentPolygon.isLocked = (Integer.parseInt(text.trim()) == 1);
                } catch (Exception ex) {
                    mCurrentPolygon.isLocked = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_SHAPE)) {
                try {
                    // Text that is not an integer falls back to SHAPE_POLYGON.
                    mCurrentPolygon.setShape(Integer.parseInt(text.trim()));
                } catch (Exception ex) {
                    mCurrentPolygon.setShape(AwesomePolygon.SHAPE_POLYGON);
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_NOSURFACE)) {
                try {
                    mCurrentPolygon.setNoSurface((Integer.parseInt(text.trim()) == 1), true);
                } catch (Exception ex) {
                    mCurrentPolygon.noSurface = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWPINS)) {
                try {
                    mCurrentPolygon.showPins = (Integer.parseInt(text.trim()) == 1);
                } catch (Exception ex) {
                    mCurrentPolygon.showPins = false;
                }

            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWDISTANCES)) {
                try {
                    mCurrentPolygon.showDistances = (Integer.parseInt(text.trim()) == 1);
                } catch (Exception ex) {
                    mCurrentPolygon.showDistances = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_LINECOLOR)) {
                try {
                    // Code 6 means a custom color follows. Other codes go through
                    // getColorFromCode, so 3 gives yellow and an unknown code such as 9 gives
                    // blue.
                    int code = Integer.parseInt(text.trim());
                    isCustomLineColor = (code == 6);
                    if (!isCustomLineColor) {
                        mCurrentPolygon.setStrokeColor(getColorFromCode(code));
                    }
                } catch (Exception ex) {
                    isCustomLineColor = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_LINECUSTOMCOLOR)) {
                try {
                    // The custom color is applied only if the preceding LINECOLOR was 6. Text that
                    // Color.parseColor rejects falls back to the "line-color" preference or the
                    // default stroke color.
                    if (isCustomLineColor) {
                        mCurrentPolygon.setStrokeColor(Color.parseColor("#"
                                + text.trim()));
                    }

                } catch (Exception ex) {
                    mCurrentPolygon.setStrokeColor(app.privatePrefs.getInt(
                            "line-color",
                            AwesomePolygon.getDefaultStrokeColor()));
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_LINEWIDTH)) {
                try {
                    // Reverses the export's division by 5, so "2" becomes 10.
                    mCurrentPolygon
                            .setStrokeWidth(Integer.parseInt(text.trim()) * 5);

                } catch (Exception ex) {
                    mCurrentPolygon.setStrokeWidth(app.privatePrefs.getInt(
                            "line-width", AwesomePolygon.DEF_STROKE_WIDTH));
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_AREACOLOR)) {
                try {
                    int code = Integer.parseInt(text.trim());
                    isCustomAreaColor = (code == 6);
                    if (!isCustomAreaColor) {

                        mCurrentPolygon.setFillColor(getColorFromCode(code));

                    }

                } catch (Exception ex) {

                    isCustomAreaColor = false;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_AREACUSTOMCOLOR)) {
                try {
                    // Empty custom text is skipped, which keeps whatever fill color was set
                    // before.
                    if (isCustomAreaColor && !text.trim().equals("")) {

                        mCurrentPolygon.setFillColor(Color.parseColor("#"
                                + text.trim()));
                    }

                } catch (Exception ex) {

                    mCurrentPolygon.setFillColor(app.privatePrefs.getInt(
                            "area-color",
                            AwesomePolygon.getDefaultFillColor(app)));
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_AREATRANSPARENCY)) {

                // The alpha is applied to the fill color as it stands at this moment, so
                // AREATRANSPARENCY must come after AREACOLOR and AREACUSTOMCOLOR. If the text does
                // not parse, the "area-trans" preference (default 200) is used directly as the
                // alpha.
                int color = mCurrentPolygon.getFillColor();
                int alpha = app.privatePrefs.getInt("area-trans", 200);
                try {
                    // Converts the 0–10 scale to 0–255 with truncation; 7 becomes 178 and 10
                    // becomes 255.
                    alpha = (int) ((Integer.parseInt(text.trim()) * 255) / 10f);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mCurrentPolygon.setFillColor(Color.argb(alpha, Color.red(color),
                        Color.green(color), Color.blue(color)));

            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWAREAMEASURE)) {
                try {
                    mCurrentPolygon.showAreaMeasure = Integer.parseInt(text
                            .trim()) == 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Unlike the other flags, a parse failure here defaults to true.
                    mCurrentPolygon.showAreaMeasure = true;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWPERIMETERMEASURE)) {
                try {
                    mCurrentPolygon.showPerimeterMeasure = Integer
                            .parseInt(text.trim()) == 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mCurrentPolygon.showPerimeterMeasure = false;
                }
            } else if (qName
                    .equalsIgnoreCase(ELEMENT_COORDINATEPOLYGONLABELLATITUDE)) {
                try {
                    // Empty or unparsable text leaves the coordinate as NaN, which makes
                    // endPolygon pass a null label position.
                    labelLat = text.trim().equals("") ? Double.NaN : Double
                            .parseDouble(text.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    labelLat = Double.NaN;
                }
            } else if (qName
                    .equalsIgnoreCase(ELEMENT_COORDINATEPOLYGONLABELLONGITUDE)) {
                try {
                    labelLon = text.trim().equals("") ? Double.NaN : Double
                            .parseDouble(text.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    labelLon = Double.NaN;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_LAT)) {
                // A coordinate that does not parse becomes 0.
                double lat = 0;
                try {
                    lat = Double.parseDouble(text.trim());
                } catch (Exception ex) {
                }
                if (!isSpot) {
                    auxPoint.latitude = lat;
                } else {
                    auxSpot.latitude = lat;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_LONG)) {
                double lon = 0;
                try {
                    lon = Double.parseDouble(text.trim());
                } catch (Exception ex) {
                }
                if (!isSpot) {
                    auxPoint.longitude = lon;
                } else {
                    auxSpot.longitude = lon;
                }

            } else if (qName.equalsIgnoreCase(ELEMENT_ALT)) {
                double alt = 0;
                try {
                    alt = Double.parseDouble(text.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isSpot) {
                    auxPoint.altitude = alt;
                } else {
                    auxSpot.altitude = alt;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWDESC)) {
                // SHOWDESC is applied to points only, through setDescriptionVisible; a parse
                // failure hides the description.
                boolean showDescription = false;
                try {
                    showDescription = (Integer.parseInt(text.trim()) == 1) ? true
                            : false;
                } catch (Exception ex) {
                }
                auxPoint.setDescriptionVisible(showDescription);

            } else if (qName.equalsIgnoreCase(ELEMENT_SHOWDESCINREPORT)) {
                boolean showInReport = false;
                try {
                    showInReport = (Integer.parseInt(text.trim()) == 1) ? true
                            : false;
                } catch (Exception ex) {
                }
                if (!isSpot) {
                    auxPoint.showInReport = showInReport;
                } else {
                    auxSpot.showInReport = showInReport;
                }

            } else if (qName.equalsIgnoreCase(ELEMENT_DESCLAT)) {
                // DESCLAT/DESCLONG and the spot name coordinates share descLabelLat/descLabelLon,
                // read by endPoint or endSpot.
                try {
                    descLabelLat = Double.parseDouble(text.trim());
                } catch (Exception ex) {
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_DESCLONG)) {
                try {
                    descLabelLon = Double.parseDouble(text.trim());
                } catch (Exception ex) {
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_DESC)) {
                if (!isSpot) {
                    auxPoint.setDescription(text);
                } else {
                    auxSpot.descriptionText = text;
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_ICON)) {
                // An icon id that does not parse becomes 0.
                int icon = 0;
                try {
                    icon = Integer.parseInt(text.trim());
                } catch (Exception ex) {
                }
                auxSpot.setSpotIcon(icon);

            } else if (qName.equalsIgnoreCase(ELEMENT_SHOW_NAME)) {
                boolean showName = false;
                try {
                    showName = (Integer.parseInt(text.trim()) == 1) ? true
                            : false;
                } catch (Exception ex) {
                }
                Logger.i(TAG, "showing name here " + showName);
                // Stored in showDescription, which endSpot uses to set the name label's
                // visibility.
                auxSpot.showDescription = showName;

            } else if (qName.equalsIgnoreCase(ELEMENT_SPOT_NAME_LAT)) {
                try {
                    descLabelLat = Double.parseDouble(text.trim());
                    Logger.i(TAG, "ELEMENT_SPOT_NAME_LAT " + descLabelLat);
                } catch (Exception ex) {
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_SPOT_NAME_LONG)) {
                try {
                    descLabelLon = Double.parseDouble(text.trim());
                    Logger.i(TAG, "ELEMENT_SPOT_NAME_LONG " + descLabelLon);

                } catch (Exception ex) {
                }


            }
        }

    }

    /**
     * Writes all collected rows while AwesomeTables triggers are disabled: spots first, then
     * polygons, then points. It then re-enables the triggers, notifies the app and ends the parse
     * by throwing.
     */
    private void finish() throws SAXException {

        long time = SystemClock.uptimeMillis();
        int polygonCount = 0, pointCount = 0, spotCount = 0;
        Logger.d(TAG, "finish - saving data to database");
        ContentResolver cr;
        AwesomeTables.TriggerControl.disableTriggers(app);

        cr = app.getContentResolver();

        if (spotsValues.size() > 0) {
            ContentValues[] cv = new ContentValues[spotsValues.size()];
            ContentValues[] cvSpots = spotsValues.toArray(cv);

            // bulkInsert returns the number of rows inserted, which is used only in the log line.
            spotCount = cr.bulkInsert(AwesomeTables.Spots.CONTENT_URI, cvSpots);
        }
        if (polygonsValues.size() > 0) {
            ContentValues[] cv = new ContentValues[polygonsValues.size()];
            ContentValues[] cvPolygons = polygonsValues.toArray(cv);

            polygonCount = cr.bulkInsert(AwesomeTables.Polygons.CONTENT_URI, cvPolygons);


            // Points are inserted only inside this branch, so they are written only when at least
            // one polygon row exists.
            ContentValues[] cvPoints =
                    new ContentValues[pointsValues.size()];
            ContentValues[] cvPoints1 = pointsValues.toArray(cvPoints);
            pointCount = cr.bulkInsert(AwesomeTables.Points.CONTENT_URI, cvPoints1);
        }

        AwesomeTables.TriggerControl.enableTriggers(app);

        app.onChangesSaved();

        Logger.d(TAG, "finish - data saved to database (time=" + (SystemClock.uptimeMillis() - time) + "; polygons=" + polygonCount + "; points=" + pointCount + "; spots=" + spotCount + ")");
        // Thrown on every path through this method, including when it is called from endDocument,
        // so no SAX callbacks run after the data is saved.
        throw new DataOfInterestFoundException("Fuck Off SAX");

    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Reached only when neither limit stopped the parse earlier.
        finish();

    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Base handling runs first, then the message is logged; the parse is not stopped here.
        super.error(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        super.fatalError(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        super.ignorableWhitespace(ch, start, length);
        // Ignorable whitespace is logged at error level along with its text.
        Logger.e(TAG, "White Space: " + new String(ch, start, length));
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {

        super.warning(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId)
            throws SAXException {
        super.notationDecl(name, publicId, systemId);
        Logger.e(TAG, "Notation Decl");
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
        super.processingInstruction(target, data);
        Logger.e(TAG, "Processing Instruction");
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws IOException, SAXException {
        Logger.e(TAG, "Resolve Entity");
        // Resolution is left to the base handler; this override only adds a log line.
        return super.resolveEntity(publicId, systemId);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        super.skippedEntity(name);
        Logger.e(TAG, "Skipped Entity");
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId,
                                   String systemId, String notationName) throws SAXException {
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
        Logger.e(TAG, "Unparsed Entity Decl");
    }

    /**
     * Holds polygons and spots in closing order; it is filled during the parse and is complete
     * once finish has run.
     */
    @Override
    public ArrayList<AwesomeGeometry> getResult() {
        return mGeometries;
    }

    /**
     * Maps preset codes 0–4 to colors. Code 6 is handled by the callers as a custom color, and
     * every other code returns blue.
     */
    static int getColorFromCode(int code) {
        switch (code) {
            case 0:
                return Color.RED;
            case 1:
                return Color.BLUE;
            case 2:
                return Color.GREEN;
            case 3:
                return Color.YELLOW;
            case 4:
                return Color.WHITE;
            default:
                return Color.BLUE;

        }
    }


}
