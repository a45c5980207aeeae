/*
 * Covers free drawing with a stylus over the map, and the spot, buffer and split tutorials.
 * Touches are built as MotionEvents and sent through the window's decor view, or straight to a
 * view. The paused main looper is advanced by hand so that timed tutorial steps run. tutorialText
 * finds the current step by searching the view tree for text that starts with "STEP". Each test
 * starts from a fresh activity focused on one fixed point at zoom 16.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.fragments.PolygonSetupDialogFragment;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants.CrosshairMode;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Free drawing with a stylus over the map; the spot and buffer tutorials. */
@RunWith(RobolectricTestRunner.class)
public class DrawTutorialTest {

    private BaseMainActivity mActivity;
    private App mApp;

    @Before
    public void start() {
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = mActivity.app;
        // Lets the activity's startup work run before the camera is moved.
        idle(100);
        mApp.focusOnPoint(new LatLng(39.47, -0.377), 16, false);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch of the screen (window coordinates) by a stylus or a finger. */
    private void touchScreen(int action, Point p, int toolType) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = toolType;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = p.x;
        pc.y = p.y;
        pc.pressure = 1;
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        mActivity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * DOWN at the first point, MOVE through each later one, and UP where the last move ended. The
     * 100 ms idle then lets the drawing be processed.
     */
    private void stroke(int toolType, Point... points) {
        touchScreen(MotionEvent.ACTION_DOWN, points[0], toolType);
        for (int i = 1; i < points.length; i++) {
            touchScreen(MotionEvent.ACTION_MOVE, points[i], toolType);
        }
        touchScreen(MotionEvent.ACTION_UP, points[points.length - 1], toolType);
        idle(100);
    }

    /**
     * Three points built from the stylus view's own size. They are passed on as window
     * coordinates, so any window offset of that view moves where they land on the map.
     */
    private Point[] strokePoints() {
        View map = mActivity.findViewById(R.id.stylus_view);
        int w = map.getWidth(), h = map.getHeight();
        return new Point[]{new Point(w / 5, h / 4), new Point(w * 4 / 5, h / 4), new Point(w / 2, h / 3)};
    }

    @Test
    public void aStylusStrokeDrawsAPolygonThroughItsPoints() {
        // the map lower on the screen, as below a status bar
        mActivity.mMapWrapperLayout.setTranslationY(48);
        Point[] points = strokePoints();
        stroke(MotionEvent.TOOL_TYPE_STYLUS, points);
        AwesomePolygon poly = mApp.mCurrentPolygon;
        assertEquals(3, poly.getPointsCount());
        int[] origin = new int[2];
        mActivity.findViewById(R.id.stylus_view).getLocationInWindow(origin);
        for (int i = 0; i < points.length; i++) {
            // Projects each stored vertex back to map pixels. It must land within 2 px of the
            // touched point, taken relative to the stylus view.
            Point s = mApp.mMap.getProjection().toScreenLocation(poly.points.get(i).getPosition());
            assertEquals(points[i].x - origin[0], s.x, 2);
            assertEquals(points[i].y - origin[1], s.y, 2);
        }
        // the crosshair is back for the next point
        assertEquals(View.VISIBLE, mActivity.rlCrosshair.getVisibility());
    }

    @Test
    public void aFingerStrokeDrawsNothing() {
        // A finger stroke goes to the map instead of the drawing layer, so no polygon is started.
        stroke(MotionEvent.TOOL_TYPE_FINGER, strokePoints());
        assertNull(mApp.mCurrentPolygon);
        assertEquals(0, mApp.getPolygonsCount());
    }

    /** The tutorial text on screen, or null. */
    private String tutorialText() {
        return find((ViewGroup) mActivity.findViewById(android.R.id.content));
    }

    /**
     * Depth first, in child order. Returns the first TextView whose text starts with "STEP", or
     * null when there is none.
     */
    private String find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            String s = v instanceof ViewGroup ? find((ViewGroup) v)
                    : v instanceof TextView && ((TextView) v).getText().toString().startsWith("STEP") ? ((TextView) v).getText().toString() : null;
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * A single event at the view's centre, moved dx pixels to the right. The crosshair drag below
     * uses it to move 60 px.
     */
    private void touch(View v, int action, float dx) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f + dx, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void click(View v) {
        v.performClick();
        // ButterKnife takes one click per frame
        idle(100);
    }

    @Test
    public void theSpotTutorialLeadsToASpot() {
        // The first press shows step 1 instead of switching. The second press performs the switch
        // to spot mode.
        click(mActivity.btnCrosshairMode);
        assertTrue(tutorialText().startsWith("STEP 1: Switch to Spot Mode"));
        click(mActivity.btnCrosshairMode);
        assertEquals(CrosshairMode.MODE_SPOT, mApp.privatePrefs.getInt(PrivatePrefs.KEY_CROSSHAIR_MODE, -1));
        assertTrue(tutorialText().startsWith("STEP 2: Move crosshair"));

        // Dragging the crosshair 60 px counts as step 2 done and moves the tutorial to step 3.
        touch(mActivity.rlCrosshair, MotionEvent.ACTION_DOWN, 0);
        touch(mActivity.rlCrosshair, MotionEvent.ACTION_MOVE, 60);
        touch(mActivity.rlCrosshair, MotionEvent.ACTION_UP, 60);
        assertTrue(tutorialText().startsWith("STEP 3: Set location and place Spot"));

        // Tapping the magic button places the spot and ends the tutorial. No tutorial remains
        // current afterwards.
        touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN, 0);
        touch(mActivity.btnMagic, MotionEvent.ACTION_UP, 0);
        idle(400);
        assertEquals(1, mApp.getSpotsCount());
        assertNull(tutorialText());
        assertEquals(Tutorials.NO_TUTORIAL, mActivity.mTutorials.getCurrentTutorial());

        // shown once: the next switch just switches
        click(mActivity.btnCrosshairMode);
        assertEquals(CrosshairMode.MODE_POLYGON, mApp.privatePrefs.getInt(PrivatePrefs.KEY_CROSSHAIR_MODE, -1));
        assertNull(tutorialText());
    }

    @Test
    public void theBufferTutorialEndsWithTheMapGesturesOn() {
        AwesomePolygon poly = new AwesomePolygon();
        mApp.mGeometries.add(poly);
        for (LatLng c : new LatLng[]{new LatLng(39.47, -0.38), new LatLng(39.47, -0.37), new LatLng(39.48, -0.37)}) {
            poly.addPoint(c);
        }
        poly.close();
        poly.lock();
        PolygonSetupDialogFragment setup = PolygonSetupDialogFragment.newInstance(poly);
        setup.show(mActivity.getSupportFragmentManager(), "setup");
        idle(100);
        setup.getDialog().findViewById(R.id.polygon_setup_buffer).performClick();
        idle(100);
        // While the buffer tutorial's tour runs, scrolling of the map is turned off and no step
        // text is shown yet.
        assertFalse(mApp.mMap.getUiSettings().isScrollGesturesEnabled());
        assertNull(tutorialText());

        // Seven 1400 ms periods of looper time take the tour to its end. By then scrolling is
        // back, step 1 is shown, and the camera rests near latitude 39.51.
        idle(1400 * 7);
        assertTrue(mApp.mMap.getUiSettings().isScrollGesturesEnabled());
        assertTrue(tutorialText().startsWith("STEP 1: Create a polygon"));
        assertEquals(39.51, mApp.mMap.getCameraPosition().target.latitude, 0.01);
    }

    @Test
    public void nextDuringTheSplitTutorialDoesNothing() {
        mActivity.mTutorials.startSplitPolygonTutorial();
        // During the split tutorial, next() does not move to another tutorial.
        mActivity.mTutorials.next();
        assertEquals(Tutorials.TUTORIAL_SPLIT_POLYGON, mActivity.mTutorials.getCurrentTutorial());
    }

    @Test
    public void theSpotTutorialStartedWhileTheBufferOneDrawsKeepsItsTour() {
        mActivity.mTutorials.startBufferTutorial();
        // 1400 ms in, the buffer tour is still running when the spot tutorial is started.
        idle(1400);
        click(mActivity.btnCrosshairMode);
        assertTrue(tutorialText().startsWith("STEP 1: Switch to Spot Mode"));
        // After the rest of the buffer tour's time the spot step is still shown. The buffer tour
        // did not take the screen back, and scrolling is on again.
        idle(1400 * 7);
        assertTrue(tutorialText().startsWith("STEP 1: Switch to Spot Mode"));
        assertTrue(mApp.mMap.getUiSettings().isScrollGesturesEnabled());
    }
}
