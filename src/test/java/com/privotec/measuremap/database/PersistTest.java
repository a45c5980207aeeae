/*
 * Robolectric tests for the app with a map attached by TestApp.withMap(). Each test builds
 * polygons and spots through the helpers, which register them in mApp.mGeometries and lock or
 * create them. The tests then check the stored data through table row counts, raw queries, or by
 * loading geometries again with getPolygonFromDB and getSpotFromDB. TestApp.idle() runs the work
 * posted to the main thread before the checks that depend on it. The tests cover round trips with
 * holes and area, deletes, undo log rows, bulk inserts, splits, moved polygons and stored tiles.
 */
package com.privotec.measuremap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.utils.Utils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Geometries saved through AwesomeProvider come back from the database, and the undo log. */
@RunWith(RobolectricTestRunner.class)
public class PersistTest {

    /**
     * SQUARE is a ring of four corners 0.01 degrees apart; INNER lies wholly inside it and serves
     * as the hole.
     */
    private static final LatLng[] SQUARE = {new LatLng(39.47, -0.38), new LatLng(39.47, -0.37),
            new LatLng(39.48, -0.37), new LatLng(39.48, -0.38)};
    private static final LatLng[] INNER = {new LatLng(39.472, -0.378), new LatLng(39.472, -0.376),
            new LatLng(39.474, -0.376), new LatLng(39.474, -0.378)};

    private App mApp;

    @Before
    public void setUp() {
        mApp = TestApp.withMap();
    }

    /**
     * The polygon is added to mGeometries before its points, then closed, titled and locked. After
     * idle() this gives one polygon row and five point rows: the four corners plus the closing
     * repeat of the first one.
     */
    private AwesomePolygon polygon(String title, LatLng... corners) {
        AwesomePolygon poly = new AwesomePolygon();
        mApp.mGeometries.add(poly);
        for (LatLng c : corners) {
            poly.addPoint(c);
        }
        poly.close();
        poly.setTitle(title);
        poly.lock();
        return poly;
    }

    private Spot spot(String name, double lat, double lng) {
        // The spot is given altitude 120.5, description "pozo" and icon 3, which the round-trip
        // test expects back.
        Spot spot = new Spot(mApp, BasePoint.NO_ID, lat, lng, 120.5, "pozo", 3);
        spot.name = name;
        mApp.mGeometries.add(spot);
        spot.create();
        return spot;
    }

    private long rows(String table) {
        return AwesomeTables.getTableRowCount(mApp, table);
    }

    @Test
    public void polygonsHolesPointsAndSpotsComeBack() {
        AwesomePolygon outer = polygon("Huerta Sóller", SQUARE);
        outer.setDescriptionText("riego");
        outer.setStrokeColor(Color.BLUE);
        outer.setFillColor(Color.argb(100, 10, 200, 30));
        AwesomePolygon hole = polygon("Balsa", INNER);
        hole.setIsHole(outer, true, false);
        Spot spot = spot("Pozo", 39.475, -0.375);
        // The area is read only after the posted work has run. It must equal the full square's
        // area less the hole's area.
        TestApp.idle();
        double area = outer.area;
        assertEquals(Utils.getPolygonArea(outer.getPoints()) - hole.area, area, 0.01);

        // the in-memory copies are dropped, as on a restart; parents load before holes
        mApp.mGeometries.clear();
        mApp.mCurrentPolygon = null;
        AwesomePolygon outer2 = AwesomePolygon.getPolygonFromDB(mApp, outer.getId(), -1);
        mApp.mGeometries.add(outer2);
        AwesomePolygon hole2 = AwesomePolygon.getPolygonFromDB(mApp, hole.getId(), -1);
        mApp.mGeometries.add(hole2);
        Spot spot2 = Spot.getSpotFromDB(mApp, spot.getId());

        assertEquals("Huerta Sóller", outer2.title);
        assertEquals("riego", outer2.description);
        assertEquals(Color.BLUE, outer2.getStrokeColor());
        assertEquals(Color.argb(100, 10, 200, 30), outer2.getFillColor());
        assertTrue(outer2.isLocked);
        assertEquals(outer.getPoints(), outer2.getPoints());
        assertEquals(hole.getPoints(), hole2.getPoints());
        assertTrue(hole2.isHole());
        // assertSame shows that the hole links to the reloaded outer2 object in mGeometries, not
        // to a copy of it.
        assertSame(outer2, hole2.parent);
        assertEquals(area, outer2.area, 0.01);

        assertEquals("Pozo", spot2.name);
        assertEquals("pozo", spot2.getDescription());
        assertEquals(spot.getPosition(), spot2.getPosition());
        assertEquals(120.5, spot2.altitude, 0);
        assertEquals(3, spot2.getSpotIconId());

        // arguments of a raw query travel in the projection slot
        Cursor c = AwesomeTables.rawQuery(mApp, "SELECT title FROM polygons WHERE polygon_id=?",
                new String[]{"" + hole.getId()});
        assertTrue(c.moveToFirst());
        assertEquals("Balsa", c.getString(0));
        c.close();
    }

    @Test
    public void deletesRemoveTheRows() {
        AwesomePolygon poly = polygon("Parcela", SQUARE);
        Spot spot = spot("Pozo", 39.475, -0.375);
        TestApp.idle();
        assertEquals(1, rows("polygons"));
        // Five point rows: four corners and the closing point.
        assertEquals(5, rows("points"));
        assertEquals(1, rows("spots"));

        // the second corner goes; the rest keep their order in the stored polygon
        poly.removePoint(poly.points.get(1));
        assertEquals(4, rows("points"));
        // Removing a corner leaves four rows, and the reloaded ring is still closed on SQUARE[0].
        assertEquals(Arrays.asList(SQUARE[0], SQUARE[2], SQUARE[3], SQUARE[0]),
                AwesomePolygon.getPolygonFromDB(mApp, poly.getId(), -1).getPoints());

        mApp.removeGeometry(spot);
        assertEquals(0, rows("spots"));

        // AsyncTasks now run at once on the calling thread, so the polygon delete has finished
        // before the counts below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp.removeGeometry(poly);
        TestApp.idle();
        assertEquals(0, rows("polygons"));
        assertNull(AwesomePolygon.getPolygonFromDB(mApp, poly.getId(), -1));
        assertEquals(0, mApp.getPolygonsCount());
    }

    @Test
    public void onlyACheckpointedSaveWritesAnUndoRow() {
        AwesomePolygon poly = polygon("Parcela", SQUARE);
        // The undo log is emptied so that the counts below start from zero.
        mApp.clearUndo();

        poly.setDescriptionText("sin deshacer");
        // A description change without a checkpoint leaves no undo row.
        assertEquals(0, AwesomeTables.UndoLogs.getUndoCount(mApp));

        poly.title = "Parcela 2";
        assertTrue(poly.saveToDB(true));
        assertEquals(1, AwesomeTables.UndoLogs.getUndoCount(mApp));
        UndoLog log = AwesomeTables.UndoLogs.popLastLog(mApp);
        assertEquals(UndoLog.STATEMENT_TYPE_UPDATE, log.statementType);
        assertEquals(3, log.geometryType);
        assertEquals(poly.getId(), log.geometryId);
        // The undo statement restores the previous title, 'Parcela', not the new one.
        assertTrue(log.statement, log.statement.startsWith("UPDATE polygons SET title='Parcela',"));
        // popLastLog removes the row it returns.
        assertEquals(0, AwesomeTables.UndoLogs.getUndoCount(mApp));
    }

    @Test
    public void bulkInsertCountsRowsAndUpdatesExistingOnes() {
        AwesomePolygon poly = new AwesomePolygon();
        ContentValues[] values = new ContentValues[3];
        for (int i = 0; i < 3; i++) {
            AwesomePoint p = new AwesomePoint(poly, SQUARE[i]);
            p.index = i;
            values[i] = p.toContentValues(null);
        }
        assertEquals(3, mApp.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values));
        // The same three points inserted again still report three rows, while the table stays at
        // three, so existing rows are updated rather than duplicated.
        assertEquals(3, mApp.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values));
        assertEquals(3, rows("points"));
    }

    @Test
    public void aMovedPolygonAndABuiltTileAreStillSaved() {
        AwesomePolygon poly = polygon("Parcela", SQUARE);
        poly.moveByOffset(0.001, 0, false);
        poly.setTitle("Parcela movida");
        // The title set after the move must still reach the database.
        assertEquals("Parcela movida", AwesomePolygon.getPolygonFromDB(mApp, poly.getId(), -1).title);

        byte[] data = {1, 2, 3, 4, 5};
        AwesomeTile tile = new AwesomeTile(0, 1, "http://tile/12/2043/1558", 2043, 1558, 12, 256, 256, data);
        tile.save();
        AwesomeTile back = AwesomeTile.findTile("http://tile/12/2043/1558");
        // The stored tile must keep all five bytes of its data.
        assertEquals(data.length, back.getDataSize());
        assertTrue(back.isValid());
    }

    @Test
    public void aSpotLoadedAgainTakesItsStoredPosition() {
        Spot spot = spot("Pozo", 39.475, -0.375);
        // The spot is built with its id and a zero position; loadFromDB must replace both the
        // position and the name from the stored row.
        Spot again = new Spot(mApp, spot.getId(), 0, 0, BasePoint.NO_FIRST_ALTITUDE, "", 0);
        again.loadFromDB();
        assertEquals(spot.getPosition(), again.getPosition());
        assertEquals("Pozo", again.name);
    }

    @Test
    public void bothPartsOfASplitAreStored() {
        AwesomePolygon poly = polygon("Parcela", SQUARE);
        AwesomePolygon part = poly.split(0, 2);
        TestApp.idle();
        // After the split, both the shortened polygon and the new part must be stored with exactly
        // their in-memory points.
        assertEquals(poly.getPoints(), AwesomePolygon.getPolygonFromDB(mApp, poly.getId(), -1).getPoints());
        assertEquals(part.getPoints(), AwesomePolygon.getPolygonFromDB(mApp, part.getId(), -1).getPoints());
    }

    @Test
    public void bulkInsertThatFailsMidwayKeepsNoRow() {
        AwesomePolygon poly = new AwesomePolygon();
        ContentValues[] values = new ContentValues[3];
        for (int i = 0; i < 3; i++) {
            values[i] = new AwesomePoint(poly, SQUARE[i]).toContentValues(null);
        }
        // the last row lacks its point id
        values[2].remove("point_id");
        // The failing third row makes the whole batch report zero, and none of the first two rows
        // remain.
        assertEquals(0, mApp.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values));
        assertEquals(0, rows("points"));
    }

    @Test
    public void undoingADeleteBringsBackARowWithEmptyColumns() {
        ContentValues cv = new ContentValues();
        // The row is inserted directly with id 77, and the shape column is never set.
        cv.put("polygon_id", 77);
        cv.put("title", "Era");
        cv.put("total_area", "1250.5");
        cv.put("total_perimeter", "141.4");
        mApp.getContentResolver().insert(AwesomeTables.Polygons.CONTENT_URI, cv);
        mApp.clearUndo();

        // The delete writes an undo statement that inserts the row again when it is run.
        AwesomeTables.Polygons.deletePolygon(mApp.getContentResolver(), 77);
        AwesomeTables.execSql(mApp, AwesomeTables.UndoLogs.popLastLog(mApp).statement);
        Cursor c = AwesomeTables.rawQuery(mApp, "SELECT title, total_area, shape FROM polygons WHERE polygon_id=77", null);
        assertTrue(c.moveToFirst());
        assertEquals("Era", c.getString(0));
        assertEquals("1250.5", c.getString(1));
        // A column that was never set comes back null after the undo, not as a default value.
        assertTrue(c.isNull(2));
        c.close();
    }
}
