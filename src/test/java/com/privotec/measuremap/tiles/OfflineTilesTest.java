/*
 * These tests check tile storage: an MBTiles file read by MBTilesOfflineProvider, OfflineArea and
 * AwesomeTile rows saved and loaded again through ActiveAndroid, and TileFetcher.downloadData
 * against a server that never answers. Each test gets an app with a map from TestApp.withMap().
 * Tile workers from earlier tests may still write to the same database, so counts are filtered by
 * URL.
 */
package com.privotec.measuremap.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.custom.BoundingBox;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.OfflineArea;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An .mbtiles layer, and offline areas and cached tiles kept through ActiveAndroid. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

    /**
     * The bytes begin like a PNG signature but are not a full image. Tests only compare them byte
     * for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private App mApp;

    @Before
    public void setUp() {
        mApp = TestApp.withMap();
    }

    @Test
    public void mbtilesLayerReadsMetadataAndFlipsRows() {
        // Builds a minimal MBTiles file by hand in the cache dir: a name/value metadata table and
        // a tiles table keyed by zoom, column and row.
        File f = new File(mApp.getCacheDir(), "valencia.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds are west,south,east,north and center is lon,lat,zoom, as the getters below read
        // them back.
        String[][] meta = {{"name", "Valencia"}, {"type", "overlay"}, {"version", "1.1"},
                {"bounds", "-0.5,39.3,-0.2,39.6"}, {"center", "-0.37,39.47,12"},
                {"minzoom", "10"}, {"maxzoom", "12"}};
        for (String[] m : meta) {
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        }
        // (39.47, -0.37) lies in XYZ tile 2043/1558 at zoom 12, which is TMS row 4095 - 1558
        db.execSQL("INSERT INTO tiles VALUES (12, 2043, 2537, ?)", new Object[]{PNG});
        db.close();

        // Adding the layer also puts exactly one TileOverlay on the map.
        MBTilesOfflineProvider layer = mApp.addMBTilesLayer(f);
        TestApp.idle();

        assertEquals("Valencia", layer.getName());
        assertEquals("overlay", layer.getType());
        assertEquals(10, layer.getMinZoomLevel(), 0);
        assertEquals(12, layer.getMaxZoomLevel(), 0);
        assertEquals(new LatLng(39.47, -0.37), layer.getCenter());
        BoundingBox b = layer.getBounds();
        assertEquals(39.6, b.getLatNorth(), 0);
        assertEquals(-0.2, b.getLonEast(), 0);
        assertEquals(39.3, b.getLatSouth(), 0);
        assertEquals(-0.5, b.getLonWest(), 0);
        assertTrue(layer.contains(new LatLng(39.47, -0.37)));
        assertFalse(layer.contains(new LatLng(39.47, -0.1)));

        // getTile takes XYZ rows. Row 1558 flips to the stored 2537, while asking for 2537 flips
        // to 1558, where nothing is stored.
        assertArrayEquals(PNG, layer.getTile(2043, 1558, 12).data);
        assertNull(layer.getTile(2043, 2537, 12));
        assertEquals(1, mApp.mMap.getAdded(TileOverlay.class).size());

        // remove() must both take the overlay off the map and delete the file.
        assertTrue(layer.remove());
        TestApp.idle();
        assertTrue(mApp.mMap.getAdded(TileOverlay.class).isEmpty());
        assertFalse(f.exists());
    }

    @Test
    public void offlineAreaIsSavedAndFoundAgain() {
        OfflineArea area = new OfflineArea();
        area.name = "Huerta";
        area.mapType = 1;
        area.zoom = 10;
        area.maxZoom = 12;
        area.progress = 100;
        // A fixed millisecond value, so the loaded timestamp can be compared exactly.
        area.timestamp = new Date(1500000000000L);
        area.setBounds(new LatLngBounds(new LatLng(39.3, -0.5), new LatLng(39.6, -0.2)));
        area.setCenter(new LatLng(39.47, -0.37));
        area.save();

        List<OfflineArea> areas = OfflineArea.getAreas();
        assertEquals(1, areas.size());
        OfflineArea back = areas.get(0);
        assertEquals(area.getId(), back.getId());
        assertEquals("Huerta", back.name);
        assertEquals(12, back.maxZoom);
        assertEquals(area.timestamp, back.timestamp);
        assertEquals(area.getBounds(), back.getBounds());
        assertEquals(new LatLng(39.47, -0.37), back.getCenter());

        // one tile at zoom 10 and its children down to 12: 1 + 4 + 16 distinct tiles
        List<String> urls = back.generateTileUrls(511, 388, 12, 1);
        // A list size alone would pass with repeats. The set size checks that all 21 are distinct.
        assertEquals(21, urls.size());
        assertEquals(21, new HashSet<>(urls).size());
    }

    @Test
    public void cachedTileIsSavedAndFoundAgain() {
        // The URL is the key the tile is later found by.
        String url = AwesomeMixedTileProvider.getUrl(1, 0, 2043, 1558, 12, 2);
        // One second before the save, so findRecent(before) surely includes the new row.
        long before = System.currentTimeMillis() - 1000;
        AwesomeTile.saveNewTile(url, 0, 1, 2043, 1558, 12, 512, 512, PNG);

        AwesomeTile tile = AwesomeTile.findTile(url);
        assertEquals(2043, tile.x);
        assertEquals(1558, tile.y);
        assertArrayEquals(PNG, tile.getData());
        assertArrayEquals(PNG, AwesomeTile.getTile(url, 512, 512).data);
        // tile workers of earlier tests' maps may still be caching tiles of their own
        assertEquals(1, AwesomeTile.findRecent(before).stream().filter(t -> url.equals(t.url)).count());
        // A tile saved just now must not count as old, and it reports itself valid.
        assertTrue(AwesomeTile.findOld().isEmpty());
        assertTrue(tile.isValid());

        // saving new data again updates the same row
        byte[] newer = {9, 9};
        // The found row is passed in, so the count stays at one and only its data changes.
        AwesomeTile.updateTileData(tile, url, 0, 1, 2043, 1558, 12, 512, 512, newer);
        assertEquals(1, AwesomeTile.findRecent(before).stream().filter(t -> url.equals(t.url)).count());
        assertArrayEquals(newer, AwesomeTile.findTile(url).getData());
    }

    @Test
    public void aTileServerThatNeverAnswersGivesNoTile() throws Exception {
        // it takes the connection but sends nothing
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bound to a free loopback port with backlog 1, the socket lets the connection
            // complete in the OS queue without accept(), and then nothing is sent.
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/14/8178/6234.png";
            // Run on a daemon thread so a hang cannot keep the JVM alive. get must give null
            // within 30 s, so downloadData has to give up by itself and return no data rather than
            // throw.
            FutureTask<byte[]> download = new FutureTask<>(() -> TileFetcher.downloadData(url));
            Thread worker = new Thread(download);
            worker.setDaemon(true);
            worker.start();
            assertNull(download.get(30, TimeUnit.SECONDS));
        }
    }
}
