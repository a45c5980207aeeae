/*
 * Drives the elevation profile screen and its graph view under Robolectric. The first test works
 * out the expected ascent and descent by sampling StandInServices.elevation along the path the way
 * the activity does. It then builds the activity from the intent that showElevationProfile starts
 * and holds its AsyncTask fetch in a list until the screen is laid out. The last test instead lets
 * the fetch finish before the activity resumes and checks where the map camera ends up. Other
 * tests draw ElevationProfileView into a bitmap and drag across it through its parent frame. Both
 * activity tests start StandInServer first, and meridianPath adds the polygon to app.mGeometries
 * before its id is passed to showElevationProfile.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.custom.ElevationProfileView;
import com.privotec.measuremap.model.RawPoint;
import com.privotec.measuremap.utils.Utils;
import com.privotec.standin.StandInServer;
import com.privotec.standin.StandInServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The elevation profile of a path along a meridian over a hilltop shows the terrain's ascent and descent. */
@RunWith(RobolectricTestRunner.class)
public class ElevationProfileTest {

    /** A path of two vertices 0.03° apart along the meridian from (0, 0). */
    private static AwesomePolygon meridianPath(App app) {
        AwesomePolygon poly = new AwesomePolygon();
        app.mGeometries.add(poly);
        // Both vertices have longitude 0, so the path runs due north for 0.03 degrees of latitude;
        // its midpoint latitude, 0.015, is the camera target the framing test expects.
        poly.addPoint(new LatLng(0, 0));
        poly.addPoint(new LatLng(0.03, 0));
        return poly;
    }

    @Test
    public void showsAscentAndDescentOfTheSampledTerrain() throws Exception {
        StandInServer.start();
        App app = TestApp.withMap();
        AwesomePolygon poly = meridianPath(app);

        // 512 samples evenly along the meridian, as the activity asks for a path of two vertices.
        double ascent = 0, descent = 0;
        // Ascent sums the rises between neighbouring samples and descent sums the falls: samples
        // 100, 104, 102 give ascent 4 and descent 2. Sample s sits at latitude 0.03 * s / 511, so
        // s = 0 is the start and s = 511 is exactly 0.03, the path's end.
        double prev = StandInServices.elevation(0, 0);
        for (int s = 1; s < 512; s++) {
            double e = StandInServices.elevation(0.03 * s / 511, 0);
            ascent += Math.max(0, e - prev);
            descent += Math.max(0, prev - e);
            prev = e;
        }

        // The intent that showElevationProfile starts is recorded by the shadow application rather
        // than launched, so the test builds the activity from that intent itself.
        ElevationProfileActivity.showElevationProfile(app, poly.getId());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // On a device the first frame lays the screen out long before the fetch returns: the fetch
        // is held back until the screen is laid out.
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTasks executed from here on are queued in fetches instead of running, so the fetch
        // can be released by hand after layout.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ElevationProfileActivity activity = Robolectric.buildActivity(ElevationProfileActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at TestApp's screen size gives the profile view
        // real dimensions before any fetched values arrive.
        root.measure(View.MeasureSpec.makeMeasureSpec(TestApp.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TestApp.HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, TestApp.WIDTH, TestApp.HEIGHT);
        // setup() has run the activity through create, start and resume, and exactly one fetch
        // must be queued by then.
        assertEquals(1, fetches.size());
        // Running the fetch on the test thread and then idling lets its result reach the main
        // looper and fill the two text views.
        fetches.get(0).run();
        TestApp.idle();
        // The ascent text carries a trailing separator, so the suffix is appended to the expected
        // value; both values pass through the app's distance formatter as floats with the same
        // second argument, 2.
        assertEquals(app.getIntermediateDistanceString((float) ascent, 2) + "   ·  ",
                ((TextView) activity.findViewById(R.id.elevation_ascend_tv)).getText().toString());
        assertEquals(app.getIntermediateDistanceString((float) descent, 2), 
                ((TextView) activity.findViewById(R.id.elevation_descend_tv)).getText().toString());
    }

    /** A 400 x 200 px profile of the given altitudes, in a frame, laid out and at the end of its rise. */
    private static ElevationProfileView profile(double... altitudes) {
        App app = TestApp.withMap();
        List<RawPoint> points = new ArrayList<>();
        for (double a : altitudes) {
            // The points are spaced 0.001 apart in RawPoint's second coordinate, one per altitude,
            // so three altitudes give 0, 0.001 and 0.002.
            points.add(new RawPoint(0, points.size() * 0.001, a));
        }
        FrameLayout frame = new FrameLayout(app);
        ElevationProfileView view = new ElevationProfileView(app);
        frame.addView(view, new FrameLayout.LayoutParams(400, 200));
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // The frame is measured and laid out at 400 x 200 before setValues, so the view already
        // has its size when it receives the points.
        frame.layout(0, 0, 400, 200);
        view.setValues(points);
        view.setAnimProgress(1);
        return view;
    }

    /**
     * Native graphics mode is needed so that draw() paints real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFlatOrFractionalProfileIsDrawnInsideTheGraph() {
        // pad is 20 dp converted to pixels, the margin the test assumes above and below the
        // plotted area.
        int pad = Utils.convertDipToPixels(TestApp.withMap(), 20);
        for (double[] altitudes : new double[][]{{100, 100, 100}, {101.5, 100}}) {
            ElevationProfileView view = profile(altitudes);
            Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // flat: along the max tick; 1.5 m: halfway down the graph at half the width
            int y = altitudes[0] == altitudes[1] ? pad : pad + (200 - 2 * pad) / 2;
            // The top byte of an ARGB pixel is its alpha, and 255 means the line was drawn fully
            // opaque there; the message names the altitudes that failed.
            assertEquals(Arrays.toString(altitudes), 255, bitmap.getPixel(200, y) >>> 24);
        }
    }

    @Test
    public void aDragAcrossAProfileNotMarkedClickableMovesTheSelection() {
        ElevationProfileView view = profile(100, 110, 120, 130, 140);
        int[] selected = {-1};
        // The listener stores the index it receives; selected stays -1 if the listener never
        // fires.
        view.setOnElevationSelectionChanged((source, elevation, index) -> selected[0] = index);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE}) {
            // DOWN comes at x 0 and MOVE at x 400, the right edge of the 400 px view, both at mid
            // height, so the drag should select the last of the five points, index 4.
            MotionEvent e = MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? 0 : 400, 100, 0);
            ((View) view.getParent()).dispatchTouchEvent(e);
            e.recycle();
        }
        assertEquals(4, selected[0]);
    }

    @Test
    public void aPathFetchedBeforeTheMapIsReadyIsFramedOnTheMap() throws Exception {
        StandInServer.start();
        App app = TestApp.withMap();
        AwesomePolygon poly = meridianPath(app);
        ElevationProfileActivity.showElevationProfile(app, poly.getId());
        Intent intent = shadowOf(app).getNextStartedActivity();
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Only create() runs at this point, so the queued fetch completes before start and resume,
        // which is the order this test is about.
        ActivityController<ElevationProfileActivity> controller = Robolectric.buildActivity(ElevationProfileActivity.class, intent).create();
        fetches.get(0).run();
        ElevationProfileActivity activity = controller.start().resume().visible().get();
        TestApp.idle();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> map[0] = m);
        TestApp.idle();
        // The camera should be centred on the path: latitude halfway between 0 and 0.03, within
        // 1e-4.
        assertEquals(0.015, map[0].getCameraPosition().target.latitude, 1e-4);
    }
}
