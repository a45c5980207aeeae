/*
 * Runs the offline-maps screen: the area list is refilled from OfflineArea.getAreas on resume and
 * on each ACTION_UPDATE_DOWNLOAD broadcast, and new-area mode swaps the list for a map with a
 * framing overlay. The framed region, the camera's whole zoom and a seek-bar offset give the zoom
 * range and tile estimate, redone whenever the camera, overlay or seek bar changes. download saves
 * a pending OfflineArea and hands it to TileFetcherIntentService with a ProgressReceiver that
 * writes percentages into the listed rows. mMap stays null until onMapReady, so map-dependent
 * steps check it first.
 */
package com.privotec.measuremap.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.MapOfflinerListAdapter;
import com.privotec.measuremap.custom.OfflineMapsOverlayView;
import com.privotec.measuremap.model.OfflineArea;
import com.privotec.measuremap.tiles.TileFetcherIntentService;
import com.privotec.measuremap.tiles.TileUtils;
import com.privotec.measuremap.utils.Constants.OfflineAreaStatus;
import com.privotec.measuremap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline maps: the list of areas with their download state, and a new area made of the
 * region framed on a map, from the map's zoom down to a deeper zoom, downloaded by
 * TileFetcherIntentService. Opened from the main menu and from the download notifications.
 */
public class MapOfflinerActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "MapOfflinerActivity";
    /**
     * Deepest zoom a download may reach; getMaxZoom clamps to it.
     */
    private static final int MAX_ZOOM = 21;

    /**
     * The adapter is given this list instance; reload and ProgressReceiver change it in place and
     * then notify the adapter.
     */
    private final List<OfflineArea> mAreas = new ArrayList<>();
    private MapOfflinerListAdapter mAdapter;
    /**
     * The RecyclerView, held as a View only for the visibility switching in showNewArea.
     */
    private View mList;
    private View mNewArea;
    private View mNewAreaPanel;
    private View mNewAreaBtn;
    private OfflineMapsOverlayView mOverlay;
    private EditText mName;
    private TextView mZoomRange;
    private SeekBar mMaxZoom;
    private MapView mMapView;
    private GoogleMap mMap;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts, including those from
     * updateData, refill the list even while the screen is in the background.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /** Tells an open offline maps screen to list the areas again. */
    public static void updateData(Context ctx) {
        ctx.sendBroadcast(new Intent(TileFetcherIntentService.ACTION_UPDATE_DOWNLOAD));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_offliner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.offline_maps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = (RecyclerView) findViewById(R.id.offline_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MapOfflinerListAdapter(this, mAreas);
        mAdapter.setHeaderViewEnabled(true);
        list.setAdapter(mAdapter);
        mList = list;

        mNewArea = findViewById(R.id.new_area);
        mNewAreaPanel = findViewById(R.id.new_area_panel);
        mNewAreaBtn = findViewById(R.id.btn_new_area);
        mOverlay = (OfflineMapsOverlayView) findViewById(R.id.overlay);
        // The framed bounds depend on the overlay's size, so the estimate is redone after layout;
        // before the first layout its width is 0 and showZoomRange returns early.
        mOverlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                showZoomRange();
            }
        });
        mName = (EditText) findViewById(R.id.area_name);
        mZoomRange = (TextView) findViewById(R.id.zoom_range);
        mMaxZoom = (SeekBar) findViewById(R.id.max_zoom);
        // progress is the number of levels below the map's zoom to include in the download.
        mMaxZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showZoomRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mNewAreaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewArea(true);
            }
        });
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        mMapView = (MapView) findViewById(R.id.map_view);
        // The MapView has to be given the activity's lifecycle calls; onResume forwards the next
        // one.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // is not registered throws.
        registerReceiver(mUpdateReceiver, new IntentFilter(TileFetcherIntentService.ACTION_UPDATE_DOWNLOAD));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        // Refills the list from the stored areas on each return to the screen.
        reload();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // the new area starts from what the main map shows
        App app = (App) getApplication();
        // When app.mMap is null the camera stays at the map's default position.
        if (app.mMap != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(app.mMap.getCameraPosition()));
        }
        // Each time the camera stops, the zoom or framed region may have changed, so the estimate
        // is redone.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                showZoomRange();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves new-area mode; only from the list does it leave the screen.
        if (mNewArea.getVisibility() == View.VISIBLE) {
            showNewArea(false);
        } else {
            super.onBackPressed();
        }
    }

    private void reload() {
        // Refilled from storage, so progress values set by ProgressReceiver are replaced by the
        // stored ones.
        mAreas.clear();
        mAreas.addAll(OfflineArea.getAreas());
        mAdapter.notifyDataSetChanged();
    }

    private void showNewArea(boolean show) {
        mNewArea.setVisibility(show ? View.VISIBLE : View.GONE);
        mNewAreaPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        mList.setVisibility(show ? View.GONE : View.VISIBLE);
        mNewAreaBtn.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private int getMinZoom() {
        // The camera zoom truncated to a whole level, e.g. 14.7 gives 14; the download starts at
        // this level.
        return (int) mMap.getCameraPosition().zoom;
    }

    private int getMaxZoom() {
        // e.g. camera zoom 19 with progress 4 gives min(21, 23) = 21, so the range is 19 to 21.
        return Math.min(MAX_ZOOM, getMinZoom() + mMaxZoom.getProgress());
    }

    /** The region inside the overlay's window, as OfflineMapsOverlayView draws it. */
    private LatLngBounds getFramedBounds() {
        // f is the margin, as a fraction of width and height, left on each side of the window; the
        // top-left corner is (w·f, h·f).
        float f = mOverlay.getOffsetFactor();
        int w = mOverlay.getWidth();
        int h = mOverlay.getHeight();
        // With f at most 0.15 the bottom edge is raised by a further 50 dp; e.g. h = 1000 and f =
        // 0.1 give 900 px minus 50 dp.
        float bottom = h * (1 - f) - (f > 0.15f ? 0 : Utils.convertDipToPixels(this, 50));
        Projection p = mMap.getProjection();
        // The two screen corners become map positions and the builder returns their bounding box.
        return new LatLngBounds.Builder()
                .include(p.fromScreenLocation(new Point((int) (w * f), (int) (h * f))))
                .include(p.fromScreenLocation(new Point((int) (w * (1 - f)), (int) bottom)))
                .build();
    }

    /** Shows the zoom range and how many tiles it takes. */
    private void showZoomRange() {
        // Called from layout, seek-bar and camera callbacks, which can fire before the map exists
        // or the overlay has a size.
        if (mMap == null || mOverlay.getWidth() == 0) {
            return;
        }
        // The number of tiles covering the framed bounds at the minimum zoom, multiplied by
        // TileUtils.getTilesCount over the zoom range.
        int tiles = TileUtils.getTilesCount(getMinZoom(), getMaxZoom())
                * TileUtils.getTilesForBounds(getFramedBounds(), getMinZoom()).size();
        mZoomRange.setText(getString(R.string.zoom_range, getMinZoom(), getMaxZoom(), tiles));
    }

    /** Saves the framed area as pending and starts its download. */
    private void download() {
        if (mMap == null) {
            return;
        }
        App app = (App) getApplication();
        OfflineArea area = new OfflineArea();
        area.name = mName.getText().toString().trim();
        // A blank name gets a numbered default; e.g. with 3 areas listed it is the offline-maps
        // title followed by 4.
        if (area.name.isEmpty()) {
            area.name = getString(R.string.offline_maps) + " " + (mAreas.size() + 1);
        }
        area.mapType = app.getMapType();
        area.mapProvider = app.getMapProvider();
        // The range stored is the one the estimate showed: truncated camera zoom to the clamped
        // maximum.
        area.zoom = getMinZoom();
        area.maxZoom = getMaxZoom();
        area.setBounds(getFramedBounds());
        area.setCenter(mMap.getCameraPosition().target);
        area.progress = OfflineAreaStatus.STATUS_PENDING;
        // Saved before the download starts; the id handed to ProgressReceiver is read after this
        // call.
        area.save();
        TileFetcherIntentService.startDownload(this, area, TileFetcherIntentService.TYPE_NO_UPDATE,
                new ProgressReceiver(area.getId()));
        // The form is cleared and the screen returns to the list view.
        mName.setText(null);
        showNewArea(false);
        reload();
    }

    /** Shows a download's progress (result 601) on its row; it is told on the service's thread. */
    private class ProgressReceiver extends ResultReceiver {
        /**
         * Id of the area whose row this receiver updates; a boxed Long, so it is compared with
         * equals.
         */
        private final Long mId;

        ProgressReceiver(Long id) {
            // A null handler makes onReceiveResult run on the sender's thread, hence the
            // runOnUiThread below.
            super(null);
            mId = id;
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle data) {
            // Other result codes are ignored.
            if (resultCode != 601) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (OfflineArea area : mAreas) {
                        // Only rows whose progress is at least STATUS_PENDING are touched; rows
                        // with a lower status keep it.
                        if (mId.equals(area.getId()) && area.progress >= OfflineAreaStatus.STATUS_PENDING) {
                            // Percent of tiles done, capped at 99 so this receiver never shows
                            // 100; Math.max keeps a zero total from dividing by zero. e.g. 250 of
                            // 1000 gives 25.
                            area.progress = Math.min(99, data.getInt("downloaded") * 100 / Math.max(1, data.getInt("totalToDownload")));
                            area.size = data.getLong("bytesDownloaded");
                        }
                    }
                    // Rebinds every row after the matching ones have been changed.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
