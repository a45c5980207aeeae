/*
 * Writes three kinds of file to the app's cache directory and reads each one back through
 * AwesomeXmlManager.loadFile. The MMP comes from AwesomeXmlManager.saveXml, the GPX from a string,
 * and the KMZ is a zip holding a KML string. The tests check titles and descriptions with
 * non-ASCII and XML-special characters, and also points, colours, shapes and the limits on how
 * many polygons and points are read. setUp gives each test a fresh App through TestApp.withMap.
 * The KML polygon and the MMP field share the FIELD corners, so both are compared against the same
 * array.
 */
package com.privotec.measuremap.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own MMP files, GPX tracks and KMZ archives read into geometries. */
@RunWith(RobolectricTestRunner.class)
public class ImportFormatsTest {

    /**
     * These three corners are used twice: in the MMP polygon, and in the KML polygon, where they
     * are written longitude first ("-0.38,39.47" is LatLng(39.47, -0.38)).
     */
    private static final LatLng[] FIELD = {new LatLng(39.47, -0.38), new LatLng(39.47, -0.37),
            new LatLng(39.48, -0.37)};

    /**
     * The first track holds two trkseg of two points each, and the reader is expected to join them
     * into one polygon of four points. The second track has no desc and no ele.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<trk><name>Ruta del Túria</name><desc>dos tramos</desc>\n"
            + "<trkseg><trkpt lat=\"39.470\" lon=\"-0.380\"><ele>12.5</ele></trkpt>"
            + "<trkpt lat=\"39.471\" lon=\"-0.379\"><ele>13</ele></trkpt></trkseg>\n"
            + "<trkseg><trkpt lat=\"39.472\" lon=\"-0.378\"><ele>14</ele></trkpt>"
            + "<trkpt lat=\"39.473\" lon=\"-0.377\"><ele>15</ele></trkpt></trkseg></trk>\n"
            + "<trk><name>Vuelta</name><trkseg><trkpt lat=\"39.46\" lon=\"-0.36\"/>"
            + "<trkpt lat=\"39.45\" lon=\"-0.35\"/></trkseg></trk>\n</gpx>\n";

    /**
     * KML colours are in aabbggrr order. ff0000ff is opaque red, and 7f00ff00 is green with alpha
     * 0x7f. The file has three placemarks in this order: a polygon, a point and a line.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + "<Placemark><name>Albufera – Sueca</name><Style><LineStyle><color>ff0000ff</color>"
            + "<width>3</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>\n"
            + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-0.38,39.47,0 -0.37,39.47,0 "
            + "-0.37,39.48,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
            + "<Placemark><name>Faro</name><Point><coordinates>-0.33,39.45,5</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Camino</name><LineString><coordinates>-0.38,39.46 -0.36,39.46"
            + "</coordinates></LineString></Placemark>\n</Document></kml>\n";

    private App mApp;

    @Before
    public void setUp() {
        mApp = TestApp.withMap();
    }

    /**
     * Tests pass -1 for a limit they don't want applied.
     */
    private ArrayList<AwesomeGeometry> load(File f, int maxPolygons, int maxPoints) {
        return AwesomeXmlManager.loadFile(mApp, null, new AwesomeLocalFile(f), maxPolygons, maxPoints, true);
    }

    private File write(String name, String text) throws IOException {
        File f = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A KMZ as Google Earth writes it: a folder entry before doc.kml. */
    private File kmz() throws IOException {
        // The folder entry comes first, so the reader has to look past it to find doc.kml.
        File f = new File(mApp.getCacheDir(), "albufera.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("files/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return f;
    }

    private File mmp() {
        AwesomePolygon field = new AwesomePolygon();
        for (LatLng p : FIELD) {
            field.addPoint(p);
        }
        // The title and description include non-ASCII letters and &, < and >, which must survive
        // being written to XML and read back.
        field.setTitle("Peñíscola – Ærø № 1");
        field.description = "Über & <más>";
        field.setStrokeColor(Color.rgb(0x12, 0x34, 0x56));
        field.lock();
        // The circle is given by two points, its centre and a point on its rim 0.001° further
        // east.
        AwesomePolygon circle = new AwesomePolygon(AwesomePolygon.SHAPE_CIRCLE, AwesomePolygon.NO_ID);
        circle.addPoint(new LatLng(39.46, -0.36));
        circle.addPoint(new LatLng(39.46, -0.359));
        // The import is expected to return "fuente" as the spot's description and 4 as its icon
        // id.
        Spot spot = new Spot(mApp, BasePoint.NO_ID, 39.475, -0.375, 30, "fuente", 4);
        spot.name = "Fuente Señora";
        File f = new File(mApp.getCacheDir(), "export.mmp");
        assertTrue(AwesomeXmlManager.saveXml(f.getPath(), new ArrayList<>(Arrays.asList(field, circle)),
                new ArrayList<>(Arrays.asList(spot))));
        return f;
    }

    @Test
    public void mmpWrittenBySaveXmlReadsBack() {
        ArrayList<AwesomeGeometry> back = load(mmp(), -1, -1);

        // The read-back keeps the order of writing: the two polygons first, then the spot.
        assertEquals(3, back.size());
        AwesomePolygon field = (AwesomePolygon) back.get(0);
        assertEquals("Peñíscola – Ærø № 1", field.title);
        assertEquals("Über & <más>", field.description);
        assertEquals(Arrays.asList(FIELD), field.getPoints());
        assertEquals(Color.rgb(0x12, 0x34, 0x56), field.getStrokeColor());
        assertTrue(field.isLocked);
        AwesomePolygon circle = (AwesomePolygon) back.get(1);
        assertEquals(AwesomePolygon.SHAPE_CIRCLE, circle.getShape());
        assertEquals(new LatLng(39.46, -0.36), circle.getCircleCenter());
        // 0.001° of longitude at 39.46° N
        assertEquals(85.85, circle.getRadius(), 0.05);
        // The area is πr² of the derived radius: r = 85.85 m gives about 23,154 m².
        assertEquals(Math.PI * circle.getRadius() * circle.getRadius(), circle.area, 1e-6);
        Spot spot = (Spot) back.get(2);
        assertEquals("Fuente Señora", spot.name);
        assertEquals("fuente", spot.getDescription());
        assertEquals(new LatLng(39.475, -0.375), spot.getPosition());
        assertEquals(4, spot.getSpotIconId());

        // the import is stored too
        assertEquals(field.title, AwesomePolygon.getPolygonFromDB(mApp, field.getId(), -1).title);
    }

    @Test
    public void gpxTrackSegmentsJoinIntoOnePolygon() throws IOException {
        ArrayList<AwesomeGeometry> back = load(write("ruta.gpx", GPX), -1, -1);

        // Two trk elements give two geometries, because the segments of a track join into one
        // polygon and are not split apart.
        assertEquals(2, back.size());
        AwesomePolygon track = (AwesomePolygon) back.get(0);
        assertEquals("Ruta del Túria", track.title);
        assertEquals("dos tramos", track.description);
        assertEquals(Arrays.asList(new LatLng(39.470, -0.380), new LatLng(39.471, -0.379),
                new LatLng(39.472, -0.378), new LatLng(39.473, -0.377)), track.getPoints());
        // The last point takes its altitude from the last ele, 15.
        assertEquals(15, track.getLastPoint().altitude, 0);
        assertEquals("Vuelta", ((AwesomePolygon) back.get(1)).title);
    }

    @Test
    public void kmzIsUnpackedAndRead() throws IOException {
        ArrayList<AwesomeGeometry> back = load(kmz(), -1, -1);

        assertEquals(3, back.size());
        AwesomePolygon area = (AwesomePolygon) back.get(0);
        assertEquals("Albufera – Sueca", area.title);
        assertEquals(Arrays.asList(FIELD), area.getPoints());
        assertEquals(Color.RED, area.getStrokeColor());
        assertEquals(Color.argb(0x7f, 0, 0xff, 0), area.getFillColor());
        // A KML width of 3 is read as a stroke width of 15. KmlGpxFormatTest shows the same factor
        // of five, where 2 becomes 10.
        assertEquals(15, area.getStrokeWidth(), 0);
        Spot faro = (Spot) back.get(1);
        assertEquals("Faro", faro.name);
        // The KML point "-0.33,39.45,5" is read longitude first, giving LatLng(39.45, -0.33).
        assertEquals(new LatLng(39.45, -0.33), faro.getPosition());
        AwesomePolygon path = (AwesomePolygon) back.get(2);
        assertEquals("Camino", path.title);
        // A LineString is read as an AwesomePolygon marked noSurface, not as a closed area.
        assertTrue(path.noSurface);
    }

    @Test
    public void maxPolygonsAndMaxPointsStopTheImport() throws IOException {
        // The same limits are checked on all three formats. In each one the first geometry has
        // more than two points: the MMP field has 3, the first GPX track 4 and the KMZ polygon 3.
        for (File f : new File[]{mmp(), write("ruta.gpx", GPX), kmz()}) {
            // A maxPolygons of 1 keeps only the first geometry, with all its points.
            ArrayList<AwesomeGeometry> first = load(f, 1, -1);
            assertEquals(f.getName(), 1, first.size());
            assertTrue(f.getName(), ((AwesomePolygon) first.get(0)).getPointsCount() > 2);

            // A maxPoints of 2 is expected to end the import inside the first geometry, leaving
            // one geometry of exactly two points.
            ArrayList<AwesomeGeometry> cut = load(f, -1, 2);
            assertEquals(f.getName(), 1, cut.size());
            assertEquals(f.getName(), 2, ((AwesomePolygon) cut.get(0)).getPointsCount());
        }
    }
}
