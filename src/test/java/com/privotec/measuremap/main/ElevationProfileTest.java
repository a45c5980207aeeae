package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.standin.StandInServer;
import com.privotec.standin.StandInServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The elevation profile of a path along a meridian over a hilltop shows the terrain's ascent and descent. */
@RunWith(RobolectricTestRunner.class)
public class ElevationProfileTest {

    @Test
    public void showsAscentAndDescentOfTheSampledTerrain() throws Exception {
        StandInServer.start();
        App app = TestApp.withMap();
        AwesomePolygon poly = new AwesomePolygon();
        app.mGeometries.add(poly);
        poly.addPoint(new LatLng(0, 0));
        poly.addPoint(new LatLng(0.03, 0));

        // 512 samples evenly along the meridian, as the activity asks for a path of two vertices.
        double ascent = 0, descent = 0;
        double prev = StandInServices.elevation(0, 0);
        for (int s = 1; s < 512; s++) {
            double e = StandInServices.elevation(0.03 * s / 511, 0);
            ascent += Math.max(0, e - prev);
            descent += Math.max(0, prev - e);
            prev = e;
        }

        ElevationProfileActivity.showElevationProfile(app, poly.getId());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // On a device the first frame lays the screen out long before the fetch returns: the fetch
        // is held back until the screen is laid out.
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ElevationProfileActivity activity = Robolectric.buildActivity(ElevationProfileActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(TestApp.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TestApp.HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, TestApp.WIDTH, TestApp.HEIGHT);
        assertEquals(1, fetches.size());
        fetches.get(0).run();
        TestApp.idle();
        assertEquals(app.getIntermediateDistanceString((float) ascent, 2) + "   ·  ",
                ((TextView) activity.findViewById(R.id.elevation_ascend_tv)).getText().toString());
        assertEquals(app.getIntermediateDistanceString((float) descent, 2), 
                ((TextView) activity.findViewById(R.id.elevation_descend_tv)).getText().toString());
    }
}
