/*
 * Shows an elevation profile for one stored polygon: onCreate reads the polygon id from the launch
 * intent, fills the title and length labels, asks the map fragment for its map and starts
 * ElevationLoader, which fetches sampled elevations off the main thread. The map callback and the
 * loader can finish in either order, and both lead into updateMap, which draws only once the map
 * and a non-empty point list both exist. The loaded points drive the statistics labels, the
 * profile view and the route drawn on the map. Selecting a spot in the profile view moves a single
 * gray marker on the map to that sample.
 */
package com.privotec.measuremap.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.ElevationProfileView;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.RawPoint;
import com.privotec.measuremap.utils.Constants.MapType;
import com.privotec.measuremap.utils.ElevationApi;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rey.material.widget.ProgressView;
import com.dorsadex.android.custom.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

public class ElevationProfileActivity extends BaseActivity implements OnMapReadyCallback, ElevationProfileView.OnElevationSelectionChanged {

    private final static String TAG = "ElevationProfileActivity";
    /**
     * Either restored by the fragment manager after a recreation or created fresh in onCreate.
     */
    private AwesomeMapFragment mMapFragment;
    /**
     * Null until onMapReady runs; each caller of updateMap makes sure it is set first.
     */
    private GoogleMap mMap;
    private App app;

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.elevation_card) CardView mCard;
    @BindView(R.id.elevation_profile) ElevationProfileView mElevationView;
    @BindView(R.id.main_map_type_srg) AwesomeSegmentedGroup mMapType;
    @BindView(R.id.elevation_title_tv) TextView tvTitle;
    @BindView(R.id.elevation_length_tv) TextView tvLength;
    @BindView(R.id.elevation_samples_tv) TextView tvSamples;
    @BindView(R.id.elevation_avg_tv) TextView tvAverage;
    @BindView(R.id.elevation_ascend_tv) TextView tvAscend;
    @BindView(R.id.elevation_descend_tv) TextView tvDescend;
    @BindView(R.id.elevation_error_tv) TextView tvError;
    @BindView(R.id.progress_view) ProgressView progressView;

    /**
     * Created on the first selection in the profile view and afterwards only moved and retitled,
     * so selections never add a second marker.
     */
    private Marker mElevationMarker;
    /**
     * Elevation samples from the ElevationLoader run; null until it finishes, and read by
     * updateMap.
     */
    private List<RawPoint> mPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_elevation_profile);
        ButterKnife.bind(this);

        // Before the map is ready this listener does nothing; onMapReady later sets the selection
        // from the app's stored map type.
        mMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (mMap != null) {
                    if (checkedId == R.id.btn_satellite)
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    else
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // Moves the toolbar down by the top inset that the tint manager's config reports, so it
        // does not sit inside that inset area.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        params.topMargin = tintManager.getConfig().getPixelInsetTop(false);
        mToolbar.setLayoutParams(params);

        // The card stays hidden until elevations arrive; onPostExecute shows it only for a
        // non-empty result.
        mCard.setVisibility(View.GONE);

        setSupportActionBar(mToolbar);
        mToolbar.setTitle(Utils.getColoredString(getString(R.string.elevation_profile), "#ffffff"));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the map fragment, so it is
        // reused here instead of being added a second time.
        Fragment fMap = fm.findFragmentById(R.id.map_fragment);
        if (fMap == null) {
            mMapFragment = AwesomeMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_fragment, mMapFragment, "map-fragment").commit();
        } else {
            mMapFragment = (AwesomeMapFragment) fMap;
        }

        mElevationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mElevationView.setLineColor(app.themeColor);
        mElevationView.setOnElevationSelectionChanged(this);

        // The extra key must match the one written by showElevationProfile; without an id the
        // activity closes at once.
        int pid = getIntent().getIntExtra("/polygonId", -1);
        if (pid != -1) {
            AwesomePolygon poly = app.getPolygonById(pid);

            tvTitle.setText(poly.title);
            tvLength.setText(app.getIntermediateDistanceString((float)poly.getPerimeter(), 2));
            // Initial text only; onPostExecute overwrites it with the number of samples actually
            // returned.
            tvSamples.setText("Samples: " + 250);

            // Logs the event only on the first creation, not when the activity is recreated from
            // saved state.
            if (savedInstanceState == null) {
                app.logEvent("open_elevation_profile");
            }
            // The map request and the loader run independently, so neither callback assumes the
            // other has already run.
            mMapFragment.getMapAsync(this);
            new ElevationLoader().execute(poly);
        } else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consuming = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            consuming = true;
        } else
            consuming = super.onOptionsItemSelected(item);
        return consuming;
    }

    /**
     * Inner class so its main-thread callbacks can reach the activity's views and mPoints;
     * doInBackground itself touches no views.
     */
    class ElevationLoader extends AsyncTask<AwesomePolygon, Integer, ArrayList<RawPoint>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the error text and the card while loading, so only the spinner is visible
            // during the request.
            tvError.setVisibility(View.INVISIBLE);
            mCard.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.start();

        }

        @Override
        protected ArrayList<RawPoint> doInBackground(AwesomePolygon... polygonParams) {
            List<LatLng> points = polygonParams[0].getPoints();
            // Requests at least 512 samples, or one per vertex when the polygon has more: 600
            // vertices give 600 samples, 10 vertices give 512.
            int sampleCount = 512;
            if (points.size() > sampleCount)
                sampleCount = points.size();
            return  ElevationApi.getElevationPath(points, sampleCount);
        }

        @Override
        protected void onPostExecute(ArrayList<RawPoint> points) {
            super.onPostExecute(points);
            progressView.setVisibility(View.INVISIBLE);
            progressView.stop();
            // updateValues ignores a null or empty result, leaving the statistics labels as they
            // were.
            updateValues(points);
            mPoints = points; // keep a member reference

            if (points == null || points.size() == 0)
                tvError.setVisibility(View.VISIBLE);
            else {
                mCard.setVisibility(View.VISIBLE);
                tvSamples.setText("Samples: " + points.size());
            }
            // Draws the route now only if the map is already ready; otherwise onMapReady calls
            // updateMap later and finds mPoints set.
            if (mMap != null && points != null && points.size() > 0)
                updateMap();
            mElevationView.setValues(points);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        UiSettings ui = mMap.getUiSettings();
        ui.setAllGesturesEnabled(true);
        ui.setCompassEnabled(false);
        ui.setIndoorLevelPickerEnabled(false);
        ui.setZoomControlsEnabled(false);
        ui.setMapToolbarEnabled(false);
        ui.setMyLocationButtonEnabled(false);

        // Reserves 30 dp at the bottom of the map, which the map takes into account when fitting
        // and centering the camera.
        googleMap.setPadding(0, 0, 0, Utils.convertDipToPixels(app, 30));

        // app map types: 1 and 2 show satellite imagery, 0 and 3 the plain map
        switch (app.getMapType()) {
            case MapType.TYPE_SATELLITE:
            case MapType.TYPE_HYBRID:
                // When the selection changes, check fires the listener set in onCreate, which
                // applies the map type; that works because mMap was assigned above.
                mMapType.check(R.id.btn_satellite);
                break;
            case MapType.TYPE_MAP:
            case MapType.TYPE_TERRAIN:
                mMapType.check(R.id.btn_map);
                break;
            default:
                break;
        }

        // Draws the route if the loader has already stored points; if not, updateMap does nothing
        // here and onPostExecute draws it later.
        updateMap();
    }

    @Override
    public void onElevationSelectionChanged(ElevationProfileView elevationProfileView, RawPoint elevationPoint, int index) {
        if (mMap != null) {
            // The marker title shows the selected sample's altitude, formatted by the app's
            // distance formatter.
            if (mElevationMarker == null) {
                mElevationMarker = mMap.addMarker(new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GRAY))
                        .title(app.getIntermediateDistanceString((float) elevationPoint.altitude))
                        .position(elevationPoint.toLatLng())
                        .visible(true));
            } else {
                mElevationMarker.setPosition(elevationPoint.toLatLng());
                mElevationMarker.setTitle(app.getIntermediateDistanceString((float) elevationPoint.altitude));
            }
        }
    }

    public static void showElevationProfile(Context ctx, int polyId) {
        // Uses the application context with FLAG_ACTIVITY_NEW_TASK so the call also works from
        // callers that are not activities; the id goes under the key onCreate reads.
        Intent intent = new Intent(ctx.getApplicationContext(), ElevationProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("/polygonId", polyId);
        ctx.startActivity(intent);
    }

    /**
     * Public static nested class with a default constructor, so the framework can recreate it
     * after a configuration change.
     */
    public static class AwesomeMapFragment extends SupportMapFragment {
        public static AwesomeMapFragment newInstance() {
            return new AwesomeMapFragment();
        }
    }

    /**
     * Computes total ascent, total descent and mean altitude in one pass and writes them to the
     * labels; null or empty input leaves the labels untouched. The first sample is compared with
     * itself, so it adds nothing. Example: altitudes 100, 120, 110, 130 give ascent 20 + 20 = 40,
     * descent 10 and average 460 / 4 = 115.
     */
    private void updateValues(List<RawPoint> points) {
        if (points != null && points.size() > 0) {
            double prev = points.get(0).altitude;
            double ascend = 0d, descend = 0d;
            double total = 0;
            double sum = 0;
            double sample;
            for (RawPoint p : points) {
                sample = p.altitude;
                double d = sample - prev;
                if (d > 0d)
                    ascend += d;
                else if (d < 0d)
                    descend += (prev - sample);
                total += (prev - sample);
                prev = sample;
                sum += sample;
            }
            tvAscend.setText(app.getIntermediateDistanceString((float) ascend, 2) + "   ·  ");
            tvDescend.setText(app.getIntermediateDistanceString((float) descend, 2));
            // The cast binds to sum before the division, so the mean is computed in float.
            tvAverage.setText("Avg. " + app.getIntermediateDistanceString((float)sum / points.size(), 2));
        }
    }

    /**
     * Returns the sum of all rises between consecutive altitudes, e.g. 100, 120, 110, 130 gives
     * 40; the list must not be empty, because get(0) throws on an empty list.
     */
    static double calculateAscend(List<RawPoint> points) {
            double prev = points.get(0).altitude;
            double ascend = 0d, descend = 0d;
            double sample;
            for (RawPoint p : points) {
                sample = p.altitude;
                double d = sample - prev;
                if (d > 0d)
                    ascend += d;
                else if (d < 0d)
                    descend += (prev - sample);
                prev = sample;
            }
            return ascend;
    }


    /**
     * Mean altitude over the list; an empty list gives 0.0 / 0 in double arithmetic, which is NaN
     * rather than an exception.
     */
    static double calculateAverage(List<RawPoint> points) {
        double sample, total = 0;
        for (RawPoint p : points) {
            sample = p.altitude;
            total += sample;
        }
        return total / points.size();
    }

    /**
     * Callers must make sure mMap is set. Clearing the map first means repeated calls redraw the
     * route instead of stacking polylines and markers, and the size check keeps
     * LatLngBounds.Builder.build from running with no points, which would throw.
     */
    private void updateMap() {
        if (mPoints != null && mPoints.size() > 0) {
            mMap.clear();
            // The start and end samples get green and purple markers, each titled with its
            // formatted altitude.
            RawPoint first = mPoints.get(0), last = mPoints.get(mPoints.size() - 1);
            String firstEle = app.getIntermediateDistanceString((float)first.altitude), lastEle = app.getIntermediateDistanceString((float)last.altitude);
            PolylineOptions polyOptions = new PolylineOptions()
                    .visible(true)
                    .color(Color.RED)
                    .geodesic(true)
                    .width(10);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // A single pass builds the red geodesic polyline and also grows the bounds used to fit
            // the camera.
            for (RawPoint p : mPoints) {
                LatLng point = p.toLatLng();
                polyOptions.add(point);
                builder.include(point);
            }
            mMap.addPolyline(polyOptions);

            mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GREEN))
                    .position(first.toLatLng())
                    .title(firstEle)
                    .visible(true));

            mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_PURPLE))
                    .position(last.toLatLng())
                    .title(lastEle)
                    .visible(true));
            LatLngBounds bounds = builder.build();
            // onMapReady can come before the map is laid out, so the bounds are fitted to the
            // screen's size, which the full-screen map fills.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The last argument keeps 30 dp of padding between the route and the edges of the
            // fitted area.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, Utils.convertDipToPixels(app, 30)));
        }
    }
}
