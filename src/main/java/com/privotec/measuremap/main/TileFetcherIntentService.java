/*
 * Downloads and caches a start map tile and all its descendants down to a maximum zoom, on the
 * service's worker thread. onHandleIntent reads the tile, the zoom range, the map type, the
 * provider and an optional ResultReceiver, then drives a depth-first recursion through
 * downloadTileAndChildren. The download counters and the receiver are fields shared by that
 * recursion and are reset for each intent.
 */
package com.privotec.measuremap.main;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.TileFetcher;

public class TileFetcherIntentService extends IntentService {
    final static String TAG = "TileFetcherIntentService";

    private TileFetcher mTileFetcher;

    private int mMapType;
    private int mMapProvider;

    private int mTilesDownloaded;
    private int mBytesDownloaded;
    private int mTilesToDownload;

    private ResultReceiver mReceiver;

    public TileFetcherIntentService() {
        super("TileFetcherIntentService");
    }

    public TileFetcherIntentService(String name) {
        super(name);
        mTileFetcher = new TileFetcher(getApplication());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Missing extras come back as -1, and a missing coordinate or zoom skips the download
        // below.
        mMapType = intent.getIntExtra("mapType", -1);
        mMapProvider = intent.getIntExtra("mapProvider", -1);
        int x = intent.getIntExtra("x", -1);
        int y = intent.getIntExtra("y", -1);
        int zoom = intent.getIntExtra("zoom", -1);
        int maxZoom = intent.getIntExtra("maxZoom", -1);

        mReceiver = intent.getParcelableExtra("receiver");

        // The system creates the service through the no-argument constructor
        if (mTileFetcher == null) {
            mTileFetcher = new TileFetcher(getApplication());
        }

        if (x != -1 && y != -1 && zoom != -1 && maxZoom != -1) {
            mBytesDownloaded = 0;
            mTilesDownloaded = 0;
            // Resetting the counters keeps totals from an earlier intent out of this run's
            // progress reports, and the computed total is the denominator those reports carry.
            mTilesToDownload = getTotalTilesToDownload(zoom, maxZoom);
            downloadTileAndChildren(x, y, zoom, maxZoom);
        }
    }

    /**
     * Sums 4^i for i up to (toZoom - fromZoom). For example, zoom 10 to 12 gives 1 + 4 + 16 = 21.
     * The maxZoom level itself is counted, as downloadTileAndChildren fetches it.
     */
    static int getTotalTilesToDownload(int fromZoom, int toZoom) {
        int total = 0;
        int limit = toZoom - fromZoom;
        for (int i = 0; i <= limit; i++) {
            // The double from Math.pow is narrowed back to int by the compound assignment.
            total += Math.pow(4, i);
        }

        return total;
    }

    private long downloadTileAndChildren(int x, int y, int zoom, int maxZoom) {
        mBytesDownloaded += mTileFetcher.downloadAndCache(
                AwesomeMixedTileProvider.getUrl(
                        mMapType, mMapProvider, x, y, zoom));
        mTilesDownloaded++;

        // Reports after the 1st, 21st, 41st tile and so on, so the final tile is reported only
        // when its count falls on that step.
        if (mTilesDownloaded%20 == 1) {
            publishProgress(mTilesDownloaded, mTilesToDownload, mBytesDownloaded);
        }

        // The four children at the next zoom double each coordinate and add 0 or 1, e.g. tile (3,
        // 5) at zoom 10 gives (6, 10), (7, 10), (6, 11) and (7, 11) at zoom 11, each fully
        // descended before the next.
        if (zoom < maxZoom) {
            // Each child adds its own bytes to mBytesDownloaded
            downloadTileAndChildren(x * 2, y * 2, zoom + 1, maxZoom);
            downloadTileAndChildren(x * 2 + 1, y * 2, zoom + 1, maxZoom);
            downloadTileAndChildren(x * 2, y * 2 + 1, zoom + 1, maxZoom);
            downloadTileAndChildren(x * 2 + 1, y * 2 + 1, zoom + 1, maxZoom);
        }

        return mBytesDownloaded;
    }

    private void publishProgress(int downloaded, int totalToDownload, long bytesDownloaded) {
        if (mReceiver != null) {
            Bundle b = new Bundle();
            b.putInt("downloaded", downloaded);
            b.putInt("totalToDownload", totalToDownload);
            b.putLong("bytesDownloaded", bytesDownloaded);
            // Nothing is sent when the intent carried no receiver.
            mReceiver.send(601, b);
        }
    }
}
