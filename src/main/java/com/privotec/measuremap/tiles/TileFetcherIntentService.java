package com.privotec.measuremap.tiles;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MapOfflinerActivity;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.OfflineArea;
import com.privotec.measuremap.model.TileCoordinates;
import com.privotec.measuremap.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one offline-area download or cache refresh per intent, on the IntentService worker thread.
 * Progress goes to an optional ResultReceiver, an ongoing notification keyed by the area id, and
 * ACTION_UPDATE_DOWNLOAD broadcasts.
 */
public class TileFetcherIntentService extends IntentService {
    static final String TAG="TileFetcherIntentService";

    private App app;
    private SharedPreferences privatePrefs;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private NotificationReceiver nReceiver;
    private ResultReceiver mReceiver;

    /**
     * Total tiles expected for the current intent. It is the divisor for every percentage, so it
     * must be set before the first publishProgress call.
     */
    private int mTilesToDownload;

    private int mTilesDownloaded;
    private long mBytesDownloaded;

    public static final String EXTRA_DOWNLOAD_ID = "download_id";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_UPDATE_TYPE = "updateType";
    
    /**
     * Live downloads keyed by area id. Removing an entry is how a download is cancelled: the
     * download loops poll isCancelled() and stop once the id is gone.
     */
    private SparseArray<OfflineArea> mTasks = new SparseArray<OfflineArea>();

    public static final int TYPE_NO_UPDATE = 0;
    public static final int TYPE_UPDATE_OLD = 1;
    public static final int TYPE_UPDATE_ALL = 2;
    public static final int TYPE_UPDATE_OLD_CACHE = 3;

    private int mUpdateType = TYPE_NO_UPDATE;

    private float scale;
    private int mMapType;
    private int mMapProvider;

	public static final String ACTION_UPDATE_DOWNLOAD = "com.privotec.measuremap.tiles.ACTION_UPDATE_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.privotec.measuremap.tiles.ACTION_CANCEL_DOWNLOAD";

    public TileFetcherIntentService() { this("TileFetcherIntentService"); }
    public TileFetcherIntentService(String name) {
        super(name);
    }

    /**
     * Clears every notification from this app, but only while at least one task is registered.
     */
    private void killTasks() {
        // Cancel the notification
        if (mTasks!=null && mTasks.size()>0) mNotifyManager.cancelAll();
    }
    
    /**
     * The receiver is registered here and unregistered in onDestroy. The two calls must stay
     * paired, or the service leaks the receiver or unregisters one that was never registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        app = (App) this.getApplication();
        privatePrefs = this.getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);

        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent resultIntent = new Intent(this, MapOfflinerActivity.class);
        stackBuilder.addParentStack(MapOfflinerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for all downloads, so
        // every notification opens the same activity.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // Add action receiver
        nReceiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.privotec.measuremap.main.NOTIFICATION_LISTENER");
        intentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
        registerReceiver(nReceiver, intentFilter);
    }

    /**
     * Runs one intent at a time, so the shared counters and mUpdateType are reset per intent and
     * are never touched by two downloads at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Read per intent because the density decides both the tile URL scale and the pixel size
        // of each tile.
        scale = this.getResources().getDisplayMetrics().density;

        // Get the receiver back to send progress updates
        mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        // Update type
        mUpdateType = intent.getIntExtra(EXTRA_UPDATE_TYPE, TYPE_NO_UPDATE);

        // Download tiles
        int did = intent.getIntExtra(EXTRA_DOWNLOAD_ID, -1);
        // A missing area (for example, id -1 when the extra is absent) is only logged. Any
        // notification already posted for that id stays visible.
        OfflineArea dl = OfflineArea.load(OfflineArea.class, did);
        if (dl != null)  {
            // The cache refresh ignores the area's bounds and zoom. It re-fetches every URL that
            // AwesomeTile.findOld() returns, and the area record serves only as the cancel handle
            // and notification id.
            if (mUpdateType == TYPE_UPDATE_OLD_CACHE) {
                List<String> urls = AwesomeTile.findOld();
                if (urls.size() > 0) {
                    // Calculate total size to download
                    mBytesDownloaded = 0;
                    mTilesDownloaded = 0;
                    mTilesToDownload = urls.size();

                    logStart(did);

                    // Set up notification
                    mBuilder.setContentTitle(getString(R.string.updating_offline_maps))
                            .setContentText(getString(R.string.download_in_progress))
                            .setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setProgress(0, 0, true);
                    mNotifyManager.notify(did, mBuilder.build());
                    // Ongoing is set after the first notify. The first indeterminate notification
                    // can still be dismissed, but every later progress update cannot.
                    mBuilder.setAutoCancel(false).setOngoing(true);

                    // Add the current task to the list of download tasks
                    mTasks.put(did, dl);

                    Logger.i(TAG, "Tiles to download - " + mTilesToDownload);

                    updateTiles(urls, dl);

                    // A cancelled or failed run leaves the previous timestamp, so the next refresh
                    // still covers the tiles that were skipped.
                    if (mTilesDownloaded == mTilesToDownload)
                        // only update if it was completed
                        privatePrefs.edit().putLong("last-tiles-update", System.currentTimeMillis()).commit();

                    // If the entry is still present, the run finished without a cancel.
                    // notifyDownloadComplete then also marks the area finished. A cancelled run
                    // removes the notification a progress update may have posted again, and tells
                    // listeners to refresh.
                    if (mTasks.get(did) != null) {
                        notifyDownloadComplete(dl);
                        mTasks.delete(did);
                    } else {
                        mNotifyManager.cancel(did);
                        sendBroadcast(new Intent(ACTION_UPDATE_DOWNLOAD));
                    }

                    logFinish(did);
                } else {
                    // Removes the notification and the record made by updateOldCache when there
                    // is nothing to refresh.
                    mNotifyManager.cancel(did);
                    dl.delete();
                }
            } else {
                mMapType = dl.mapType;
                mMapProvider = dl.mapProvider;

                int minZoom = dl.zoom;
                int maxZoom = dl.maxZoom;
                // Only the tiles at the area's lowest zoom are listed. Deeper zooms are reached by
                // recursing from each of these tiles.
                ArrayList<TileCoordinates> tcs = TileUtils.getTilesForBounds(dl.getBounds(), minZoom);

                // A maxZoom of -1 marks an area without a zoom range. Nothing is downloaded and no
                // notification update is sent.
                if (tcs.size() > 0 && maxZoom != -1) {
                    // Calculate total size to download
                    mBytesDownloaded = 0;
                    mTilesDownloaded = 0;
                    // Each root tile brings its whole subtree. For example, zoom 10 to 12 gives 21
                    // tiles per root, so 6 root tiles give 126.
                    mTilesToDownload = TileUtils.getTilesCount(minZoom, maxZoom) * tcs.size();

                    logStart(did);

                    // Set up notification
                    mBuilder.setContentTitle(getString(R.string.downloading_offline_maps))
                            .setContentText(getString(R.string.download_in_progress))
                            .setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setProgress(0, 0, true);
                    mNotifyManager.notify(did, mBuilder.build());
                    mBuilder.setAutoCancel(false).setOngoing(true);

                    // Add the current task to the list of download tasks
                    mTasks.put(did, dl);

                    Logger.i(TAG, "Tiles to download - " + mTilesToDownload);

                    Iterator<TileCoordinates> tilesIterator = tcs.iterator();
                    SQLiteDatabase db = ActiveAndroid.getDatabase();
                    // All writes share one transaction. Each tile calls yieldIfContendedSafely so
                    // that other database users are not blocked for the whole download.
                    db.beginTransaction();
                    try {
                        while (tilesIterator.hasNext()) {
                            if (isCancelled(dl))
                                // Task was removed/cancelled
                                break;

                            TileCoordinates tc = tilesIterator.next();
                            downloadTileAndChildren(tc.x, tc.y, tc.zoom, maxZoom, dl, db);
                        }
                        // Any exception skips this line, so the catch below marks the transaction
                        // successful itself and keeps the tiles already written. Without that
                        // step, endTransaction would roll them all back.
                        db.setTransactionSuccessful();
                    } catch (Exception ex) {
                        // Keep whatever was downloaded so far; the area is not finished, so it
                        // keeps its progress and is resumed at the next start
                        db.setTransactionSuccessful();
                        mTasks.delete(did);
                    } finally {
                        db.endTransaction();
                    }

                    // Check to see if download was cancelled or failed
                    if (mTasks.get(did) != null) {
                        notifyDownloadComplete(dl);
                        mTasks.delete(did);
                    } else {
                        // A progress update may have posted the notification again after the
                        // cancel removed it
                        mNotifyManager.cancel(did);
                        sendBroadcast(new Intent(ACTION_UPDATE_DOWNLOAD));
                    }

                    logFinish(did);
                }
            }
        } else{
            Logger.i(TAG,"offline are NOT FOUND: ");
        }
    }

    private void logStart(int did) {
        Bundle params = new Bundle();
        params.putString("download_id", ""+did);
        params.putString("tiles_to_download", ""+mTilesToDownload);
        app.logEvent("download_offline_maps_start", params);
    }

    private void logFinish(int did) {
        Bundle params = new Bundle();
        params.putString("download_id", ""+did);
        params.putString("tiles_downloaded", "" + mTilesDownloaded);
        params.putString("bytes_downloaded", "" + mBytesDownloaded);
        app.logEvent("download_offline_maps_finish", params);
    }

    @Override
    public void onDestroy() {
        // Un-register the notification receiver
        super.onDestroy();
        this.unregisterReceiver(nReceiver);
    }

    /**
     * Returns the running byte total across the whole intent, not just the bytes this call added.
     * URLs with no matching tile are skipped and not counted, so a run with such URLs never
     * reaches mTilesToDownload.
     */
    private long updateTiles(List<String> urls, OfflineArea dl) {
        int publishedProgress = 0;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            Iterator<String> tilesIterator = urls.iterator();
            while (tilesIterator.hasNext()) {
                if (isCancelled(dl))
                    // Task was removed/cancelled
                    break;

                String url = tilesIterator.next();
                AwesomeTile tile = AwesomeTile.findTile(url);
                if (tile != null) {
                    tile.updateTile();
                    mBytesDownloaded += tile.dataSize;
                    // Update progress here
                    mTilesDownloaded++;

                    // Progress is sent only when the whole percent changes. For example, 200 tiles
                    // give about one update every 2 tiles rather than one per tile.
                    int progress = (int)((float)mTilesDownloaded/ (float)mTilesToDownload * 100);
                    if (progress != publishedProgress) {
                        publishProgress(dl, mTilesDownloaded, mTilesToDownload, mBytesDownloaded);
                    }
                    publishedProgress = progress;

                    db.yieldIfContendedSafely();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Keep whatever was updated so far
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return mBytesDownloaded;
    }

    /**
     * Downloads a tile and all it's children recursively
     * @param x X coordinate for tile
     * @param y Y coordinate for tile
     * @param zoom Zoom level of tile
     * @param maxZoom Max zoom level the tile will REALLY go to
     * @param dl Model of the area that is being downloaded
     * @param db Database holding the open transaction
     * @return Number of bytes of this tile, or -1 if the download was cancelled
     */
    private long downloadTileAndChildren(int x, int y, int zoom, int maxZoom, OfflineArea dl, SQLiteDatabase db) {
        if (dl == null || isCancelled(dl))
            return -1;
        float tileScale = scale;
        // Above zoom 19 the tile is requested at scale 1, which gives a 256 px tile whatever the
        // screen density.
        if (zoom > 19) tileScale = 1.0f;
        String url = AwesomeMixedTileProvider.getUrl(mMapType, mMapProvider, x, y, zoom, tileScale);
        AwesomeTile tile = null;
        // TYPE_UPDATE_OLD_CACHE matches no case, so the tile stays null and is always downloaded
        // again.
        switch (mUpdateType) {
            case TYPE_NO_UPDATE: {
                tile = AwesomeTile.findTile(url);
                break;
            }
            case TYPE_UPDATE_OLD: {
                tile = AwesomeTile.findTile(url);
                if (tile != null && tile.isOld()) {
                    tile.updateTile();
                }
                break;
            }
            case TYPE_UPDATE_ALL: {
                tile = AwesomeTile.findTile(url);
                if (tile != null) {
                    tile.updateTile();
                }
                break;
            }
        }
        long bytes = 0;
        // Reached both for tiles not yet cached and in the case above. A failed download leaves
        // the tile null, adds 0 bytes, and still counts as done, so the percentage can reach 100.
        if (tile == null) {
            tile = downloadAndCache(url, x, y, zoom, (int)(256 * tileScale), (int)(256 * tileScale));
        }
        if (tile != null) {
            bytes = tile.getDataSize();
            mBytesDownloaded += bytes;
        }
        mTilesDownloaded++;
        db.yieldIfContendedSafely();

        // Publishes on tiles 1, 21, 41 and so on. The first tile always produces an update.
        if (mTilesDownloaded%20 == 1)
            publishProgress(dl, mTilesDownloaded, mTilesToDownload, mBytesDownloaded);
        
        // The four children at the next zoom are (2x, 2y), (2x+1, 2y), (2x, 2y+1) and (2x+1,
        // 2y+1). A cancel stops each child at its first check, so a whole subtree is abandoned
        // quickly.
        if (zoom < maxZoom) {
            downloadTileAndChildren(x * 2, y * 2, zoom + 1, maxZoom, dl, db);
            downloadTileAndChildren(x * 2 + 1, y * 2, zoom + 1, maxZoom, dl, db);
            downloadTileAndChildren(x * 2, y * 2 + 1, zoom + 1, maxZoom, dl, db);
            downloadTileAndChildren(x * 2 + 1, y * 2 + 1, zoom + 1, maxZoom, dl, db);
        }

        return bytes;
    }

    /**
     * Cancels a current download. Will stop any running tasks and remove
     * the notification
     * @param context Context of call or activity
     * @param downloadId Id of offline map to stop downloading
     */
    public static void cancelDownload(Context context, int downloadId) {
        // Send a cancel notification, the service will handle this
        Intent i = new Intent(ACTION_CANCEL_DOWNLOAD);
        i.putExtra(EXTRA_DOWNLOAD_ID, downloadId);
        context.sendBroadcast(i);
    }

    /**
     * Treats an area as cancelled whenever its id is missing from mTasks, including when it was
     * never added.
     */
    private boolean isCancelled(OfflineArea dl) {
        return (mTasks.get(dl.getId().intValue()) == null);
    }
    
    
    
    private AwesomeTile downloadAndCache(String url, int x, int y, int z, int tileWidth, int tileHeight) {
        return TileFetcher.downloadAndCache(url, mMapProvider, mMapType, x, y, z, tileWidth, tileHeight);
    }

    /**
     * The result code 601 and the bundle keys form the contract with the ResultReceiver.
     */
    private void publishProgress(OfflineArea dl, int downloaded, int totalToDownload, long bytesDownloaded) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("downloaded", downloaded);
    	bundle.putInt("totalToDownload", totalToDownload);
    	bundle.putLong("bytesDownloaded", bytesDownloaded);
    	if (mReceiver != null) mReceiver.send(601, bundle);
    	
    	// Create the download notification
    	final int pct = (int)((float)downloaded / totalToDownload * 100.0);
    	// Once progress reaches 100%, the area is marked finished here, and again at the end of
    	// onHandleIntent.
    	if(pct >= 100) {
    		notifyDownloadComplete(dl);
    	} else {
    	    // Persist progress to the database
    	    dl.progress = pct; // Report percentage as progress
    	    dl.size = bytesDownloaded; // Bytes downloaded
    	    dl.save();
    	    
    		mBuilder.setContentText(getString(R.string.download_in_progress)+"... "+pct+"%");
    		mBuilder.setProgress(100, pct, false);
    		mNotifyManager.notify(dl.getId().intValue(), mBuilder.build());

            sendBroadcast(new Intent(ACTION_UPDATE_DOWNLOAD));
    	}
    }
    
    private void notifyDownloadComplete(OfflineArea dl) {
        mBuilder.setContentText(getString(R.string.download_complete));
        mBuilder.setProgress(0, 0, false).setOngoing(false);
        mNotifyManager.notify(dl.getId().intValue(), mBuilder.build());
        // An area stays listed as finished (-2, MapOfflinerListAdapter) with its size and date;
        // the record of a cache refresh (downloadType 1) goes.
        if (dl.downloadType == 1) {
            dl.delete();
        } else {
            dl.progress = -2;
            dl.size = mBytesDownloaded;
            dl.timestamp = new Date();
            dl.save();
        }

        sendBroadcast(new Intent(ACTION_UPDATE_DOWNLOAD));
    }

    public static void updateOldCache(Context ctx, ResultReceiver receiver) {
        OfflineArea dl = new OfflineArea();
        dl.name = ctx.getString(R.string.updating_offline_maps);
        // Marks the record as a cache refresh rather than a bounded area download.
        dl.downloadType = 1;
        // The record is saved first, because its database id becomes the download id and the
        // notification id.
        dl.save();
        int downloadId = dl.getId().intValue();
        NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the download notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
                .setContentTitle(ctx.getString(R.string.updating_offline_maps))
                .setContentText(ctx.getString(R.string.download_in_progress))
                .setSmallIcon(R.mipmap.ic_launcher).setOngoing(false);
        nb.setProgress(0, 0, true);
        notifyManager.notify(downloadId, nb.build());

        // Call the intent that does the actual work
        Intent i = new Intent(ctx, TileFetcherIntentService.class);
        i.putExtra(TileFetcherIntentService.EXTRA_DOWNLOAD_ID, downloadId);
        i.putExtra(TileFetcherIntentService.EXTRA_UPDATE_TYPE, TileFetcherIntentService.TYPE_UPDATE_OLD_CACHE);
        i.putExtra(TileFetcherIntentService.EXTRA_RECEIVER, receiver);
        ctx.startService(i);
    }

    public static void startDownload(Context ctx, OfflineArea dl, int updateType, ResultReceiver receiver) {

        int downloadId = dl.getId().intValue();
        NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the download notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
            .setContentTitle(ctx.getString(R.string.downloading_offline_maps))
            .setContentText(ctx.getString(R.string.download_in_progress))
            .setSmallIcon(R.mipmap.ic_launcher).setOngoing(false);
        nb.setProgress(0, 0, true);
        notifyManager.notify(downloadId, nb.build());

        // Call the intent that does the actual work
        Intent i = new Intent(ctx, TileFetcherIntentService.class);
        i.putExtra(TileFetcherIntentService.EXTRA_DOWNLOAD_ID, downloadId);
        i.putExtra(TileFetcherIntentService.EXTRA_UPDATE_TYPE, updateType);
        i.putExtra(TileFetcherIntentService.EXTRA_RECEIVER, receiver);
        ctx.startService(i);
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
                int did = intent.getIntExtra(EXTRA_DOWNLOAD_ID, -1);
                // Ids below 0, such as a missing extra, are ignored. The worker thread notices the
                // removal at its next isCancelled check.
                if (did >= 0) {
                    // Drop the task and cancel the notification
                    mTasks.delete(did);
                    mNotifyManager.cancel(did);
                }
            } else {
                // Handle any notifications that come in
                String t = intent.getExtras().getString("not_key");
                if (t.trim().contentEquals("REMOVED")) killTasks();
            }
        }
    }


}
