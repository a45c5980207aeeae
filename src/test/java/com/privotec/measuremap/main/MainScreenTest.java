/*
 * Drives BaseMainActivity end to end: drawing a triangle through the crosshair and btnMagic,
 * locking, info windows, edit operations, spots, deletion, restart and undo. It also checks icon
 * resources. Each test begins with start(), which turns off the spot tutorial, builds the activity
 * and focuses on A when zoom is below 16. aRestartShowsWhatWasStored calls start() again after
 * destroying the first activity, so its state must come back from storage. Taps are touch events
 * on btnMagic with looper idles between them. Info windows are inflated from mInfoWindowAdapter
 * and laid out by hand, and areas are compared with SphericalUtil's within 2%.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants.CrosshairOp;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen starts, measures at the crosshair, edits, adds spots, shows and uses
 * info windows, keeps everything across a restart, and undoes the last edit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A and B form a base 0.003 degrees of longitude wide, and C is the apex 0.0025 degrees north
     * of its midpoint.
     */
    private static final LatLng A = new LatLng(39.4700, -0.3770);
    private static final LatLng B = new LatLng(39.4700, -0.3740);
    private static final LatLng C = new LatLng(39.4725, -0.3755);

    private ActivityController<BaseMainActivity> mController;
    private BaseMainActivity mActivity;
    private App mApp;

    @Before
    public void start() {
        // the first switch to spot mode would start the spot tutorial (DrawTutorialTest) instead
        RuntimeEnvironment.getApplication().getSharedPreferences(PrivatePrefs.PREFS_NAME_FIRSTS, 0).edit()
                .putBoolean("tutorial-" + Tutorials.TUTORIAL_SPOT, false).commit();
        // setup() runs the activity through create, start and resume, and the idle lets the map
        // work posted during startup run.
        mController = Robolectric.buildActivity(BaseMainActivity.class).setup();
        mActivity = mController.get();
        mApp = mActivity.app;
        idle(100);
        // The drawing tests assume zoom 16 or closer around A; a camera already at that zoom is
        // left as it is.
        if (mApp.mMap.getCameraPosition().zoom < 16) {
            mApp.focusOnPoint(A, 16, false);
        }
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        // past the double-tap timeout, so the next tap is a tap of its own
        idle(400);
    }

    /** Applies the current operation with the crosshair over pos. */
    private void applyAt(LatLng pos) {
        mActivity.moveCrosshairTo(pos, 0, null);
        tap(mActivity.btnMagic);
    }

    private AwesomePolygon triangle() {
        for (LatLng p : new LatLng[]{A, B, C}) {
            applyAt(p);
        }
        return mApp.mCurrentPolygon;
    }

    /**
     * Holding btnMagic for a second is a long press, which locks the current polygon.
     */
    private void lock() {
        touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(mActivity.btnMagic, MotionEvent.ACTION_UP);
        idle(100);
    }

    /** The info window the map shows now, laid out as the map draws it. */
    private View shownInfoWindow() {
        for (Marker m : mApp.mMap.getAdded(Marker.class)) {
            // Returns the first marker with a showing info window, or null when none is showing.
            if (m.isInfoWindowShown()) {
                View w = mActivity.mInfoWindowAdapter.getInfoWindow(m);
                // Measuring with UNSPECIFIED lets the window take its natural size, so after
                // layout its child views have bounds that taps can hit.
                w.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
                return w;
            }
        }
        return null;
    }

    private void assertNear(double expected, double actual) {
        // The tolerance is 2% of the expected value: an expected 1000 accepts anything from 980 to
        // 1020.
        assertEquals(expected, actual, Math.abs(expected) * 0.02);
    }

    @Test
    public void startsToMainScreen() {
        assertNotNull(mApp.mMap);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)
                instanceof BaseMainActivity.AwesomeMapFragment);
        assertEquals(View.VISIBLE, mActivity.rlCrosshair.getVisibility());
        assertEquals(View.VISIBLE, mActivity.btnMagic.getVisibility());
        assertNotNull(mApp.mTileProvider);
        // "show buildings" is off until the user turns it on
        assertFalse(mApp.mMap.isBuildingsEnabled());
    }

    @Test
    public void threePointsMakeAPolygonWhoseInfoWindowShowsItsArea() {
        AwesomePolygon poly = triangle();
        assertEquals(3, poly.getPointsCount());
        assertNear(SphericalUtil.computeArea(Arrays.asList(A, B, C)), poly.area);

        lock();
        assertTrue(poly.isLocked);
        mActivity.setCrosshairOperation(CrosshairOp.OP_INFO);
        // Applying OP_INFO at the centroid of A, B and C lands inside the triangle and opens its
        // info window.
        applyAt(new LatLng((A.latitude + B.latitude + C.latitude) / 3, (A.longitude + B.longitude + C.longitude) / 3));
        TextView area = shownInfoWindow().findViewById(R.id.info_poly_area);
        assertEquals(mApp.getAreaString(poly.area), area.getText().toString());
    }

    @Test
    public void unlockingFromTheInfoWindowReopensThePolygon() {
        AwesomePolygon poly = triangle();
        lock();
        poly.showInfoWindow();
        idle(100);
        // The lock icon in the info window unlocks the polygon and keeps its three points.
        tap(shownInfoWindow().findViewById(R.id.info_poly_lock));
        assertFalse(poly.isLocked);
        assertEquals(3, poly.getPointsCount());

        // d lies at C's latitude, 0.001 degrees west of A, so applying it adds a fourth point and
        // widens the polygon.
        LatLng d = new LatLng(C.latitude, A.longitude - 0.001);
        applyAt(d);
        assertEquals(4, poly.getPointsCount());
        assertNear(SphericalUtil.computeArea(Arrays.asList(A, B, C, d)), poly.area);
    }

    @Test
    public void aPolygonLockedInsideAnotherIsOfferedAsItsHole() {
        AwesomePolygon outer = triangle();
        lock();
        double outerArea = outer.area;
        // The inner triangle sits 0.0003 degrees around (39.4708, -0.3755), well inside the outer
        // triangle at that height.
        LatLng m = new LatLng(39.4708, -0.3755);
        LatLng[] small = {new LatLng(m.latitude - 0.0003, m.longitude - 0.0003),
                new LatLng(m.latitude - 0.0003, m.longitude + 0.0003), new LatLng(m.latitude + 0.0003, m.longitude)};
        for (LatLng p : small) {
            applyAt(p);
        }
        AwesomePolygon inner = mApp.mCurrentPolygon;
        // Because the outer polygon is locked, the new points start a different polygon.
        assertNotEquals(outer.getId(), inner.getId());
        lock();
        // Locking the inner polygon offers it as a hole. Accepting with OK makes it one, and the
        // outer area drops by the inner area.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle(100);
        assertTrue(inner.isHole());
        assertNear(outerArea - SphericalUtil.computeArea(Arrays.asList(small)), outer.area);
    }

    @Test
    public void infoWindowIconsShowOnTheWhiteWindowAndDifferWhenPressed() throws IOException {
        String[] icons = {"about", "edit", "elevation", "location_directions", "settings", "streetview", "trash", "unlocked"};
        for (String icon : icons) {
            // Each icon has a _light drawable and a _blue pressed drawable, both looked up by
            // name.
            int normal = opaqueColour(mActivity.getResources().getIdentifier("ic_" + icon + "_light", "drawable", mActivity.getPackageName()));
            int pressed = opaqueColour(mActivity.getResources().getIdentifier("ic_" + icon + "_blue", "drawable", mActivity.getPackageName()));
            // luminance well below the window's white, and not the pressed blue
            double lum = 0.2126 * ((normal >> 16) & 255) + 0.7152 * ((normal >> 8) & 255) + 0.0722 * (normal & 255);
            // The weighted sum is 255 for pure white, so a value under 160 is clearly darker than
            // the window.
            assertTrue(icon + " is too light: " + Integer.toHexString(normal), lum < 160);
            // The 0xffffff mask drops the alpha, so only the RGB of the normal and pressed icons
            // is compared.
            assertNotEquals(icon, pressed & 0xffffff, normal & 0xffffff);
        }
    }

    /** The colour of the first fully opaque pixel of a drawable's PNG. */
    private int opaqueColour(int drawable) throws IOException {
        // ImageIO decodes the raw PNG bytes on the JVM, without going through Android's bitmap
        // decoding.
        BufferedImage image = ImageIO.read(mActivity.getResources().openRawResource(drawable));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Scans row by row from the top left; the top byte of each pixel is its alpha.
                if ((image.getRGB(x, y) >>> 24) == 255) {
                    return image.getRGB(x, y);
                }
            }
        }
        throw new AssertionError("no opaque pixel");
    }

    @Test
    public void insertMoveAndDeleteChangeTheArea() {
        AwesomePolygon poly = triangle();
        double area = poly.area;

        mActivity.setCrosshairOperation(CrosshairOp.OP_INSERT);
        // Inserting a point 0.001 south of the base's midpoint pushes the base outward, so the
        // area must grow by more than 10%.
        applyAt(new LatLng(A.latitude - 0.001, (A.longitude + B.longitude) / 2));
        assertEquals(4, poly.getPointsCount());
        assertTrue(poly.area > area * 1.1);
        area = poly.area;

        mActivity.setCrosshairOperation(CrosshairOp.OP_MOVE);
        // A move takes two applies: the first picks up C, and the second drops it 0.001 further
        // north.
        applyAt(C);
        applyAt(new LatLng(C.latitude + 0.001, C.longitude));
        assertTrue(poly.area > area * 1.1);
        area = poly.area;

        mActivity.setCrosshairOperation(CrosshairOp.OP_DELETE);
        // Deleting A leaves three points and must shrink the area by more than 10%.
        applyAt(A);
        assertEquals(3, poly.getPointsCount());
        assertTrue(poly.area < area * 0.9);
    }

    @Test
    public void aSpotIsAdded() {
        // With default-spot-icon set to 3 in private prefs, the new spot takes icon id 3.
        mApp.privatePrefs.edit().putInt("default-spot-icon", 3).commit();
        mActivity.btnCrosshairMode.performClick();
        applyAt(C);
        assertEquals(1, mApp.getSpots().size());
        Spot spot = mApp.getSpots().get(0);
        assertEquals(3, spot.getSpotIconId());
        // The spot must also be stored in the database under its id.
        assertNotNull(Spot.getSpotFromDB(mApp, spot.getId()));
    }

    @Test
    public void theDeleteButtonRemovesThePolygon() throws InterruptedException {
        AwesomePolygon poly = triangle();
        lock();
        poly.showInfoWindow();
        idle(100);
        View remove = shownInfoWindow().findViewById(R.id.info_poly_remove);
        tap(remove);
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Waits up to about 2 s of real time for the background delete to empty the polygons
        // table, then checks the app's state and the map.
        for (int i = 0; i < 100 && AwesomeTables.getTableRowCount(mApp, "polygons") > 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
        idle(100);
        assertEquals(0, AwesomeTables.getTableRowCount(mApp, "polygons"));
        assertEquals(0, mApp.getPolygonsCount());
        assertTrue(mApp.mMap.getAdded(com.google.android.gms.maps.model.Polygon.class).isEmpty());
    }

    @Test
    public void aRestartShowsWhatWasStored() {
        AwesomePolygon poly = triangle();
        lock();
        mActivity.btnCrosshairMode.performClick();
        applyAt(C);
        double area = poly.area;

        // Tearing down and calling start() again builds a fresh activity. The polygon must come
        // back with the same id, lock state and area, alongside one spot and one map polygon.
        mController.pause().stop().destroy();
        start();
        assertEquals(1, mApp.getPolygonsCount());
        assertEquals(1, mApp.getSpotsCount());
        AwesomePolygon loaded = mApp.getPolygons().get(0);
        assertEquals(poly.getId(), loaded.getId());
        assertTrue(loaded.isLocked);
        assertNear(area, loaded.area);
        assertEquals(1, mApp.mMap.getAdded(com.google.android.gms.maps.model.Polygon.class).size());
    }

    @Test
    public void undoRevertsTheLastEdit() {
        AwesomePolygon poly = triangle();
        double area = poly.area;
        // A fourth point away from C changes the area by more than 1%.
        applyAt(new LatLng(C.latitude + 0.002, C.longitude - 0.002));
        assertNotEquals(area, mApp.mCurrentPolygon.area, area * 0.01);

        // Undo must return the polygon, looked up again by id, to three points and its earlier
        // area.
        shadowOf(mActivity).clickMenuItem(R.id.action_undo);
        idle(100);
        AwesomePolygon undone = mApp.getPolygonById(poly.getId());
        assertEquals(3, undone.getPointsCount());
        assertNear(area, undone.area);
    }

    @Test
    public void aNegativeSpotIconIndexGivesNoIcon() {
        // -1 is the custom red spot
        assertNull(SpotIconFetcher.getBitmap(-1));
        // The sized overload must also return null for -1.
        assertNull(SpotIconFetcher.getBitmap(mApp, -1, 40, 40));
    }

    @Test
    public void twoDrawablesOutsideTheTableKeepTheirOwnScaledIcons() {
        // Both drawables are requested at 41 x 41, and each must get its own bitmap instance.
        assertNotSame(BitmapHolder.getBitmapFromResource(mApp, R.drawable.ic_spot_star, 41, 41),
                BitmapHolder.getBitmapFromResource(mApp, R.drawable.ic_spot_love, 41, 41));
    }

    @Test
    public void aMagicButtonNotMarkedClickableStillTakesATap() {
        View b = mActivity.btnMagic;
        b.setClickable(false);
        // With clickable cleared, a tap through the parent must still apply the operation and
        // start a polygon with one point at A.
        mActivity.moveCrosshairTo(A, 0, null);
        TestApp.tapThroughParent(b);
        idle(400);
        assertNotNull(mApp.mCurrentPolygon);
        assertEquals(1, mApp.mCurrentPolygon.getPointsCount());
    }
}
