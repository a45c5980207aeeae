/*
 * Looks the polygon up in the App by the "/polygonId" extra and finishes at once, before any
 * layout is set, when none is found. The grid adapter gets the points and the polygon, with a span
 * lookup that makes position 0 full width, while the MapView shows a non-interactive preview
 * fitted to the points. showPolygonInfo is the way in and passes the id under the same extra key.
 */
package com.privotec.measuremap.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.PolygonInfoGridAdapter;
import com.privotec.measuremap.model.AwesomePolygon;

/**
 * Shows one polygon on a small map above a grid of cards: a full-width header for the polygon,
 * then one card per point in order. The fab opens the polygon's elevation profile.
 */
public class PolygonInfoActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "PolygonInfoActivity";

    @BindView(R.id.map_view) MapView mMapView;

    private AwesomePolygon mPolygon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1.
        mPolygon = ((App) getApplication()).getPolygonById(getIntent().getIntExtra("/polygonId", -1));
        if (mPolygon == null) {
            finish();
            // Returning keeps onCreate from binding views for an activity that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_polygon_info);
        ButterKnife.bind(this);

        final int cols = getResources().getInteger(R.integer.polygon_info_cols);
        GridLayoutManager layoutManager = new GridLayoutManager(this, cols);
        // The header (position 0) spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? cols : 1;
            }
        });
        RecyclerView grid = (RecyclerView) findViewById(R.id.polygon_info_rv);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(new PolygonInfoGridAdapter(this, mPolygon.points, mPolygon));

        mMapView.onCreate(savedInstanceState);
        // onResume is forwarded right after onCreate rather than from the activity's own onResume.
        mMapView.onResume();
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is a fixed preview, so all gestures are turned off.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.addPolygon(mPolygon.getPreviewPolygonOptions());
        // A bounds builder needs at least one point; an empty polygon leaves the camera where it
        // is.
        if (!mPolygon.getPoints().isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng p : mPolygon.getPoints()) {
                builder.include(p);
            }
            // Sized from the layout, as the map may not be laid out yet.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                    getResources().getDisplayMetrics().widthPixels, mMapView.getLayoutParams().height, 30));
        }
    }

    @OnClick(R.id.fab)
    void onElevationClick() {
        ElevationProfileActivity.showElevationProfile(this, mPolygon.getId());
    }

    public static void showPolygonInfo(Context ctx, int polygonId) {
        Intent intent = new Intent(ctx.getApplicationContext(), PolygonInfoActivity.class);
        // The flag lets ctx be any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("/polygonId", polygonId);
        ctx.startActivity(intent);
    }
}
