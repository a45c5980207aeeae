/*
 * Checks the polygon setup dialog's Buffer and Split actions on a square whose sides are SIDE
 * metres. Each test starts from a fresh activity holding only that square, then drives the UI with
 * clicks and synthetic touches. The main looper is paused, so the tests advance it by hand through
 * idle. Some buffer tests capture the AsyncTask work in a list and run it later. This lets them
 * check double taps, and a build that finishes after the activity saved its state.
 */
package com.privotec.measuremap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePolygon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.test.platform.app.InstrumentationRegistry;

/** The polygon setup dialog's Buffer and Split buttons, on a 100 m square at the equator. */
@RunWith(RobolectricTestRunner.class)
public class BufferSplitTest {
    /**
     * Side length in metres. The square's expected area is SIDE * SIDE = 10000 m², checked within
     * 1 m² in start.
     */
    private static final double SIDE = 100;
    private BaseMainActivity mActivity;
    private App mApp;
    /**
     * The square under test. It is added to the app's geometries before its points, so it is the
     * first polygon.
     */
    private AwesomePolygon mSquare;

    @Before
    public void start() {
        // Builds the activity fresh for each test, so no polygon carries over between tests.
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = (App) mActivity.getApplication();
        // degrees of SIDE metres on the sphere the app measures on
        double s = SIDE * 180 / (Math.PI * SphericalUtil.getSemiMajorAxis());
        mSquare = new AwesomePolygon();
        mApp.mGeometries.add(mSquare);
        // Centres the camera on the square's middle at zoom 17, before the points are added.
        mApp.focusOnPoint(new LatLng(s / 2, s / 2), 17, false);
        // Corners go counter-clockwise from the origin: (0,0), (0,s), (s,s), (s,0). Corners 0 and
        // 2 are therefore opposite, which the split test relies on.
        for (LatLng c : new LatLng[]{new LatLng(0, 0), new LatLng(0, s), new LatLng(s, s), new LatLng(s, 0)}) {
            mSquare.addPoint(c);
        }
        // The ring is closed and then locked before the area is read.
        mSquare.close();
        mSquare.lock();
        // Gives work posted on the main looper 100 ms of looper time before the area is asserted.
        idle(100);
        assertEquals(SIDE * SIDE, mSquare.area, 1);
    }

    /**
     * Advances the paused main looper by ms and runs every task that falls due in that window. No
     * real time passes.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens a fresh setup dialog for the square and clicks the button with the given id. The idles
     * let the dialog's fragment transaction, and then the click's work, run before the caller
     * looks at the result.
     */
    private void setupButton(int id) {
        PolygonSetupDialogFragment setup = PolygonSetupDialogFragment.newInstance(mSquare);
        setup.show(mActivity.getSupportFragmentManager(), "setup");
        idle(100);
        setup.getDialog().findViewById(id).performClick();
        idle(100);
    }

    /**
     * Places the crosshair on pos and presses the magic button with a DOWN and an UP at its
     * centre. Both events use one timestamp, so this is a tap and not a long press. The 400 ms
     * idle lets delayed handlers of the tap run.
     */
    private void tapMagicAt(LatLng pos) {
        mActivity.moveCrosshairTo(pos, 0, null);
        View magic = mActivity.findViewById(R.id.magic_button);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, magic.getWidth() / 2f, magic.getHeight() / 2f, 0);
            magic.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(400);
    }

    @Test
    public void aRoundBufferOfTheSquareHasTheExpectedArea() throws InterruptedException {
        setupButton(R.id.polygon_setup_buffer);
        // The setup dialog's Buffer button is expected to show this fragment under the tag
        // "buffer".
        BufferDialogFragment buffer = (BufferDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("buffer");
        MaterialDialog dialog = (MaterialDialog) buffer.getDialog();
        double d = 30;
        ((EditText) dialog.findViewById(R.id.buffer_name_et)).setText("Ring");
        ((EditText) dialog.findViewById(R.id.buffer_distance_et)).setText(String.valueOf(d));
        assertTrue(dialog.getPositiveButton().isEnabled());
        dialog.getPositiveButton().performClick();
        // Waits up to 200 rounds, about 4 s of real time, for the build to close the dialog. The
        // real sleep gives work off the main thread time to run, and the idle runs whatever it
        // posts back.
        for (int i = 0; i < 200 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        idle(100);
        assertFalse(dialog.isShowing());
        // The square is polygon 0, so the new buffer must be polygon 1.
        AwesomePolygon made = mApp.getPolygons().get(1);
        assertTrue(made.isBuffer);
        assertEquals("Ring", made.title);
        // Round corners: the square, four d-wide strips and a circle of radius d (JTS draws it
        // with 32 segments, 0.6% short of pi d^2).
        double outer = SIDE * SIDE + 4 * SIDE * d + Math.PI * d * d;
        assertEquals(outer, SphericalUtil.computeArea(made.getPoints()), outer * 0.005);
        // The square is the buffer's hole, so the buffer measures the ring.
        assertEquals(outer - SIDE * SIDE, made.area, outer * 0.005);
    }

    /**
     * The tutorial popup opened along with the buffer dialog must close once the dialog is
     * cancelled.
     */
    @Test
    public void theBufferTutorialPointsAtTheDialogUntilItCloses() {
        setupButton(R.id.polygon_setup_buffer);
        PopupWindow tip = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        BufferDialogFragment buffer = (BufferDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("buffer");
        buffer.getDialog().findViewById(R.id.button_cancel).performClick();
        idle(100);
        assertFalse(tip.isShowing());
    }

    @Test
    public void aSplitGivesTwoPolygonsWhoseAreasAddUpToTheFirst() {
        // Read before the split, because the square may no longer be in the list afterwards.
        double area = mSquare.area;
        setupButton(R.id.polygon_setup_split);
        // Tapping corner 0 and then corner 2 cuts along the diagonal. This gives two right
        // triangles of about 5000 m² each.
        tapMagicAt(mSquare.getPoints().get(0));
        tapMagicAt(mSquare.getPoints().get(2));
        idle(100);
        // Exactly two polygons remain, so the split replaced the square rather than adding to it.
        assertEquals(2, mApp.getPolygonsCount());
        double a1 = mApp.getPolygons().get(0).area;
        double a2 = mApp.getPolygons().get(1).area;
        // Each half must be within 1% (100 m²) of 5000 m², and the two together within 0.1% (10
        // m²) of the original 10000 m².
        assertEquals(area / 2, a1, area * 0.01);
        assertEquals(area, a1 + a2, area * 0.001);
    }

    /** The buffer dialog with the distance typed; its builds are held in the list until run. */
    private MaterialDialog bufferDialog(String distance, List<Runnable> builds) {
        // From here on, every AsyncTask is added to builds instead of running. The caller decides
        // when, and whether, each one runs.
        ShadowPausedAsyncTask.overrideExecutor(builds::add);
        setupButton(R.id.polygon_setup_buffer);
        BufferDialogFragment buffer = (BufferDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("buffer");
        MaterialDialog dialog = (MaterialDialog) buffer.getDialog();
        ((EditText) dialog.findViewById(R.id.buffer_distance_et)).setText(distance);
        return dialog;
    }

    /**
     * Counts the polygons flagged as buffers. The square itself is not one.
     */
    private int buffers() {
        int n = 0;
        for (AwesomePolygon p : mApp.getPolygons()) {
            n += p.isBuffer ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aLonePointForTheDistanceDisablesCreate() {
        // "." cannot be parsed as a number, so Create must stay disabled.
        MaterialDialog dialog = bufferDialog(".", new ArrayList<>());
        assertFalse(dialog.getPositiveButton().isEnabled());
    }

    @Test
    public void tappingCreateTwiceBuildsOneBuffer() {
        List<Runnable> builds = new ArrayList<>();
        MaterialDialog dialog = bufferDialog("30", builds);
        // Two taps before any build runs. Whether or not the second tap queues a build, running
        // everything queued must leave one buffer.
        dialog.getPositiveButton().performClick();
        dialog.getPositiveButton().performClick();
        for (Runnable build : builds) {
            build.run();
        }
        idle(100);
        assertEquals(1, buffers());
    }

    @Test
    public void aBufferBuiltAfterTheUserLeftClosesItsDialog() {
        List<Runnable> builds = new ArrayList<>();
        MaterialDialog dialog = bufferDialog("30", builds);
        dialog.getPositiveButton().performClick();
        // Puts the activity into its saved-state phase, as when the user leaves the app, before
        // the build finishes.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(mActivity, new Bundle());
        // Runs the first queued build; the list must hold at least one.
        builds.get(0).run();
        idle(100);
        assertEquals(1, buffers());
        assertFalse(dialog.isShowing());
    }
}
