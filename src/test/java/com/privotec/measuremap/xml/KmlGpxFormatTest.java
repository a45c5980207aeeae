/*
 * Builds a KML with a styled polygon placemark and a point placemark, and a GPX with one track of
 * one segment, writes them to the cache directory, and reads them back through
 * AwesomeXmlManager.loadFile. The read-back is compared on names, descriptions, coordinates,
 * stroke width, colours and the point's altitude. A third test builds a GPX in memory and checks
 * that the text of its metadata time parses as an xsd:dateTime.
 */
package com.privotec.measuremap.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dorsadex.android.custom.kml.Kml;
import com.dorsadex.android.custom.kml.KmlCoordinates;
import com.dorsadex.android.custom.kml.KmlDocument;
import com.dorsadex.android.custom.kml.KmlPlacemark;
import com.dorsadex.android.custom.kml.KmlStyle;
import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.gpx.AwesomeGpx;
import com.privotec.measuremap.gpx.AwesomeGpxTrkSeg;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * KML and GPX files built as the export builds them are read back by the import.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlGpxFormatTest {

    /**
     * Pairs are stored latitude first and passed to addCoordinate in that order. The read-back
     * expects latitude equal to p[0], so the writer puts each pair into the file's longitude-first
     * order itself.
     */
    private static final double[][] POINTS = {{51.5010, -0.1420}, {51.5030, -0.1390}, {51.5005, -0.1350}};

    /**
     * The application comes straight from Robolectric; unlike the other test classes, no map is
     * set up here.
     */
    private final App mApp = (App) RuntimeEnvironment.getApplication();

    @Test
    public void kmlExportReadsBack() {
        File f = new File(mApp.getCacheDir(), "export.kml");
        Kml kml = Kml.createKml();
        KmlDocument doc = kml.createAndSetDocument().withName(f.getName()).withDescription("area");
        KmlPlacemark placemark = doc.createAndAddPlacemark().withName("Field").withDescription("1 ha").withShape(0);
        KmlStyle style = placemark.createAndAddStyle();
        // The stroke colour starts as Color.RED, 0xFFFF0000 in Android's ARGB order. It is written
        // as hex with its alpha and converted for the KML style, and it must read back as the same
        // int.
        style.createAndSetLineStyle().withWidth(2).withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(Color.RED)));
        // An alpha of 127 (0x7f) checks that the fill's transparency survives the round trip, not
        // just its RGB.
        int fill = Color.argb(127, 10, 20, 200);
        style.createAndSetPolyStyle().withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(fill)));
        KmlCoordinates coordinates = placemark.createAndSetPolygon().withAltitudeMode("clampToGround")
                .createAndSetOuterBoundaryIs().createAndSetLinearRing().createAndSetCoordinates();
        for (double[] p : POINTS) {
            coordinates.addCoordinate(p[0], p[1]);
        }
        doc.createAndAddPlacemark().withName("Well").withDescription("water")
                .createAndSetPoint().createAndSetCoordinates().addCoordinate(51.502, -0.141, 30);
        // build reports success with true; a false here means the file was not written.
        assertTrue(kml.build(f));

        ArrayList<AwesomeGeometry> geometries = AwesomeXmlManager.loadFile(mApp, null, new AwesomeLocalFile(f));

        // Placemarks are read in document order, so the polygon comes first and the spot second.
        assertEquals(2, geometries.size());
        AwesomePolygon polygon = (AwesomePolygon) geometries.get(0);
        assertEquals("Field", polygon.title);
        assertPoints(polygon.getPoints());
        // A written width of 2 is read back as a stroke width of 10.
        assertEquals(10, polygon.getStrokeWidth(), 0);
        assertEquals(Color.RED, polygon.getStrokeColor());
        assertEquals(fill, polygon.getFillColor());
        Spot spot = (Spot) geometries.get(1);
        assertEquals("Well", spot.name);
        assertEquals(51.502, spot.latitude, 1e-9);
        assertEquals(-0.141, spot.longitude, 1e-9);
        assertEquals(30, spot.altitude, 1e-9);
    }

    @Test
    public void gpxExportReadsBack() {
        File f = new File(mApp.getCacheDir(), "export.gpx");
        AwesomeGpx gpx = AwesomeGpx.createGpx("test");
        gpx.setMetaData(f.getName());
        AwesomeGpxTrkSeg trkseg = gpx.createAndSetTrk().setName("Track").setDescription("walk").setShape(0).createAndSetTrkSeg();
        for (double[] p : POINTS) {
            trkseg.addCoordinate(p[0], p[1]);
        }
        assertTrue(gpx.build(f));

        ArrayList<AwesomeGeometry> geometries = AwesomeXmlManager.loadFile(mApp, null, new AwesomeLocalFile(f));

        // The single trk with its single trkseg becomes one polygon.
        assertEquals(1, geometries.size());
        AwesomePolygon polygon = (AwesomePolygon) geometries.get(0);
        assertEquals("Track", polygon.title);
        assertEquals("walk", polygon.description);
        assertPoints(polygon.getPoints());
    }

    /**
     * The coordinates went through text, so each one is compared with a tolerance of 1e-9 and in
     * order.
     */
    private static void assertPoints(List<LatLng> points) {
        assertEquals(POINTS.length, points.size());
        for (int i = 0; i < POINTS.length; i++) {
            assertEquals(POINTS[i][0], points.get(i).latitude, 1e-9);
            assertEquals(POINTS[i][1], points.get(i).longitude, 1e-9);
        }
    }

    @Test
    public void gpxMetadataTimeIsAnXmlDateTime() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Here build writes to a stream rather than a file, and still reports success with true.
        assertTrue(AwesomeGpx.createGpx("test").setMetaData("export.gpx").build(out));
        String gpx = out.toString("UTF-8");
        // Takes the text between the first <time> and the first </time>; the + 6 skips the six
        // characters of "<time>" itself.
        String time = gpx.substring(gpx.indexOf("<time>") + 6, gpx.indexOf("</time>"));
        // throws unless the text is an xsd:dateTime, as GPX 1.1 requires
        DatatypeFactory.newInstance().newXMLGregorianCalendar(time);
    }
}
