/*
 * Shows an interactive Street View panorama at a coordinate passed in the starting intent.
 * onCreate reads the coordinate, asks the panorama fragment for its panorama asynchronously, and
 * logs an analytics event. onStreetViewPanoramaReady then moves the panorama to that coordinate
 * and enables panning, zoom, street names and user navigation. A nested fragment subclass cancels
 * its own first draw pass.
 */
package com.privotec.measuremap.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewActivity extends BaseActivity implements OnStreetViewPanoramaReadyCallback {

    StreetViewPanorama mStreetViewPanorama;
    private SupportStreetViewPanoramaFragment mFragment;
    private LatLng position;
    private View mRootView;

    boolean first = true;

    static final String TAG = "StreetViewActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_streetview);

        mRootView = findViewById(R.id.streetviewpanorama);


        mFragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);


        // The starting intent must carry extras; getDouble yields 0.0 when the latitude or
        // longitude key is absent.
        Bundle data = getIntent().getExtras();

        double lat = data.getDouble("latitude");
        double lng = data.getDouble("longitude");
        position = new LatLng(lat, lng);

        // position is set before the panorama is requested, because the ready callback reads it.
        mFragment.getStreetViewPanoramaAsync(this);

        // Logs only on a fresh start; after recreation, for example on rotation,
        // savedInstanceState is non-null, so the event is not counted twice.
        if(savedInstanceState==null) {
            Bundle b = new Bundle();
            // Coordinates are sent as one "lat,lng" string, for example "48.1,11.5".
            b.putString("location", position.latitude + "," + position.longitude);
            ((App) getApplication()).logEvent("open_street_view", b);
        }
    }



        
    public static class AwesomeStreetViewFragment  extends SupportStreetViewPanoramaFragment {
        private View mRootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)  {
            mRootView = super.onCreateView(inflater, container, savedInstanceState);
            mRootView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Remove after the first run so it doesn't fire forever
                            mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Returning false cancels this drawing pass, so the first frame after
                            // layout is skipped; the listener has already removed itself, so later
                            // frames draw normally.
                            return false;
                        }
                    });
            return mRootView;

        }
        
        @Override

        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

        }

    }


    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        // Kept in a field so the activity can reach the panorama after this callback returns.
        mStreetViewPanorama = streetViewPanorama;

        streetViewPanorama.setPosition(position);


        streetViewPanorama.setPanningGesturesEnabled(true);
        streetViewPanorama.setStreetNamesEnabled(true);
        streetViewPanorama.setUserNavigationEnabled(true);
        streetViewPanorama.setZoomGesturesEnabled(true);

        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
            }
        });


    }
}
