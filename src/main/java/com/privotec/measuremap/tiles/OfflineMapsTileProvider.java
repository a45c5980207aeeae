/*
 * Serves map tiles bundled as PNG assets at map/z/x/y.png, for zoom levels 8 to 14. getTile flips
 * y, checks the tile against a fixed inclusive rectangle of tile indices for its zoom, then reads
 * the asset into a byte array. Tiles outside the table get NO_TILE; a failed read returns null and
 * is logged.
 */
package com.privotec.measuremap.tiles;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.SparseArray;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OfflineMapsTileProvider implements TileProvider {

    private static final String TAG = "OfflineMapsTileProvider";
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Each Rect holds inclusive tile bounds in flipped coordinates: left and right bound x, top
     * and bottom bound y. At zoom 9, x 270 to 271 and y 361 to 363 are accepted.
     */
    private static final SparseArray<Rect> TILE_ZOOMS = new SparseArray<Rect>() {{
        put(8, new Rect(135, 180, 135, 181));
        put(9, new Rect(270, 361, 271, 363));
        put(10, new Rect(541, 723, 543, 726));
        put(11, new Rect(1082, 1447, 1086, 1452));
        put(12, new Rect(2165, 2894, 2172, 2905));
        put(13, new Rect(4330, 5789, 4345, 5810));
        put(14, new Rect(8661, 11578, 8691, 11621));
    }};

    private App app;
    private AssetManager mAssets;

    public OfflineMapsTileProvider(App app, AssetManager assets) {
        this.app = app;
        this.mAssets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        Tile tile;
        // The flip happens before the range check and the file name, so both the table and the
        // asset paths use flipped rows.
        y = fixYCoordinate(y, z);
        if (hasTile(x, y, z)) {
            byte[] image = readTileImage(x, y, z);
            tile = (image == null) ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
        } else {
            // Any zoom with no entry, or any tile outside its rectangle, takes this path.
            return TileProvider.NO_TILE;
        }
        if (tile == null){
            Logger.i(TAG, "GM tile not found!");
        }
        return tile;
    }

    private boolean hasTile(int x, int y, int z) {
        Rect range = TILE_ZOOMS.get(z);
        return range != null && range.left <= x && x <= range.right && range.top <= y && y <= range.bottom;
    }

    private int fixYCoordinate(int y, int z) {
        // Example: at z 8 there are 256 rows, so y 75 becomes 180.
        int size = 1 << z;
        return size - 1 - y;
    }

    private byte[] readTileImage(int x, int y, int z) {
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {
            in = mAssets.open(getTileFilename(x, y, z));
            buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[BUFFER_SIZE];
            // Reads 16 KB chunks until read returns -1, however large the asset.
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();

            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (Exception ignored) {
            }
            if (buffer != null) try {
                buffer.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private String getTileFilename(int x, int y, int z) {
        return "map/" + z + "/" + x + "/" + y + ".png";
    }
}
