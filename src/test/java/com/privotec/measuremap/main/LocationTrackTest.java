/*
 * Tests the my-location button modes, track mode adding polygon points from GPS fixes, the track
 * mode dialog, the play icon drawable and AwesomeLocationService. start builds BaseMainActivity,
 * with location permissions granted or not. fix feeds LocationManager a GPS fix a given number of
 * metres north, a given number of seconds in. enableTrackMode goes through the menu dialog. Each
 * track test chains these steps and counts points on mApp.mCurrentPolygon. A fix's wall time and
 * its elapsed-realtime nanos advance by the same seconds.
 */
package com.privotec.measuremap.main;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.codetroopers.betterpickers.numberpicker.NumberPicker;
import com.dorsadex.android.locations.AwesomeLocationService;
import com.google.android.gms.maps.model.CameraPosition;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.custom.AwesomePlayDrawable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My location and its modes, track mode: fixes come through Android's location service. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackTest {

    /**
     * METRES_PER_DEGREE turns metres north into degrees of latitude: 500 m gives 500 / 111195,
     * about 0.0045 degrees.
     */
    private static final double LAT = 39.47, LNG = -0.377, METRES_PER_DEGREE = 111195;

    private BaseMainActivity mActivity;
    private App mApp;

    /**
     * Permissions are granted before setup, so the activity already holds them when it starts.
     */
    private void start(boolean granted) {
        if (granted) {
            grant();
        }
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = mActivity.app;
        idle(100);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A GPS fix the given metres north of the start, the given seconds after the first fix. */
    private void fix(double north, int seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + north / METRES_PER_DEGREE);
        l.setLongitude(LNG);
        // A base of 1,000,000 ms plus the given seconds sets the wall time; fix(6, 30) is thus 30
        // s after fix(0, 0) by both clocks.
        l.setTime(1_000_000L + seconds * 1000L);
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A short idle lets the location callback run on the main looper.
        idle(10);
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The tap lands at (1, 1), which is inside any view at least 2 px across.
            MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(400);
    }

    /** From the menu: picks the tab, enters the value, enables, and answers "no" to the advice. */
    private void enableTrackMode(int tab, int value) {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_track_mode));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tab is the view id of either the distance tab or the time tab.
        dialog.findViewById(tab).performClick();
        ((NumberPicker) dialog.findViewById(R.id.track_mode_distance_np)).setNumber(value);
        dialog.findViewById(R.id.button_ok).performClick();
        idle(100);
        // The advice dialog that follows enabling is declined with its cancel button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        idle(100);
    }

    private int points() {
        // Zero when no polygon has been started yet.
        return mApp.mCurrentPolygon == null ? 0 : mApp.mCurrentPolygon.getPointsCount();
    }

    @Test
    public void fixesInFollowModeMoveTheCamera() {
        start(false);
        // Without permission, a tap still switches to follow mode and records a permission
        // request; the test grants the permissions and replays the result through
        // onRequestPermissionsResult.
        mActivity.btnMyLocation.performClick();
        assertEquals(MyFusedLocation.MODE_FOLLOW, mApp.mMyFusedLocation.getMode());
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        grant();
        mActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(0, 0);
        // After a fix 500 m north, the camera follows to that latitude at zoom 20.
        fix(500, 3);
        CameraPosition camera = mApp.mMap.getCameraPosition();
        assertEquals(LAT + 500 / METRES_PER_DEGREE, camera.target.latitude, 1e-7);
        assertEquals(20, camera.zoom, 0);

        // Two more taps bring the mode back to MODE_NORMAL, and the next fix then leaves the
        // camera at the last followed position.
        mActivity.btnMyLocation.performClick();
        mActivity.btnMyLocation.performClick();
        assertEquals(MyFusedLocation.MODE_NORMAL, mApp.mMyFusedLocation.getMode());
        fix(1000, 6);
        assertEquals(LAT + 500 / METRES_PER_DEGREE, mApp.mMap.getCameraPosition().target.latitude, 1e-7);
    }

    @Test
    public void trackModeByDistanceAddsPointsOnlyPastTheDistance() {
        start(true);
        enableTrackMode(R.id.track_mode_distance, 10);
        assertEquals(View.VISIBLE, mActivity.btnTrack.getVisibility());
        fix(0, 0);
        fix(6, 30);
        // With a 10 m limit, the fix at 0 adds the first point and the fix at 6 m is too close.
        assertEquals(1, points());
        fix(12, 33);
        fix(20, 36);
        // The fix at 12 m is more than 10 m from the first point and adds one; the fix at 20 m is
        // only 8 m from that point, so the count stays 2.
        assertEquals(2, points());
        fix(23, 39);
        // The fix at 23 m is 11 m past the point at 12 m, so a third point is added.
        assertEquals(3, points());
    }

    @Test
    public void trackModeByTimeAddsPointsOnlyPastTheTime() {
        start(true);
        enableTrackMode(R.id.track_mode_time, 10);
        fix(0, 0);
        fix(100, 4);
        fix(200, 8);
        // With a 10 s limit, the first fix adds a point; fixes at 4 s and 8 s add none, even
        // though each moved 100 m.
        assertEquals(1, points());
        fix(200, 11);
        // The fix at 11 s adds a point at the same position as the previous fix, so only elapsed
        // time decides.
        assertEquals(2, points());
    }

    @Test
    public void disablingTrackModeStopsAddingPoints() {
        start(true);
        enableTrackMode(R.id.track_mode_time, 5);
        fix(0, 0);
        fix(0, 6);
        // With a 5 s limit, fixes at 0 s and 6 s each add a point.
        assertEquals(2, points());
        // Tapping btnTrack opens a dialog, and its OK button turns track mode off and hides the
        // button.
        tap(mActivity.btnTrack);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle(100);
        assertEquals(View.GONE, mActivity.btnTrack.getVisibility());
        fix(0, 20);
        assertEquals(2, points());
    }

    @Test
    public void aTrackButtonNotMarkedClickableStillOpensTheDialogOnATap() {
        start(true);
        enableTrackMode(R.id.track_mode_time, 5);
        idle(100);
        View b = mActivity.btnTrack;
        // With clickable cleared, the tap must still open the track mode dialog, recognised here
        // by its distance number picker.
        b.setClickable(false);
        TestApp.tapThroughParent(b);
        idle(400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.track_mode_distance_np) != null);
    }

    /**
     * Native graphics mode gives a real canvas; an identity matrix after draw means every
     * transform the drawable made was undone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePlayIconLeavesTheCanvasAsItFoundIt() {
        AwesomePlayDrawable icon = new AwesomePlayDrawable();
        icon.setBounds(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());
    }

    @Test
    public void theDistanceTabShowsTheStoredDistanceInFeet() {
        start(true);
        // The unit fields are set before enabling, so the 100 entered is stored under these units.
        mApp.mMeasureUnit = 1;
        mApp.mLengthUnit = 0;
        enableTrackMode(R.id.track_mode_distance, 100);
        // Reopening the dialog through btnTrack and selecting the distance tab must show 100
        // again.
        tap(mActivity.btnTrack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.track_mode_distance).performClick();
        assertEquals(100, ((NumberPicker) dialog.findViewById(R.id.track_mode_distance_np)).getEnteredNumber().doubleValue(), 1e-6);
    }

    @Test
    public void aLocationRequestStartedAgainAnswersOnce() {
        start(true);
        final List<Location> found = new ArrayList<>();
        // A local receiver collects every location the service broadcasts.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add((Location) intent.getParcelableExtra(AwesomeLocationService.KEY_LOCATION));
            }
        }, new IntentFilter(AwesomeLocationService.ACTION_LOCATION_FOUND));
        ServiceController<AwesomeLocationService> service = Robolectric.buildService(AwesomeLocationService.class).create();
        // Two start commands, with ids 1 and 2, arrive before any fix.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        fix(0, 0);
        idle(30000);
        // One fix and 30 s of idling must yield exactly one broadcast, at the fix's latitude.
        assertEquals(1, found.size());
        assertEquals(LAT, found.get(0).getLatitude(), 1e-9);
    }
}
