/*
 * Checks measurement on a map-backed test app: polygons drawn point by point, circles, rectangles,
 * holes, moves and buffers. It also checks the unit strings the app formats from area and
 * perimeter, and the point list type that keeps vertex order and indices. Expected numbers come
 * from the sphere formulas in the class comment and are compared with tolerances that cover
 * rounding of the hand-worked values. Several tests idle the main looper and then inspect what the
 * test map has added, checking that queued map updates leave the right markers, polylines and
 * polygons behind, even after a removal.
 */
package com.privotec.measuremap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.TextIconGenerator;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.custom.AwesomePointsList;
import com.privotec.measuremap.main.App;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Area and perimeter of polygons, circles and holes, and the strings that show them.
 * Expected values are worked out by hand on a sphere of R = 6371009 m: the area of a
 * lat/lng box is R² · Δlng · (sin lat2 − sin lat1), a side is a great-circle (haversine) length.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /** A 0.01° square on the equator: 1236434.66 m², perimeter 4447.80 m. */
    static final LatLng[] SQUARE = {new LatLng(0, 0), new LatLng(0, 0.01),
            new LatLng(0.01, 0.01), new LatLng(0.01, 0)};
    /**
     * R² = 4.0590e13 m², Δlng = 0.01° = 1.7453e-4 rad and sin 0.01° − sin 0 ≈ 1.7453e-4, so
     * 4.0590e13 × 3.0462e-8 ≈ 1,236,434.66 m².
     */
    static final double SQUARE_AREA = 1236434.66;
    /**
     * Each side is about 6371009 × 1.7453e-4 rad = 1111.95 m, with the top side shorter only by a
     * factor of cos 0.01°; four sides make 4447.80 m.
     */
    static final double SQUARE_PERIMETER = 4447.80;
    /** A 0.002° square inside SQUARE, from 0.002° to 0.004°: 49457.39 m². */
    static final LatLng[] INNER = {new LatLng(0.002, 0.002), new LatLng(0.002, 0.004),
            new LatLng(0.004, 0.004), new LatLng(0.004, 0.002)};
    /**
     * Δlng = 3.4907e-5 rad and sin 0.004° − sin 0.002° ≈ 3.4907e-5, so 4.0590e13 × 1.2185e-9 ≈
     * 49,457.39 m².
     */
    static final double INNER_AREA = 49457.39;

    private App mApp;

    @Before
    public void setUp() {
        mApp = TestApp.withMap();
    }

    /** A closed polygon drawn point by point, as the add operation draws it. */
    static AwesomePolygon polygon(App app, LatLng... corners) {
        AwesomePolygon poly = new AwesomePolygon();
        // The polygon is registered with the app before its points are added, so the app totals
        // include it, as the hole test checks.
        app.mGeometries.add(poly);
        for (LatLng c : corners) {
            poly.addPoint(c);
        }
        // After close(), a four-corner polygon reports five points, the last one on the first
        // corner, as the first test checks.
        poly.close();
        return poly;
    }

    private void units(int measure, int surface, int length) {
        // Sets the three unit indices directly on the app, without going through preferences.
        // Going by the assertions, measure 0 is metric and 1 imperial, surface 1 gives hectares,
        // surface 2 acres, and length 4 links or chains.
        mApp.mMeasureUnit = measure;
        mApp.mSurfaceUnit = surface;
        mApp.mLengthUnit = length;
    }

    @Test
    public void polygonAreaAndPerimeterInMetricAndImperialUnits() {
        AwesomePolygon poly = polygon(mApp, SQUARE);

        assertEquals(5, poly.getPointsCount());
        for (int i = 0; i < poly.getPointsCount(); i++) {
            // i % 4 maps the fifth point back onto SQUARE[0], which is the closing vertex.
            assertEquals(SQUARE[i % 4], poly.points.get(i).getPosition());
        }
        assertEquals(SQUARE_AREA, poly.area, 1);
        assertEquals(SQUARE_PERIMETER, poly.getPerimeter(), 0.5);

        float perimeter = (float) poly.getPerimeter();
        units(0, 0, 0);
        // 1,236,434.66 m² / 1e6 ≈ 1.24 km² at two decimals; the 123.64 ha below is the same area
        // divided by 1e4.
        assertEquals("1.24 km²", mApp.getAreaString(poly.area));
        assertEquals("1.24 km²", mApp.getTotalAreaString());
        assertEquals("4.45 km", mApp.getIntermediateDistanceString(perimeter));
        assertEquals("4.45 km", mApp.getTotalPerimeterString());
        assertEquals("km", mApp.getDistanceUnit());
        units(0, 1, 0);
        assertEquals("123.64 ha", mApp.getAreaString(poly.area));
        // These preferences stay set for the rest of the test and switch the metric strings to
        // plain m² and m with thousands separators.
        mApp.privatePrefs.edit().putBoolean("use-short-surface", true)
                .putBoolean("use-short-length", true).commit();
        units(0, 0, 0);
        assertEquals("1,236,434 m²", mApp.getAreaString(poly.area));
        assertEquals("4,447.8 m", mApp.getIntermediateDistanceString(perimeter));
        // imperial, short: 10.7639 sq ft per m², 3.28084 ft per m, 4.9709596 links per m
        units(1, 0, 0);
        // 1,236,434.66 × 10.7639 ≈ 13,308,859 sq ft, and 4447.8 × 3.28084 ≈ 14,592.5 ft against
        // the expected 14,592.
        assertEquals("13,308,859 sq ft", mApp.getAreaString(poly.area));
        assertEquals("14,592 ft", mApp.getIntermediateDistanceString(perimeter));
        units(1, 2, 4);
        // 1,236,434.66 m² / 4046.856 m² per acre ≈ 305.53, and 4447.8 × 4.9709596 ≈ 22,109.8 links
        // against the expected 22,109.
        assertEquals("305.53 acres", mApp.getAreaString(poly.area));
        assertEquals("22,109 lk", mApp.getIntermediateDistanceString(perimeter));
        assertEquals("lk", mApp.getDistanceUnit());
        mApp.privatePrefs.edit().putBoolean("use-short-length", false).commit();
        // With the short length flag off, the same distance is shown in chains of 100 links:
        // 22,109.8 / 100 ≈ 221.1.
        assertEquals("221.1 ch", mApp.getIntermediateDistanceString(perimeter));
        assertEquals("ch", mApp.getDistanceUnit());
        units(1, 0, 0);
        // 4447.8 m / 1609.344 m per mile ≈ 2.76.
        assertEquals("2.76 mile", mApp.getIntermediateDistanceString(perimeter));
        assertEquals("2.76 mile", mApp.getTotalPerimeterString());
        assertEquals("mile", mApp.getDistanceUnit());
    }

    @Test
    public void circleFromCentreAndRadiusPoint() {
        AwesomePolygon circle = new AwesomePolygon(AwesomePolygon.SHAPE_CIRCLE, AwesomePolygon.NO_ID);
        circle.addPoint(new LatLng(0, 0));
        circle.addPoint(new LatLng(0, 0.001));

        // r = R · 0.001° = 111.195 m; area π r², perimeter 2 π r
        assertEquals(2, circle.getPointsCount());
        // The first point is the centre and the second fixes the radius, so only two points exist.
        assertEquals(new LatLng(0, 0), circle.getCircleCenter());
        // 0.001° = 1.7453e-5 rad, times 6371009 m, gives 111.195 m; then π × 111.195² ≈ 38,843.7
        // m² and 2π × 111.195 ≈ 698.66 m.
        assertEquals(111.195, circle.getRadius(), 0.001);
        assertEquals(38843.74, circle.area, 0.1);
        assertEquals(698.66, circle.getPerimeter(), 0.01);

        // a later point moves the radius point; shown again, the circle keeps its size
        circle.addPoint(new LatLng(0.002, 0));
        assertEquals(2, circle.getPointsCount());
        // The new radius point lies 0.002° of latitude from the centre, or 2 × 111.195 ≈ 222.39 m.
        assertEquals(222.39, circle.getRadius(), 0.01);
        circle.create();
        assertEquals(222.39, circle.getRadius(), 0.01);
        // The 20 m² tolerance covers the rounding of the radius to 222.39 m, at which π r² ≈
        // 155,374 m².
        assertEquals(Math.PI * 222.39 * 222.39, circle.area, 20);
    }

    @Test
    public void aHoleSubtractsItsArea() {
        AwesomePolygon outer = polygon(mApp, SQUARE);
        AwesomePolygon hole = polygon(mApp, INNER);
        assertFalse(hole.isHole());

        hole.setIsHole(outer, true, false);

        assertTrue(hole.isHole());
        // The hole keeps its own area, while the outer area drops to 1,236,434.66 − 49,457.39 ≈
        // 1,186,977.27 m².
        assertEquals(INNER_AREA, hole.area, 1);
        assertEquals(SQUARE_AREA - INNER_AREA, outer.area, 1);
        // the totals leave holes out
        assertEquals(SQUARE_AREA - INNER_AREA, mApp.getTotalArea().doubleValue(), 1);
        // The total perimeter is the square's alone; the hole's edges are not added to it.
        assertEquals(SQUARE_PERIMETER, mApp.getTotalPerimeter().doubleValue(), 0.5);
    }

    /** n vertices of one polygon, 0.001° apart on the equator, with an altitude so none is looked up. */
    private static AwesomePoint[] vertices(int n) {
        AwesomePolygon poly = new AwesomePolygon();
        AwesomePoint[] p = new AwesomePoint[n];
        for (int i = 0; i < n; i++) {
            // Each point lies 0.001° east of the previous one, and all of them are owned by the
            // same polygon.
            p[i] = new AwesomePoint(poly, new LatLng(0, i * 0.001), 10);
        }
        return p;
    }

    /** The list walked forward, backward, by index and as its LatLng mirror holds expected in order. */
    private static void assertOrder(AwesomePointsList list, AwesomePoint... expected) {
        List<AwesomePoint> forward = new ArrayList<>();
        List<LatLng> positions = new ArrayList<>();
        for (AwesomePoint p : list) {
            // Each point's index field must equal its position, so every insert and removal has to
            // renumber the points after it.
            assertEquals(forward.size(), p.index);
            assertSame(p, list.get(forward.size()));
            forward.add(p);
            positions.add(p.getPosition());
        }
        List<AwesomePoint> backward = new ArrayList<>();
        for (Iterator<AwesomePoint> it = list.descendingIterator(); it.hasNext(); ) {
            // Inserting each element at the front turns the descending walk back into forward
            // order for comparison.
            backward.add(0, it.next());
        }
        assertEquals(Arrays.asList(expected), forward);
        assertEquals(forward, backward);
        assertEquals(positions, list.getPoints());
    }

    @Test
    public void pointsListAddsRemovesAndReplacesInOrder() {
        AwesomePoint[] p = vertices(8);
        AwesomePointsList list = new AwesomePointsList(Arrays.asList(p[1], p[2]));
        list.addAll(Arrays.asList(p[3], p[4]));
        list.addLast(p[5]);
        list.add(list.size(), p[6]);
        list.addFirst(p[0]);
        // Trace: start with [1,2], addAll gives [1,2,3,4], then addLast adds 5, add at size adds 6
        // and addFirst adds 0.
        assertOrder(list, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);

        list.remove(p[3]);
        assertSame(p[6], list.removeLast());
        // After removing p3 and the last element the list is [0,1,2,4,5]; set returns the p1 it
        // replaces at position 1 with p7.
        assertSame(p[1], list.set(1, p[7]));
        assertOrder(list, p[0], p[7], p[2], p[4], p[5]);
        assertTrue(list.removeLastOccurrence(p[5]));
        assertOrder(list, p[0], p[7], p[2], p[4]);

        AwesomePointsList one = new AwesomePointsList(Collections.singletonList(p[3]));
        assertFalse(one.contains(p[1]));
        // A point absent from the list gives false from contains and -1 from indexOf, as for any
        // List.
        assertEquals(-1, one.indexOf(p[1]));
    }

    @Test
    public void pointsListIteratorSetsAddsAndRemoves() {
        AwesomePoint[] p = vertices(5);
        AwesomePointsList list = new AwesomePointsList(Arrays.asList(p[0], p[1]));
        // The iterator starts past the last element, so add appends p2, previous returns it, and
        // set then replaces it with p3.
        ListIterator<AwesomePoint> it = list.listIterator(list.size());
        it.add(p[2]);
        it.previous();
        it.set(p[3]);
        assertOrder(list, p[0], p[1], p[3]);

        AwesomePointsList one = new AwesomePointsList(Collections.singletonList(p[4]));
        Iterator<AwesomePoint> only = one.iterator();
        only.next();
        only.remove();
        // Removing the only element through the iterator leaves an empty list with no next
        // element.
        assertFalse(only.hasNext());
        assertOrder(one);
    }

    @Test
    public void pointsListExtractsClonesAndSerializes() throws Exception {
        AwesomePoint[] p = vertices(7);
        AwesomePointsList list = new AwesomePointsList(Arrays.asList(p[0], p[1], p[2], p[3], p[4], p[5]));
        List<LatLng> positions = new ArrayList<>(list.getPoints());
        AwesomePointsList copy = (AwesomePointsList) list.clone();
        assertOrder(list, p[0], p[1], p[2], p[3], p[4], p[5]);
        assertEquals(positions, copy.getPoints());
        // The clone has equal positions but its own point objects, so the extraction below does
        // not change it.
        assertNotSame(p[0], copy.getFirst());

        // extract returns p1 and p2 and removes them from the source, which renumbers the rest;
        // the clone still holds all six positions.
        assertOrder(list.extract(1, 2, false), p[1], p[2]);
        assertOrder(list, p[0], p[3], p[4], p[5]);
        assertEquals(positions, copy.getPoints());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new AwesomePointsList());
        AwesomePointsList read = (AwesomePointsList) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // An empty list read back through Java serialization still accepts a push and gives the
        // pushed point index 0.
        read.push(p[6]);
        assertOrder(read, p[6]);
    }

    @Test
    public void shapesAreDrawnWhole() {
        // a simulated drawing drops every point
        AwesomePolygon sim = AwesomePolygon.simulatePolygonCreation(SQUARE[0], SQUARE[1], SQUARE[2]);
        // Ten seconds of looper time let the queued drawing run to its end before the points are
        // counted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(3, sim.getPointsCount());

        // a point inserted at position 1 lands there
        AwesomePolygon poly = polygon(mApp, SQUARE);
        LatLng mid = new LatLng(0, 0.005);
        poly.insertPoint(mid, 1, false);
        // Inserting into the five-point closed square gives six points, with the new one at index
        // 1.
        assertEquals(6, poly.getPointsCount());
        assertEquals(mid, poly.points.get(1).getPosition());

        // a rectangle set again keeps one closing vertex, on its new first corner
        AwesomePolygon rect = new AwesomePolygon(AwesomePolygon.SHAPE_RECTANGLE, AwesomePolygon.NO_ID);
        mApp.mGeometries.add(rect);
        rect.addPoint(SQUARE[0]);
        rect.setRectanglePoints(SQUARE[0], SQUARE[1], SQUARE[2], SQUARE[3]);
        rect.setRectanglePoints(INNER[0], INNER[1], INNER[2], INNER[3]);
        // Four corners plus one closing vertex; setting the corners a second time does not add
        // another.
        assertEquals(5, rect.getPointsCount());
        assertEquals(INNER[0], rect.getLastPoint().getPosition());
        assertEquals(INNER_AREA, rect.area, 1);
    }

    @Test
    public void circleOutlineStaysAfterARefresh() {
        AwesomePolygon circle = new AwesomePolygon(AwesomePolygon.SHAPE_CIRCLE, AwesomePolygon.NO_ID);
        mApp.mGeometries.add(circle);
        circle.addPoint(new LatLng(0, 0));
        circle.addPoint(new LatLng(0, 0.001));
        circle.refreshUi();
        TestApp.idle();

        assertTrue(circle.getStrokeWidth() > 0);
        // After refreshUi and idling, the map polygon carries the same stroke width as the model.
        assertEquals(circle.getStrokeWidth(), circle.polygon.getStrokeWidth(), 0);
    }

    @Test
    public void bufferIsAsWideEastWestAsNorthSouth() {
        // a square of about 1.1 km at 60° north
        AwesomePolygon poly = polygon(mApp, new LatLng(60, 0), new LatLng(60, 0.02),
                new LatLng(60.01, 0.02), new LatLng(60.01, 0));
        PolygonOptions buffer = AwesomePolygon.generateBufferPoints(poly, 1000,
                BufferParameters.JOIN_ROUND, BufferParameters.CAP_ROUND, 5, false);

        double north = -90, east = -180;
        for (LatLng p : buffer.getPoints()) {
            north = Math.max(north, p.latitude);
            east = Math.max(east, p.longitude);
        }
        // At 60° N a degree of longitude is about half as long as a degree of latitude, so an
        // offset made in degrees alone would reach only about half as far east. Both checks
        // measure metres from the middle of the top and east sides.
        assertEquals(1000, SphericalUtil.computeDistanceBetween(new LatLng(60.01, 0.01), new LatLng(north, 0.01)), 20);
        assertEquals(1000, SphericalUtil.computeDistanceBetween(new LatLng(60.005, 0.02), new LatLng(60.005, east)), 20);
    }

    @Test
    public void shapeEqualsItself() {
        PolygonOptions options = new PolygonOptions().add(SQUARE);
        Polygon polygon = mApp.mMap.addPolygon(options);
        Shape shape = new Shape(polygon, new ShapeOptions(options));

        // equals must hold for the object itself and for a second Shape built from the same
        // polygon and fresh options; List.contains relies on that.
        assertEquals(shape, shape);
        assertTrue(Collections.singletonList(shape).contains(new Shape(polygon, new ShapeOptions(options))));
    }

    @Test
    public void pathUpdatesAfterARemovalAreDropped() {
        Path path = new Path(new AwesomePolygon());
        path.addPoint(SQUARE[0]);
        path.addPoint(SQUARE[1]);
        TestApp.idle();
        assertEquals(1, mApp.mMap.getAdded(Polyline.class).size());

        path.remove();
        path.setColor(Color.BLUE);
        path.refreshUi();
        // Updates queued after the first remove, and a second remove, must neither leave nor bring
        // back a polyline.
        path.remove();
        TestApp.idle();
        assertTrue(mApp.mMap.getAdded(Polyline.class).isEmpty());
    }

    @Test
    public void pointMarkersGoAndComeBack() {
        // a spot removed and created again is shown again
        Spot spot = new Spot(mApp, SQUARE[2]);
        spot.create();
        TestApp.idle();
        spot.remove();
        TestApp.idle();
        assertEquals(0, markersAt(SQUARE[2]));
        spot.create();
        TestApp.idle();
        // Creating the spot again after its removal puts exactly one marker back in its place.
        assertEquals(1, markersAt(SQUARE[2]));

        // a vertex placed while there was no cluster manager is removed from the map
        mApp.mClusterManager = null;
        AwesomePolygon poly = new AwesomePolygon();
        mApp.mGeometries.add(poly);
        AwesomePoint vertex = poly.addPoint(SQUARE[0]);
        TestApp.idle();
        // With no cluster manager, the vertex marker is placed directly on the map, and removing
        // the vertex must take it off again.
        assertEquals(1, markersAt(SQUARE[0]));
        vertex.remove();
        TestApp.idle();
        assertEquals(0, markersAt(SQUARE[0]));
    }

    @Test
    public void labelsKeepTheirTypeAndMarker() {
        TextIconGenerator generator = new TextIconGenerator(mApp);
        Label title = Label.create(mApp, null, SQUARE[0], "Huerta", Label.TYPE_TITLE_LABEL, generator);
        // The label type is kept in the snippet of the marker options.
        assertEquals(Label.TYPE_TITLE_LABEL, title.getOptions().getSnippet());

        // hidden and shown again before the main thread runs, a plain label keeps a marker
        Label label = new Label(mApp, null, new MarkerOptions().position(SQUARE[1]).title("12 m")
                .visible(false), generator, Label.TYPE_NORMAL_LABEL, false);
        label.show();
        TestApp.idle();
        label.hide();
        label.show();
        TestApp.idle();
        // Hide and show both happen before the looper runs, yet exactly one marker must remain.
        assertEquals(1, markersAt(SQUARE[1]));
    }

    @Test
    public void distancesHoleAndMoveKeepTheShape() {
        // distances turned on for a polygon drawn without them get their labels
        AwesomePolygon poly = new AwesomePolygon();
        mApp.mGeometries.add(poly);
        poly.showDistances = false;
        for (LatLng c : SQUARE) {
            poly.addPoint(c);
        }
        poly.setDistancesVisible(true);
        // Turning distances on afterwards builds labels on the points that already exist.
        assertTrue(poly.points.get(1).distanceLabel != null);

        // a hole taken out no longer subtracts its area
        poly.close();
        AwesomePolygon hole = polygon(mApp, INNER);
        hole.setIsHole(poly, true, false);
        poly.removeHole(hole);
        assertEquals(SQUARE_AREA, poly.area, 1);

        // moved to a new centre, every vertex moves by the same offset
        poly.move(new LatLng(1, 1));
        assertEquals(0.01, poly.points.get(1).getPosition().longitude - poly.points.get(0).getPosition().longitude, 1e-9);
        // Near latitude 1° the same box shrinks by a factor of about cos 1° ≈ 0.99985, some 190
        // m², which is inside the 500 m² tolerance.
        assertEquals(SQUARE_AREA, poly.area, 500);
    }

    @Test
    public void polygonUpdatesAfterARemovalAreDropped() {
        AwesomePolygon poly = polygon(mApp, SQUARE);
        TestApp.idle();
        assertEquals(1, mApp.mMap.getAdded(Polygon.class).size());

        poly.remove();
        poly.setFillColor(Color.BLUE);
        poly.setStrokeWidth(4);
        TestApp.idle();
        // Fill and stroke changes made after the removal must not add the polygon back.
        assertTrue(mApp.mMap.getAdded(Polygon.class).isEmpty());
    }

    private long markersAt(LatLng position) {
        // Counts added markers whose position equals the given one exactly, so a marker shifted by
        // rounding is not counted.
        return mApp.mMap.getAdded(Marker.class).stream().filter(m -> position.equals(m.getPosition())).count();
    }
}
