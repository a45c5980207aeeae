/*
 * These Robolectric tests drive the main activity and the offline-maps activity through menu and
 * button clicks. They cover unlocking extra map providers by purchase, switching the map type,
 * restoring a cloud purchase record, downloading, updating and cancelling offline areas, and the
 * adapter's row notifications. Each test starts from a fresh BaseMainActivity centred at zoom 14.
 * The tests wait by polling the AwesomeTile cache with TestApp.idle() and sleeps, not by
 * callbacks. downloadArea sets mOffliner, which row() reads, so row() can only be used after
 * downloadArea; service intents it returns are run by calling onHandleIntent directly.
 */
package com.privotec.measuremap.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.adapter.BaseAdapter;
import com.privotec.measuremap.adapter.MapOfflinerListAdapter;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.inapppurchase.Purchase;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.main.MapOfflinerActivity;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.OfflineArea;
import com.privotec.measuremap.model.TileCoordinates;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;
import com.privotec.standin.StandInServer;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Map providers and the extra-maps purchase, offline areas, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MapProvidersOfflineTest {

    /**
     * A new activity for every test, built in start().
     */
    private BaseMainActivity mMain;
    private App mApp;
    /**
     * Set only by downloadArea, so it stays null in tests that never open the offline screen.
     */
    private MapOfflinerActivity mOffliner;

    /**
     * Runs once for the class, so every test shares the one StandInServer started here.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void start() {
        mMain = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        TestApp.idle();
        mApp = (App) mMain.getApplication();
        // Every test begins at (39.47, -0.377) at zoom 14, which is why the tile waits below match
        // zoom 14.
        mApp.focusOnPoint(new LatLng(39.47, -0.377), 14, false);
    }

    /**
     * Counts every cached tile row, not only those of one map, so it is used only to see whether
     * the count has stopped changing.
     */
    private static int cachedTiles() {
        return new Select().from(AwesomeTile.class).execute().size();
    }

    /** Waits until the main map cached a tile at zoom 14 fetched from a URL with this part. */
    private void awaitCachedTileFrom(String urlPart) throws InterruptedException {
        // Polls at most 200 times with a 50 ms sleep, so about 10 s plus idle time, then fails.
        // The match is a substring, so the part can name both the host and the layer.
        for (int i = 0; i < 200; i++) {
            TestApp.idle();
            for (AwesomeTile t : new Select().from(AwesomeTile.class).<AwesomeTile>execute()) {
                if (t.zoom == 14 && t.url.contains(urlPart)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no tile from " + urlPart);
    }

    @Test
    public void extraMapsNeedAVerifiedPurchaseAndChangeTheTiles() throws Exception {
        // The default provider must first have cached a road tile (lyrs=m), so the later OSM wait
        // shows a real change of source.
        awaitCachedTileFrom("google.com/vt/lyrs=m");
        shadowOf(mMain).clickMenuItem(R.id.action_map_providers);
        TestApp.idle();
        View buy = ShadowDialog.getLatestDialog().findViewById(R.id.map_extension_purchase_btn);
        // The button sits two parents below the RecyclerView. That list has 2 items, and after
        // unlocking the second is titled OpenStreetMap.
        RecyclerView list = (RecyclerView) buy.getParent().getParent();
        assertEquals(2, list.getAdapter().getItemCount());
        buy.performClick();
        TestApp.idle();
        // The test has no billing service, so the buy click ends in this toast and the maps stay
        // locked.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Billing service unavailable"));
        assertFalse(mMain.isExtraMapsPurchased());

        // a purchase not made from this device stays locked; the test's own one unlocks
        Inventory inventory = new Inventory();
        // The payload "other-device" differs from the one saved in private prefs, so
        // verifyAndSavePurchase rejects this purchase.
        inventory.addPurchase(new Purchase(BuildConfig.SKU_EXTRA_MAPS, "other-device", "order-1"));
        mMain.verifyAndSavePurchase(inventory);
        assertFalse(mMain.isExtraMapsPurchased());
        // This is the payload stored for this install. A purchase carrying it is the one that
        // verifies.
        String payload = mApp.privatePrefs.getString(PrivatePrefs.KEY_DEVELOPER_PAYLOAD, null);
        inventory.addPurchase(new Purchase(BuildConfig.SKU_EXTRA_MAPS, payload, "order-2"));
        mMain.verifyAndSavePurchase(inventory);
        assertTrue(mMain.isExtraMapsPurchased());
        TestApp.idle();
        // After unlocking, the list is rebound without its purchase button.
        assertNull(list.findViewById(R.id.map_extension_purchase_btn));
        assertEquals("OpenStreetMap", ((TextView) list.getChildAt(1).findViewById(R.id.map_extension_title)).getText());

        // Clicking the OSM row saves PROVIDER_OSM as the current tile provider in private prefs.
        list.getChildAt(1).performClick();
        assertEquals(AwesomeMixedTileProvider.PROVIDER_OSM, mApp.privatePrefs.getInt(PrivatePrefs.KEY_CURRENT_TILE_PROVIDER, 0));
        // A small move north makes the map ask for new tiles, and these must now be cached from an
        // OSM zoom-14 URL.
        mApp.focusOnPoint(new LatLng(39.48, -0.377), 14, false);
        awaitCachedTileFrom("tile.openstreetmap.org/14/");
    }

    @Test
    public void theMapTypeSettingShowsWhatIsDrawnAndSwitchesTheTilesInPlace() throws Exception {
        awaitCachedTileFrom("google.com/vt/lyrs=m");
        // until the map holds its tiles and asks for no more
        TileOverlay overlay = mApp.mMap.getAdded(TileOverlay.class).get(0);
        // Polls up to 100 times, 300 ms apart, until the overlay holds tiles and two counts in a
        // row match. n starts at -1, so the first pass never looks stable. The expression n != (n
        // = cachedTiles()) compares the old count with the new one and stores the new one.
        for (int i = 0, n = -1; i < 100 && (overlay.getTiles().isEmpty() || n != (n = cachedTiles())); i++) {
            Thread.sleep(300);
        }
        shadowOf(mMain).clickMenuItem(R.id.action_settings);
        // The settings radio group must show the road map as checked, since that is what is drawn.
        RadioGroup types = (RadioGroup) mMain.findViewById(R.id.setting_rg_kind_map);
        assertEquals(R.id.btn_map, types.getCheckedRadioButtonId());
        // without moving the map, its tiles are asked for again in the new type
        types.findViewById(R.id.btn_satellite).performClick();
        // Satellite tiles come from lyrs=s, so finding one at zoom 14 shows the overlay itself was
        // refreshed.
        awaitCachedTileFrom("google.com/vt/lyrs=s");
    }

    @Test
    public void aPurchaseRecordedInTheCloudIsRestoredForTheMainAccount() {
        // The purchase must start locked for the restore to mean anything.
        assertFalse(mMain.isExtraMapsPurchased());
        // the test's own purchase record, under this device's cloud user
        FirebaseDatabase.getInstance().getReference().child("in_app_purchase")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(BuildConfig.SKU_EXTRA_MAPS)
                .child("developerPayload").setValue("payload-1");
        // The account's name is the value expected in KEY_MAIN_ACCOUNT after the second start.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("walker@example.com", "com.google"));
        // the next start finds the main account and the purchase
        mApp.initParse();
        // A second activity is built, and it is this one, not mMain, whose purchase state is
        // checked.
        BaseMainActivity next = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        TestApp.idle();
        assertEquals("walker@example.com", mApp.privatePrefs.getString(PrivatePrefs.KEY_MAIN_ACCOUNT, null));
        assertTrue(next.isExtraMapsPurchased());
    }

    /** Opens the offline maps, frames a new area at zoom 14 and starts it; returns the service's intent. */
    private Intent downloadArea(int extraLevels) {
        shadowOf(mMain).clickMenuItem(R.id.action_offline_maps);
        // The menu click only records the started activity. It is built here from that intent so
        // it gets the same extras.
        mOffliner = Robolectric.buildActivity(MapOfflinerActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        TestApp.idle();
        mOffliner.findViewById(R.id.btn_new_area).performClick();
        TestApp.idle();
        ((SeekBar) mOffliner.findViewById(R.id.max_zoom)).setProgress(extraLevels);
        // The progress set just above counts levels beyond the area's zoom 14, so 1 gives maxZoom
        // 15.
        mOffliner.findViewById(R.id.btn_download).performClick();
        // The click only starts the service. Its intent is returned so each test can run
        // onHandleIntent itself, on the test thread or a worker.
        return shadowOf(mApp).getNextStartedService();
    }

    /**
     * Idles so pending adapter changes apply, then measures and lays the list out at TestApp's
     * size so holders exist. Returns null when a position has no holder.
     */
    private View row(int position) {
        TestApp.idle();
        RecyclerView list = (RecyclerView) mOffliner.findViewById(R.id.offline_list);
        list.measure(0, 0);
        list.layout(0, 0, TestApp.WIDTH, TestApp.HEIGHT);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    @Test
    public void areaDownloadStoresItsTilesAndIsListedFinished() {
        Intent download = downloadArea(1);
        // Runs the whole download synchronously before anything is checked.
        Robolectric.buildIntentService(TileFetcherIntentService.class, download).create().get().onHandleIntent(download);
        TestApp.idle();

        OfflineArea area = OfflineArea.getAreas().get(0);
        assertEquals(-2, area.progress);
        // maxZoom is zoom 14 plus the one extra level.
        assertEquals(15, area.maxZoom);
        // each tile at zoom 14 in the frame and its four children at 15, each stored once
        List<TileCoordinates> roots = TileUtils.getTilesForBounds(area.getBounds(), 14);
        // A set drops any URL shared by two roots. 5 × roots (1 tile at 14 plus its 4 children at
        // 15) only matches if none repeats.
        Set<String> urls = new HashSet<>();
        for (TileCoordinates root : roots) {
            urls.addAll(area.generateTileUrls(root.x, root.y, 15, 1));
        }
        assertEquals(5 * roots.size(), urls.size());
        // area.size must equal the summed data sizes of exactly these stored tiles.
        long bytes = 0;
        for (String url : urls) {
            bytes += AwesomeTile.findTile(url).getDataSize();
        }
        assertEquals(bytes, area.size);
        // Position 0 holds the row with the update button, as the update test uses it, so the
        // single area is at position 1.
        TextView subtitle = (TextView) row(1).findViewById(R.id.subtitle);
        assertTrue(subtitle.getText().toString().contains(mOffliner.getString(R.string.updated_on)));

        // the notification says so and opens this screen
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the area's database id.
        Notification n = shadowOf(nm).getNotification(area.getId().intValue());
        assertEquals(mApp.getString(R.string.download_complete), shadowOf(n).getContentText());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The content intent may carry several intents. The last one is what opens, and it must
        // target MapOfflinerActivity.
        assertEquals(MapOfflinerActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void updatingOldTilesLeavesOnlyTheAreaListed() throws Exception {
        // With no extra levels, only zoom-14 tiles are fetched.
        Intent download = downloadArea(0);
        Robolectric.buildIntentService(TileFetcherIntentService.class, download).create().get().onHandleIntent(download);
        // Setting date_updated to 0 on every tile makes them all old, so getOldCount drops to 0
        // only if the update refreshes each one.
        ActiveAndroid.getDatabase().execSQL("UPDATE Tiles SET date_updated = 0");

        // ButterKnife ignores clicks until a runnable posted by the last one runs; one posted to a
        // view that left the screen (or an earlier test's looper) never does
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The field is static, so the receiver is null. Setting it to true re-enables clicks
        // however earlier tests left it.
        enabled.set(null, true);
        row(0).findViewById(R.id.btn_update).performClick();
        // The update button starts another service intent, which is also run directly.
        Intent update = shadowOf(mApp).getNextStartedService();
        Robolectric.buildIntentService(TileFetcherIntentService.class, update).create().get().onHandleIntent(update);
        assertEquals(0, AwesomeTile.getOldCount());
        // The update reuses the area instead of adding one. The list then holds 2 rows: the update
        // row and that area.
        assertEquals(1, OfflineArea.getAreas().size());
        TestApp.idle();
        assertEquals(2, ((RecyclerView) mOffliner.findViewById(R.id.offline_list)).getAdapter().getItemCount());
    }

    @Test
    public void cancelledDownloadStops() throws Exception {
        // Four extra levels (14 to 18) make a download long enough to cancel in mid-run.
        final Intent download = downloadArea(4);
        final TileFetcherIntentService service = Robolectric.buildIntentService(TileFetcherIntentService.class, download).create().get();
        // The download runs on its own thread so the test thread can watch its progress and cancel
        // it.
        Thread worker = new Thread(() -> service.onHandleIntent(download));
        worker.start();
        // until the row shows the download's progress
        for (int i = 0; i < 500 && (row(1) == null || !((TextView) row(1).findViewById(R.id.subtitle)).getText().toString().contains("%")); i++) {
            Thread.sleep(20);
        }
        assertTrue(((TextView) row(1).findViewById(R.id.subtitle)).getText().toString().contains("%"));
        // Delete asks in a MaterialDialog, and the positive button below confirms it.
        row(1).findViewById(R.id.delete).performClick();
        TestApp.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        TestApp.idle();
        // Waits up to 10 s. A worker still alive after that would mean the cancel did not stop the
        // loop.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(OfflineArea.getAreas().isEmpty());
        // Only the row at position 0 remains once the area is deleted.
        assertEquals(1, ((RecyclerView) mOffliner.findViewById(R.id.offline_list)).getAdapter().getItemCount());
        // far fewer than the 341 tiles of each zoom-14 tile's tree down to 18
        assertTrue(new Select().from(AwesomeTile.class).execute().size() < 341);
    }

    @Test
    public void theCacheUpdateRowPreviewsTheWholeWorldEvenBeforeLayout() {
        OfflineArea update = new OfflineArea();
        update.downloadType = 1;
        MapOfflinerListAdapter adapter = new MapOfflinerListAdapter(mMain, new ArrayList<>(Arrays.asList(update)));
        // a row made and bound ahead of layout, as when the list prefetches while scrolling
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(mMain), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) row.itemView.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        TestApp.idle();
        // framed from -175 to 175 longitude, not the 10 degrees across the date line
        assertEquals(0, map[0].getCameraPosition().target.longitude, 1);
    }

    @Test
    public void theOfflineListTellsEachRowChangeWhereTheRowIs() {
        MapOfflinerListAdapter adapter = new MapOfflinerListAdapter(mMain, new ArrayList<OfflineArea>());
        // The header holds position 0 until it is turned off, so bottom rows are reported from 1.
        adapter.setHeaderViewEnabled(true);
        final List<String> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told.add("+" + positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told.add("-" + positionStart);
            }
        });
        // header, footer, progress: each row where it is
        adapter.setProgressEnabled(true);
        // The footer is also reported at 1, so it sits above the bottom progress row: removing the
        // footer and then the progress gives -1 twice.
        adapter.setFooterViewEnabled(true);
        adapter.setFooterViewEnabled(false);
        adapter.setProgressEnabled(false);
        adapter.setFooterViewEnabled(true);
        adapter.setFooterViewEnabled(false);
        // Top progress goes in at 0, above the header, which moves to 1.
        adapter.setProgressEnabled(true, BaseAdapter.PROGRESS_POSITION_TOP);
        // after the top progress and the header
        adapter.addItem(new OfflineArea());
        // Both removals are at 0: first the top progress, then the header that moved up into its
        // place.
        adapter.setProgressEnabled(false);
        adapter.setHeaderViewEnabled(false);
        // With no header or progress left, the second area follows the first at 1.
        adapter.addItem(new OfflineArea());
        // Traced: progress +1, footer +1, -1, -1, footer +1, -1, top progress +0, item +2 after
        // progress and header, -0, -0, item +1.
        assertEquals(Arrays.asList("+1", "+1", "-1", "-1", "+1", "-1", "+0", "+2", "-0", "-0", "+1"), told);
    }

    @Test
    public void aDownloadCancelledWhileItsProgressGoesOutLeavesNoNotification() {
        Intent download = downloadArea(0);
        // The download id the service was given; -1 would mean the extra is missing.
        final int id = download.getIntExtra(TileFetcherIntentService.EXTRA_DOWNLOAD_ID, -1);
        // the user cancels as the first tile's progress is sent
        download.putExtra(TileFetcherIntentService.EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A ResultReceiver made with a null handler runs onReceiveResult on the sending
                // thread, so this cancel happens inside the service's own progress report.
                TileFetcherIntentService.cancelDownload(mApp, id);
                TestApp.idle();
            }
        });
        Robolectric.buildIntentService(TileFetcherIntentService.class, download).create().get().onHandleIntent(download);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service returns with no notification left under that id.
        assertNull(shadowOf(nm).getNotification(id));
    }
}
