/*
 * Serves Google Maps tiles for the current integer camera zoom and, on API 23 and later, also
 * shows each served tile as a ground overlay drawn by the map. getTile(x, y, zoom) hands loading
 * to the subclass's loadTile and refreshes stale or invalid tiles. It then posts the tile and its
 * bounds to a main-looper handler, which about 400 ms later moves an off-screen overlay to them or
 * adds a new one. The owner must forward the camera callbacks: they set the zoom that gates
 * getTile, pause backdrop posting while the camera moves, and prune off-screen overlays once more
 * than 30 exist. Helpers look tiles up on disk by URL through AwesomeTile, download missing ones,
 * and stitch or crop bitmaps.
 */
package com.privotec.measuremap.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public abstract class BaseTileProvider implements TileProvider {

    protected static final int DEFAULT_MEM_CACHE_SIZE = 10240;
    private static final String TAG = "BaseTileProvider";

    private final BackdropHandler mBackdropHandler;
    /**
     * Static and mutable; each constructor call resets both to 256, and the Tile sizes built in
     * this class read them.
     */
    public static int TILE_WIDTH = 256;
    public static int TILE_HEIGHT = 256;
    /**
     * Built once in the static block below as a fully transparent 256×256 ARGB PNG.
     */
    public final static Tile TRANSPARENT_TILE;
    private LatLngBounds mScreenBounds;
    /**
     * Integer part of the camera zoom, written by onCameraMove and onCameraIdle; getTile serves
     * only requests whose zoom equals it.
     */
    protected int mZoom;
    /**
     * False between onCameraMoveStart and onCameraIdle, which stops getTile from posting backdrops
     * while the camera moves.
     */
    private boolean mCanUpdateBackdrop = true;
    /**
     * Set once in the constructor; true only on API level 23 and above.
     */
    private boolean mBackdropEnabled;

    /**
     * When false, getTile still loads and refreshes tiles but returns null.
     */
    protected boolean mShowTiles = true;
    protected int mMapProvider;
    protected int mMapType;
    protected GoogleMap mMap;
    protected App app;
    protected final int realSize;
    protected final float scale;

    static {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, conf);
        Canvas canvas = new Canvas(bmp);
        // Color 0 is ARGB 0x00000000, so every pixel is fully transparent.
        canvas.drawColor(0);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        TRANSPARENT_TILE = new Tile(TILE_WIDTH, TILE_HEIGHT, stream.toByteArray());
    }

    /**
     * Climbs from the child one zoom level at a time, halving x and y (an odd value first drops
     * its low bit), and reports whether the parent matches at any level above zoom 0. For example,
     * child (5,6,3) visits (2,3,2) and then (1,1,1), so parent (1,1,1) matches. A parent at zoom 0
     * or below, or one at or below the child's zoom, never matches.
     */
    public static boolean isParentOf(TileGroundOverlay parent, TileGroundOverlay child) {
        boolean evenX, evenY;
        int newX = child.x;
        int newY = child.y;

        int parentZoom = child.zoom - 1;

        while (parentZoom > 0) {
            evenX = (newX % 2) == 0;
            evenY = (newY % 2) == 0;

            if (evenX) {
                newX = newX / 2;
            } else {
                newX = ((newX - 1) / 2);
            }

            if (evenY) {
                newY = newY / 2;
            } else {
                newY = ((newY - 1) / 2);
            }

            if (parent.x == newX && parent.y == newY && parent.zoom == parentZoom) {
                return true;
            }

            parentZoom--;

        }

        return false;
    }

    /**
     * Same ancestor walk as the overload above, with the child given as raw coordinates instead of
     * an overlay.
     */
    public static boolean isParentOf(TileGroundOverlay parent, int childX, int childY, int childZoom) {
        boolean evenX, evenY;
        int newX = childX;
        int newY = childY;

        int parentZoom = childZoom - 1;

        while (parentZoom > 0) {
            evenX = (newX % 2) == 0;
            evenY = (newY % 2) == 0;

            if (evenX) {
                newX = newX / 2;
            } else {
                newX = ((newX - 1) / 2);
            }

            if (evenY) {
                newY = newY / 2;
            } else {
                newY = ((newY - 1) / 2);
            }

            if (parent.x == newX && parent.y == newY && parent.zoom == parentZoom) {
                return true;
            }

            parentZoom--;

        }

        return false;
    }

    public BaseTileProvider(App app, GoogleMap map) {

        this.app = app;
        mMap = map;

        // The handler is bound to the main looper, so its overlay work runs on the UI thread even
        // though the map calls getTile off it.
        mBackdropHandler = new BackdropHandler(mMap);

        TILE_HEIGHT = 256;
        TILE_WIDTH = 256;

        realSize = Utils.convertDipToPixels(app, 256f);
        scale = app.getResources().getDisplayMetrics().density;

        mBackdropEnabled = Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Returns the tile's byte length, or 0 when the tile or its data is null.
     */
    public int getValueSize(Tile data) {

        int size = 0;
        try {

            if (data != null && data.data != null)
                size = data.data.length;
        }catch (Exception e) {
        }

        return size;
    }

    /**
     * Entry point called by the map. It returns null when loadTile gives null, when tiles are
     * hidden, when the tile has no bytes, or when any exception is thrown.
     */
    @Override
    public final Tile getTile(int x, int y, int zoom) {

        Tile result = null;

        try {

            final long startTime = System.currentTimeMillis();
            Logger.d(TAG, "getting tile - 0; x=" + x + "; y=" + y + "; zoom=" + zoom);

            final LatLngBounds tileBounds = TileUtils.boundsOfTile(x, y, zoom);
            // Requests for any zoom other than the last camera zoom are dropped without loading.
            // For example, once mZoom is 15, the map's remaining zoom-14 requests return null.
            if (zoom == mZoom) {
                Logger.d(TAG, "getting tile - 1; x=" + x + "; y=" + y + "; zoom=" + zoom);
                AwesomeTile t = loadTile(x, y, zoom);
                Logger.d(TAG, "getTile(P1) - x=" + x + "; y=" + y + "; zoom=" + zoom + " (time=" + (System.currentTimeMillis() - startTime) + ")");

                if (t != null) {

                    // Refresh when the tile is stale and auto-update is on, or whenever the tile
                    // is not valid.
                    if ((t.isOld() && app.mAutoUpdateTiles) || !t.isValid()) {
                        Logger.d(TAG, "updating tile - x=" + x + "; y=" + y + "; zoom=" + zoom);
                        t.updateTile();
                        Logger.d(TAG, "getTile(P2) - x=" + x + "; y=" + y + "; zoom=" + zoom + " (time=" + (System.currentTimeMillis() - startTime) + ")");
                    }

                    if (mShowTiles) {
                        result = t.getTile();
                        Logger.d(TAG, "getTile(P3) - x=" + x + "; y=" + y + "; zoom=" + zoom + " (time=" + (System.currentTimeMillis() - startTime) + ")");
                        if (result.data == null || result.data.length == 0) {
                            result = null;
                        } else if (mBackdropEnabled && mCanUpdateBackdrop && mZoom == zoom && zoom <= 20) {
                            Tile backdrop = new Tile(result.width, result.height, result.data);
                            Message msg =
                                    mBackdropHandler.obtainMessage(0,
                                            new HandlerRequest(x, y, zoom, backdrop, tileBounds));
                            // Handled on the main thread about 400 ms later; onCameraMoveStart
                            // does not cancel messages already queued.
                            mBackdropHandler.sendMessageDelayed(msg, 400);
                        }

                        Logger.d(TAG, "getTile(P4) - x=" + x + "; y=" + y + "; zoom=" + zoom + " (time=" + (System.currentTimeMillis() - startTime) + ")");
                    }
                }

            } else {
                Logger.d(TAG, "getTile - CANCELLED (tile out of bounds)");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    private TileGroundOverlay addBackdrop(int x, int y, int zoom) {
        Tile t = null;
        boolean evenX, evenY;
        int newX = x;
        int newY = y;

        int newZoom = zoom - 1;
        while (newZoom > zoom - 6 && newZoom > 1) {
            evenX = (newX % 2) == 0;
            evenY = (newY % 2) == 0;

            if (evenX) {
                newX = newX / 2;
            } else {
                newX = ((newX - 1) / 2);
            }

            if (evenY) {
                newY = newY / 2;
            } else {
                newY = ((newY - 1) / 2);
            }

            if (newZoom != zoom) {
                String url = getUrl(newX, newY, newZoom);
                AwesomeTile tile = AwesomeTile.findTile(url);
                if (tile != null) {
                    t = tile.getTile();
                    break;
                }
            }

            newZoom--;

        }

        if (t != null) {
            TileUtils.boundsOfTile(newX, newY, newZoom);
        }

        return null;
    }

    private void removeBackdrop(TileGroundOverlay tgo) {
        tgo.groundOverlay.setVisible(false);
    }

    private void removeBackdrop(int x, int y, int zoom) {

        for(TileGroundOverlay tgo: mBackdropHandler.getOverlays()) {

            if(tgo.x == x && tgo.y == y && tgo.zoom == zoom) {
                removeBackdrop(tgo);
                break;
            }
        }
    }

    /**
     * Builds one tile for (x, y, zoom) from its four children at zoom+1. For example, tile
     * (3,5,10) uses (6,10), (7,10), (6,11) and (7,11) at zoom 11. Returns null only if none of the
     * four could be fetched.
     */
    protected Tile getHDTile(final int x, final int y, final int zoom) {

        Tile result = null;

        final long start = System.currentTimeMillis();

        final String topLeftUrl = getUrl(2 * x, 2 * y, zoom+1);
        final String topRightUrl = getUrl(2 * x + 1, 2 * y, zoom+1);
        final String bottomLeftUrl = getUrl(2 * x, 2 * y + 1, zoom+1);
        final String bottomRightUrl = getUrl(2 * x + 1, 2 * y + 1, zoom+1);

        // Each thread writes only its own slot, in the order mergeBitmaps lays them out: 0
        // top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
        final Tile[] parts = new Tile[4];
        // getTile(String, ...) is synchronized on this provider, so the four fetches take turns
        // inside it rather than overlapping.
        Thread t1 = new Thread() {
            public void run() {
                AwesomeTile t = getTileFromFetcher(topLeftUrl, x * 2, y * 2, zoom + 1, true);
                if (t != null) {
                    parts[0] = t.getTile();
                }
            }
        };
        t1.start();

        Thread t2 = new Thread() {
            public void run() {
                AwesomeTile t = getTileFromFetcher(topRightUrl, x * 2 + 1, y * 2, zoom + 1, true);
                if (t != null) {
                    parts[1] = t.getTile();
                }
            }
        };
        t2.start();

        Thread t3 = new Thread() {
            public void run() {
                AwesomeTile t = getTileFromFetcher(bottomLeftUrl, x * 2, y * 2 + 1, zoom + 1, true);
                if (t != null) {
                    parts[2] = t.getTile();
                }
            }
        };
        t3.start();

        Thread t4 = new Thread() {
            public void run() {
                AwesomeTile t = getTileFromFetcher(bottomRightUrl, x * 2 + 1, y * 2 + 1, zoom + 1, true);
                if (t != null) {
                    parts[3] = t.getTile();
                }
            }
        };
        t4.start();

        // join makes each thread's slot write visible here; if the wait is interrupted, the merge
        // goes ahead with whatever slots were filled.
        try {
            t1.join();
            t2.join();
            t3.join();
            t4.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] data = mergeBitmaps(parts);
        if (data != null) {
            result = new Tile(TILE_WIDTH, TILE_HEIGHT, data);
            Logger.i(TAG, "getTile - stage3 zoom=" + zoom + "; x=" + x + "; y=" + y + "     (time=" + (System.currentTimeMillis() - start) + " ms)");
        }

        return result;
    }

    /**
     * Draws up to four parts as a 2×2 grid on a 512×512 ARGB canvas and returns PNG bytes. Returns
     * null when every part is null, which includes an empty array.
     */
    public static byte[] mergeBitmaps(Tile[] parts) {

        boolean allNulls = true;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                allNulls = false;
                break;
            }
        }
        if (allNulls) {
            return null;
        }

        Bitmap tileBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tileBitmap);
        Paint paint = new Paint();

        for (int i = 0; i < parts.length; i++) {
            Bitmap bm;
            // A missing part becomes a blank, transparent 256×256 bitmap, so its quadrant stays
            // empty.
            if (parts[i] == null) {
                bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            } else {
                Tile t = parts[i];
                bm = BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
            }
            // Offsets use each part's own size, so i=3 with a 256-pixel part lands at (256, 256);
            // anything past 512 is clipped by the canvas.
            canvas.drawBitmap(bm, (bm.getWidth()) * (i % 2), (bm.getHeight()) * (i / 2), paint);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes t, divides it into a div × div grid and returns cell (xOffset, yOffset) as JPEG,
     * which drops transparency. For example, a 512-pixel image with div 2 and offsets (1, 0)
     * yields the 256×256 region starting at x=256, y=0. Offsets past the grid make createBitmap
     * throw IllegalArgumentException.
     */
    protected Tile getTilePart(Tile t, int div, int xOffset, int yOffset) {

        Bitmap b = BitmapFactory.decodeByteArray(t.data, 0, t.data.length);

        int cellWidth = b.getWidth() / div;
        int cellHeight = b.getHeight() / div;

        b = Bitmap.createBitmap(b, xOffset * cellWidth, yOffset * cellHeight, cellWidth, cellHeight);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return new Tile(TILE_WIDTH, TILE_HEIGHT, stream.toByteArray());
    }

    /**
     * Like the overload above, but the region starts at the cell corner and has the given width
     * and height, which the returned Tile also reports.
     */
    protected Tile getTilePart(Tile t, int div, int xOffset, int yOffset, int width, int height) {

        Bitmap b = BitmapFactory.decodeByteArray(t.data, 0, t.data.length);

        int cellWidth = b.getWidth() / div;
        int cellHeight = b.getHeight() / div;

        b = Bitmap.createBitmap(b, xOffset * cellWidth, yOffset * cellHeight, width, height);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return new Tile(width, height, stream.toByteArray());
    }

    /**
     * Looks the tile up by URL. An existing record gets the new data plus this provider's map
     * provider and type; otherwise a new record is built and saved. Returns null only when no
     * record existed and newTile gives null.
     */
    protected AwesomeTile addTileToCache(String url, int x, int y, int zoom, Tile t) {

        AwesomeTile tile = AwesomeTile.findTile(url);

        if (tile != null) {
            AwesomeTile.updateTileData(tile, url, mMapProvider, mMapType, x, y, zoom, t.width, t.height, t.data);
        } else {
            tile = newTile(url, x, y, zoom, t);
            if (tile != null) {
                tile.save();
            }
        }

        return tile;
    }

    protected AwesomeTile newTile(String url, int x, int y, int zoom, Tile t) {
        return newTile(url, x, y, zoom, t.width, t.height, t.data);
    }

    /**
     * Each tile created here carries mMapProvider and mMapType as they stand at creation time.
     */
    protected AwesomeTile newTile(String url, int x, int y, int zoom, int width, int height, byte[] data) {
        return AwesomeTile.newTile(url, mMapProvider, mMapType, x, y, zoom, width, height, data);
    }

    protected AwesomeTile getTileFromFetcher(String url, int x, int y, int zoom, boolean downloadIfNotFound) {
        return getTile(url, x, y, zoom, TILE_WIDTH, TILE_HEIGHT, downloadIfNotFound);
    }

    public abstract String getUrl(int x, int y, int zoom);

    /**
     * Synchronized on this provider, so only one lookup or download runs at a time per provider. A
     * disk copy is used whenever one exists, and a download happens only when none exists and
     * downloadIfNotFound is set. A downloaded tile is saved only when app.mIsCacheTile is on;
     * otherwise it is returned unsaved. A null or empty download, or any exception, leaves
     * whatever was found so far, possibly null.
     */
    public synchronized AwesomeTile getTile(String url, int x, int y, int zoom, int width, int height, boolean downloadIfNotFound) {

        AwesomeTile tile = null;
        try {
            Logger.i(TAG, "getTile - " + url);

            // Look the tile up on disk; download it if missing and allowed
            long st = System.currentTimeMillis();

            tile = AwesomeTile.findTile(url);

            if (tile != null)
                Logger.i(TAG, "getting tile FROM DISK time: " + (System.currentTimeMillis() - st) + " ms");

            if (downloadIfNotFound) {
                if (tile == null) {
                    Logger.i(TAG, "getTile DOWNLOAD - " + url);
                    byte[] data = TileFetcher.downloadData(url);
                    if (data != null && data.length > 0) {
                        tile = newTile(url, x, y, zoom, width, height, data);
                        if (tile != null) {
                            if (app.mIsCacheTile) {
                                tile.save();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return tile;
    }

    /**
     * Implemented by subclasses; getTile(x, y, zoom) calls it only when zoom equals mZoom, and a
     * null result makes that call return null.
     */
    public abstract AwesomeTile loadTile(int x, int y, int zoom);

    public void onBeforeMapCleared() {

    }

    /**
     * Forgets every backdrop overlay without calling remove on it, unlike clearBackdropCache, so
     * later backdrops are created fresh.
     */
    public void onMapCleared() {
        mBackdropHandler.clearCache();
    }

    /**
     * Pauses backdrop posting until onCameraIdle.
     */
    public void onCameraMoveStart() {
        mCanUpdateBackdrop = false;
    }

    public void onCameraMove() {
        mScreenBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        // The cast truncates: camera zoom 14.7 gives 14, after which getTile serves only zoom-14
        // requests.
        mZoom = (int) mMap.getCameraPosition().zoom;
    }

    public void onCameraIdle() {

        // Re-reads the zoom and re-enables backdrops, then prunes off-screen overlays when 31 or
        // more exist.
        int zoom = (int) mMap.getCameraPosition().zoom;
        if (zoom > mZoom) {
        }

        mCanUpdateBackdrop = true;
        mZoom = zoom;

        if(mBackdropHandler.getBackdropCount() > 30) mBackdropHandler.cleanCache();
    }

    public void clearTileCache() {
    }

    protected void clearBackdropCache() {
        mBackdropHandler.clearCacheAndRemoveOverlays();
    }

    /**
     * Holds the list of backdrop overlays. Additions, scans and clears are guarded by mLock, but
     * getOverlays and getBackdropCount read the list without it.
     */
    private static class BackdropHandler extends Handler {

        private final ArrayList<TileGroundOverlay> mBackdropOverlays = new ArrayList<TileGroundOverlay>();
        private final Object mLock = new Object();
        private GoogleMap mMap;

        public BackdropHandler(GoogleMap map) {
            super(Looper.getMainLooper());
            mMap = map;
        }

        /**
         * Returns the live list itself, not a copy.
         */
        public ArrayList<TileGroundOverlay> getOverlays() {
            return mBackdropOverlays;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the HandlerRequest posted by getTile; a message without one is ignored.
            HandlerRequest req = (HandlerRequest) msg.obj;
            if (req != null) {
                createGroundOverlay(req.x, req.y, req.zoom, req.tile, req.bounds);
            }
        }

        public int getBackdropCount() {

            return mBackdropOverlays.size();
        }

        /**
         * Runs on the main thread through handleMessage. It reuses the first off-screen overlay by
         * moving it to the new bounds and image. If none is found, or the map rejects the reuse
         * with IllegalArgumentException, it adds a new overlay. handleMessage ignores the returned
         * value.
         */
        private synchronized TileGroundOverlay createGroundOverlay(int x, int y, int zoom, Tile t, LatLngBounds bounds) {

            Logger.i(TAG, "createGroundOverlay - backdrop count = " + mBackdropOverlays.size());

            byte[] data = t.data;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bmp);

            TileGroundOverlay tgo = findReusableGroundOverlay();
            if (tgo == null) {

                createNewOverlay(x, y, zoom, bounds, bd);

            } else {

                try {

                    synchronized (mLock) {

                        // isTaken marks the overlay as being repositioned; cleanCache skips
                        // overlays with it set.
                        tgo.isTaken = true;

                        tgo.x = x;
                        tgo.y = y;
                        tgo.zoom = zoom;

                        GroundOverlay go = tgo.groundOverlay;
                        go.setPositionFromBounds(bounds);
                        go.setImage(bd);

                        tgo.isTaken = false;
                    }

                } catch (IllegalArgumentException ex) {
                    createNewOverlay(x, y, zoom, bounds, bd);
                }
            }

            return tgo;
        }

        private TileGroundOverlay createNewOverlay(int x, int y, int zoom, LatLngBounds bounds, BitmapDescriptor img){

            GroundOverlayOptions options =
                    new GroundOverlayOptions().visible(true).zIndex(zoom)
                            .clickable(false).positionFromBounds(bounds).image(img);

            TileGroundOverlay tgo = new TileGroundOverlay(mMap.addGroundOverlay(options), x, y, zoom);

            synchronized (mLock) {
                mBackdropOverlays.add(tgo);
            }

            return tgo;
        }

        /**
         * Finds an overlay whose bounds lie entirely outside the visible region of the map.
         *
         * @return reusable ground overlay, or null if none is found
         */
        private synchronized TileGroundOverlay findReusableGroundOverlay() {

            TileGroundOverlay tgo = null;
            LatLngBounds overlayBounds;
            // Reads the visible region straight from the map, so this must run on the main thread.
            LatLngBounds screenBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

            synchronized (mLock) {
                Iterator<TileGroundOverlay> backdrops = mBackdropOverlays.iterator();

                while (backdrops.hasNext()) {
                    tgo = backdrops.next();
                    overlayBounds = tgo.groundOverlay.getBounds();
                    // Returns the first non-intersecting overlay in insertion order; isTaken and
                    // isRemoved are not checked here.
                    if (!SphericalUtil.intersects(screenBounds, overlayBounds)) {
                        return tgo;
                    }
                }
            }
            return null;
        }

        /**
         * Removes from both the map and the list each overlay that is neither taken nor removed
         * and whose bounds miss the visible region. On-screen overlays stay, so the count can
         * remain above 30.
         */
        public void cleanCache(){

            TileGroundOverlay tgo;
            LatLngBounds overlayBounds;
            LatLngBounds screenBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

            synchronized (mLock) {
                ListIterator<TileGroundOverlay> backdrops = mBackdropOverlays.listIterator();

                while (backdrops.hasNext()) {
                    tgo = backdrops.next();
                    if(!tgo.isTaken && !tgo.isRemoved) {
                        overlayBounds = tgo.groundOverlay.getBounds();
                        if (!SphericalUtil.intersects(screenBounds, overlayBounds)) {
                            tgo.isRemoved = true;
                            tgo.groundOverlay.remove();
                            // Removing through the iterator keeps the loop from throwing
                            // ConcurrentModificationException.
                            backdrops.remove();
                        }
                    }
                }
            }
        }

        /**
         * Removes every overlay from the map before emptying the list.
         */
        public void clearCacheAndRemoveOverlays() {

            synchronized (mLock) {

                for (TileGroundOverlay backdrop : mBackdropOverlays) {
                    backdrop.groundOverlay.remove();
                }

                mBackdropOverlays.clear();
            }
        }


        /**
         * Empties the list only; the overlays themselves stay on the map.
         */
        public void clearCache() {
            synchronized (mLock) {
                mBackdropOverlays.clear();
            }
        }
    }

    /**
     * Pairs a map overlay with the tile coordinates it currently shows; x, y and zoom change when
     * the overlay is reused.
     */
    static class TileGroundOverlay {
        public TileGroundOverlay(GroundOverlay groundOverlay, int x, int y, int zoom) {
            this.groundOverlay = groundOverlay;
            this.x = x;
            this.y = y;
            this.zoom = zoom;
        }

        public final GroundOverlay groundOverlay;
        public boolean isTaken = false;
        /**
         * Set once cleanCache has removed the overlay from the map.
         */
        public boolean isRemoved = false;
        public int x;
        public int y;
        public int zoom;
    }

    /**
     * Carries one tile and its bounds from getTile to the handler as Message.obj; as an inner
     * class it also holds a reference to its provider.
     */
    private class HandlerRequest {
        final int x;
        final int y;
        final int zoom;
        final Tile tile;
        final LatLngBounds bounds;

        private HandlerRequest(int x, int y, int zoom, Tile tile,
                               LatLngBounds bounds) {
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.tile = tile;
            this.bounds = bounds;
        }
    }
}
