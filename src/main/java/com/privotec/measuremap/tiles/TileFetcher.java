/*
 * Downloads tile images over HTTP and stores them as AwesomeTile records, and keeps an LRU memory
 * cache of Tile objects keyed by string. downloadAndCache fetches the bytes, then updates the
 * record already stored for that URL or a new one. clearCache, flushCache and closeCache each
 * start a background CacheAsyncTask with a message code; only MESSAGE_CLEAR has a case in its
 * switch, which empties the memory cache and deletes every AwesomeTile row.
 */
package com.privotec.measuremap.tiles;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.activeandroid.query.Delete;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.Tile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TileFetcher {

    private static final String TAG = "TileFetcher";
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private App app;
    /**
     * sizeOf measures entries in kilobytes, so the cache limit is also in kilobytes.
     */
    private LruCache<String, Tile> mMemoryCache;
    public TileFetcher(App app){
        this.app = app;
        init();
    }

    private void init() {
        // 10 * 1024 in kilobyte units gives a limit of about 10 MB of tile data.
        mMemoryCache = new LruCache<String, Tile>(DEFAULT_MEM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Tile tile) {
                // Example: 3000 bytes gives 2 KB; 500 bytes rounds down to 0 and is counted as 1,
                // so each entry costs at least 1.
                int size = getValueSize(tile) / 1024;
                return (size == 0) ? 1 : size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Tile oldValue, Tile newValue) {
            }
        };
    }

    public int getValueSize(Tile value) {
        try {
            // A null tile or tile with no data measures 0.
            if (value != null && value.data != null) {
                return value.data.length;
            }
        } catch (Exception e) {
            // NoOp
        }
        return 0;
    }

    protected static final int DEFAULT_MEM_CACHE_SIZE = 10 * 1024;

    private static final int BUFFER_SIZE = 4 * 1024;

    /** A server that stalls fails the tile after this long, so it does not hold the lock forever. */
    private static final int TIMEOUT = 10 * 1000;


    public Tile getTileFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Static synchronized, so downloads run one at a time on the class lock. A failed download
     * returns null and leaves the stored records unchanged.
     */
    public static synchronized AwesomeTile downloadAndCache(String tile_url, int map_provider, int type,
                                              int x, int y, int z, int tile_width, int tile_height) {
        byte[] image = downloadData(tile_url);
        AwesomeTile tile = null;
        if(image != null) {
            // Reusing the record found for the URL makes a repeated download update it instead of
            // adding a second one.
            tile = AwesomeTile.findTile(tile_url);
            if (tile == null) {
                tile = new AwesomeTile();
            }
            AwesomeTile.updateTileData(tile, tile_url, map_provider, type, x, y, z, tile_width, tile_height, image);
        }
        return tile;
    }

    public static byte[] downloadData(String tile_url) {
        byte[] tile = null;
        try {
            long s = System.currentTimeMillis();
            BufferedInputStream in = null;
            ByteArrayOutputStream bytesOut = null;
            // The cast holds for http and https URLs; any other scheme throws, and the outer catch
            // turns that into a null result.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(tile_url).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            // The same limit applies to connecting and to each read.
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            try {
                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                // Any status other than 200 leaves the result null.
                if (response == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    bytesOut = new ByteArrayOutputStream();
                    final BufferedOutputStream out = new BufferedOutputStream(bytesOut);
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead = 0;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    // Closing the buffered stream flushes its last bytes into bytesOut; without it
                    // toByteArray could miss the tail of the image.
                    out.close();
                    bytesOut.close();
                    tile = bytesOut.toByteArray();
                    Logger.i(TAG, "Download tile data complete: time=" + (System.currentTimeMillis() - s));
                }
            } finally {
                // Runs on every path so the connection and streams are released; closing a
                // ByteArrayOutputStream a second time has no effect.
                urlConnection.disconnect();
                if(in != null) {
                    in.close();
                }
                if(bytesOut != null) {
                    bytesOut.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including a timeout, is printed and gives a null result.
            e.printStackTrace();
        }
        return tile;
    }

    /**
     * Returns the number of bytes copied and leaves both streams open.
     */
    public static long copy(BufferedInputStream from, BufferedOutputStream to) throws IOException {
        long total = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = from.read(buffer)) != -1) {
            to.write(buffer, 0, bytesRead);
            total += bytesRead;
        }
        return total;
    }

    protected void clearCacheInternal() {
        mMemoryCache.evictAll();
        // Removes every AwesomeTile row, not just those cached in memory.
        new Delete().from(AwesomeTile.class).execute();
    }

    public void clearCache() {
        // Runs the clear off the calling thread through AsyncTask.
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    protected class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // Only the first parameter is read; the other codes fall through and the task ends
            // without work.
            switch (params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
            }
            return null;
        }
    }
}
