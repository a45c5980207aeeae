/*
 * Checks that points get the elevation that StandInServices reports for their coordinates, and
 * that the map's tile provider serves a tile of the colour StandInServices gives for the chosen
 * map type and provider. StandInServer is started once for the whole class. Altitude lookups
 * finish later on another thread, so the tests either poll the points' altitude fields or wait on
 * a queue that the callback fills, each for at most about ten seconds.
 */
package com.privotec.measuremap.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.standin.StandInServer;
import com.privotec.standin.StandInServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Points get their altitude from the elevation service; the map's tiles come from the tile servers. */
@RunWith(RobolectricTestRunner.class)
public class ElevationAndTilesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Every expected value below comes from StandInServices, so the server has to be running
        // before the first test of the class.
        StandInServer.start();
    }

    @Test
    public void addedPointsGetTheTerrainAltitude() throws Exception {
        App app = TestApp.withMap();
        AwesomePolygon poly = new AwesomePolygon();
        app.mGeometries.add(poly);
        LatLng[] corners = {new LatLng(39.47, -0.377), new LatLng(39.47, -0.374), new LatLng(39.4725, -0.3755)};
        for (LatLng c : corners) {
            poly.addPoint(c);
        }
        for (int i = 0; i < corners.length; i++) {
            // The index is expected to follow the order of addPoint, so points.get(i) is the point
            // made from corners[i].
            AwesomePoint p = poly.points.get(i);
            // Polls up to 100 times at 100 ms, about 10 s, while the altitude is still 0. A corner
            // whose true elevation were 0 would only use up the full wait; the assert below still
            // decides the result.
            for (int wait = 0; p.altitude == 0 && wait < 100; wait++) {
                Thread.sleep(100);
            }
            assertEquals(StandInServices.elevation(corners[i].latitude, corners[i].longitude), p.altitude, 1e-6);
        }
    }

    @Test
    public void tilesShowTheChosenProviderAndType() throws Exception {
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        TestApp.idle();
        App app = (App) activity.getApplication();
        // The tile is requested at the camera's current zoom, cast down to a whole level, for
        // example 15.7 becomes 15.
        int zoom = (int) app.mMap.getCameraPosition().zoom;
        app.setMapType(1);
        assertTile(app.mTileProvider.getTile(1, 1, zoom), StandInServices.colour("s"));
        // The second tile comes from the same getTile call after the provider switch, so a
        // different colour shows that the switch took effect.
        app.setMapProvider(activity, AwesomeMixedTileProvider.PROVIDER_OSM);
        assertTile(app.mTileProvider.getTile(1, 1, zoom), StandInServices.colour("osm"));
    }

    private static void assertTile(Tile tile, int rgb) {
        // The tile must decode as an image whose width equals the width the Tile declares.
        Bitmap b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(tile.width, b.getWidth());
        // getPixel returns ARGB, so the expected colour is made opaque: 0xFF000000 | 0x336699
        // gives 0xFF336699. Only the centre pixel is checked.
        assertEquals(0xFF000000 | rgb, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    /** Points 100 m apart along a line, which look up no altitude of their own. */
    private static List<BasePoint> line(int n) {
        AwesomePolygon poly = new AwesomePolygon();
        List<BasePoint> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each point is 0.001° further north and further east than the one before it, so i = 2
            // gives (39.472, -0.375).
            points.add(new AwesomePoint(poly, new LatLng(39.47 + i * 0.001, -0.377 + i * 0.001), BasePoint.NO_FIRST_ALTITUDE));
        }
        return points;
    }

    @Test
    public void theCallerHearsWhenTheAltitudesAreIn() throws Exception {
        TestApp.withMap();
        List<BasePoint> points = line(3);
        BlockingQueue<BasePoint[]> fetched = new LinkedBlockingQueue<>();
        // The callback queues the points only on success, so a failed lookup leaves the queue
        // empty and the test below fails.
        AltitudeGetter.updateElevationAsync(points, (success, got) -> {
            if (success) {
                fetched.add(got);
            }
        });
        BasePoint[] got = fetched.poll(10, TimeUnit.SECONDS);
        // The callback must hand back the very points it was given, in the same order.
        assertEquals(points, Arrays.asList(got));
        assertEquals(StandInServices.elevation(39.47, -0.377), got[0].altitude, 1e-6);
    }

    @Test
    public void everyPointOfALongLineGetsItsAltitude() throws Exception {
        TestApp.withMap();
        // With 600 points, every one of them must still end with its own elevation. The loop stops
        // when no point still holds NO_FIRST_ALTITUDE, or after 100 polls of 100 ms.
        List<BasePoint> points = line(600);
        AltitudeGetter.updateElevationAsync(points, null);
        for (int wait = 0; wait < 100 && points.stream().anyMatch(p -> p.altitude == BasePoint.NO_FIRST_ALTITUDE); wait++) {
            Thread.sleep(100);
        }
        for (BasePoint p : points) {
            assertEquals(StandInServices.elevation(p.latitude, p.longitude), p.altitude, 1e-6);
        }
    }
}
