/*
 * Turns a GPX document into polygons, one per trk element, while SAX events stream in. Each trkpt
 * adds a point with its lat, lon and optional ele to the current track's polygon. Every start tag
 * resets the text buffer, so end tags see only the text since the latest start tag. Parsing always
 * ends by throwing DataOfInterestFoundException, either when a limit is reached or at end of
 * document, and the loader then reads getResult. The other callbacks only log.
 */
package com.privotec.measuremap.xml;

import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GpxHandler extends BaseSaxHandler {

    private static final String TAG = "GpxHandler";

    private static final String ELEMENT_GPX = "gpx";
    private static final String ELEMENT_TRK = "trk";
    private static final String ELEMENT_TRKSEG = "trkseg";
    private static final String ELEMENT_TRKPT = "trkpt";
    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_DESC = "desc";
    private static final String ELEMENT_ELE = "ele";

    /**
     * Finished polygons in document order; getResult returns this same list.
     */
    private ArrayList<AwesomeGeometry> mGeometries;
    private StringBuilder builder;
    private AwesomePoint mCurrentPoint;
    private AwesomePolygon mCurrentPolygon;
    /**
     * Position of the next point within the current track, reset at every trk start.
     */
    private int pointIndex;
    private int maxPolygons, maxPoints;

    public GpxHandler(int maxPolygons, int maxPoints) {
        this.maxPoints = maxPoints;
        this.maxPolygons = maxPolygons;
        mGeometries = new ArrayList<AwesomeGeometry>();
    }

    /**
     * Adds the polygon to the result and re-enables the updates that were turned off at the track
     * start. It then calls update once, with all points in place.
     */
    private void endPolygon() {
        mGeometries.add(mCurrentPolygon);
        if (!mCurrentPolygon.isLocked) {
            mCurrentPolygon.setLocked(false, true, false);
        }
        mCurrentPolygon.canUpdate = true;
        mCurrentPolygon.update();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr)
            throws SAXException {
        super.startElement(uri, localName, qName, attr);
        builder = new StringBuilder();
        // A trkseg is not handled, so points from every segment of a track go into the same
        // polygon.
        if (qName.equalsIgnoreCase(ELEMENT_GPX)) {
        } else if (qName.equalsIgnoreCase(ELEMENT_TRK)) {
            mCurrentPolygon = new AwesomePolygon();
            mCurrentPolygon.canUpdate = false;
            pointIndex = 0;
        } else if (qName.equalsIgnoreCase(ELEMENT_TRKPT)) {
            // If lat or lon is missing, parseDouble throws and the whole parse stops with that
            // exception in place of a result.
            mCurrentPoint = new AwesomePoint(mCurrentPolygon,
                    AwesomePoint.NO_ID,
                    Double.parseDouble(attr.getValue("lat")),
                    Double.parseDouble(attr.getValue("lon")));
            mCurrentPoint.index = pointIndex++;
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // The builder is replaced at each start tag, so text from child elements does not collect
        // in the parent.
        this.builder.append(StringEscapeUtils.unescapeXml(new String(ch, start, length)));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Unlike the start-tag checks, these compare names with case.
        if (qName.equals(ELEMENT_TRK)) {
            endPolygon();
            // With maxPolygons 2, the second closing trk makes the size 2, and the parse stops
            // with both polygons.
            if (maxPolygons != -1 && mGeometries.size() >= maxPolygons) {
                throw new DataOfInterestFoundException("Fuck Off SAX");
            }
        } else if (qName.equals(ELEMENT_TRKPT)) {
            mCurrentPolygon.addShallowPoint(mCurrentPoint);
            // With maxPoints 3, the third point of a track finishes that polygon and stops the
            // parse. Only that track is returned, even if it is the first one.
            if (maxPoints != -1 && mCurrentPolygon.getPointsCount() >= maxPoints) {
                endPolygon();
                throw new DataOfInterestFoundException("Fuck Off SAX");
            }
        }
        if (builder != null) {
            String stringContents =
                    StringEscapeUtils.unescapeXml(builder.toString());
            if (qName.equalsIgnoreCase(ELEMENT_NAME)) {
                // A name or desc that comes before the first trk, as in metadata, finds no polygon
                // and is dropped.
                if (mCurrentPolygon != null) {
                    mCurrentPolygon.setTitle(stringContents);
                }
            } else if (qName.equalsIgnoreCase(ELEMENT_DESC)) {
                if (mCurrentPolygon != null) {
                    mCurrentPolygon.description = stringContents;
                }
            } else if (qName.equals(ELEMENT_ELE)) {
                try {
                    // Sets the altitude on the latest trkpt, since an ele element closes while its
                    // point is still current.
                    mCurrentPoint.altitude = Double.parseDouble(stringContents);
                } catch(Exception e) {
                    // Missing point or unparseable elevation is ignored
                }
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Thrown even after a full parse, so the loader's catch branch is also the normal way to
        // get the result.
        throw new DataOfInterestFoundException("Fuck Off SAX");
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        super.error(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        super.fatalError(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        super.ignorableWhitespace(ch, start, length);
        Logger.e(TAG, "White Space: " + new String(ch, start, length));
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        super.warning(e);
        Logger.e(TAG, e.getLocalizedMessage());
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        super.notationDecl(name, publicId, systemId);
        Logger.e(TAG, "Notation Decl");
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        super.processingInstruction(target, data);
        Logger.e(TAG, "Processing Instruction");
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        Logger.e(TAG, "Resolve Entity");
        // DefaultHandler returns null here, so the parser resolves entities in its default way.
        return super.resolveEntity(publicId, systemId);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        super.skippedEntity(name);
        Logger.e(TAG, "Skipped Entity");
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
        Logger.e(TAG, "Unparsed Entity Decl");
    }

    @Override
    public ArrayList<AwesomeGeometry> getResult() {
        // Returns the live list, not a copy.
        return mGeometries;
    }

}
