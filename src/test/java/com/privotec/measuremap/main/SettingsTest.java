/*
 * Exercises the settings panel, the colour picker popup and the scale bar through the main
 * activity, using clicks and raw touch events. start() is the per-test setup, and it is called
 * again after the controller destroys the activity, so anything that survives must come from
 * storage. triangle() draws and locks a polygon using the magic button's tap and long-press
 * timings, driven in fake time by idling the looper. Settings are opened through the menu item,
 * and each time the test asserts that the container is visible.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialSlider;
import com.privotec.measuremap.model.AwesomePolygon;
import com.rey.material.widget.Spinner;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, the colour popup and the scale bar, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<BaseMainActivity> mController;
    private BaseMainActivity mActivity;
    private App mApp;

    @Before
    public void start() {
        // setup() runs create, start and resume; the controller is kept so tests can pause, stop
        // and destroy the activity later.
        mController = Robolectric.buildActivity(BaseMainActivity.class).setup();
        mActivity = mController.get();
        mApp = mActivity.app;
        idle(100);
        mApp.focusOnPoint(new LatLng(39.47, -0.377), 16, false);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The event hits the centre of the view, with equal down and event times; a view not yet
        // laid out has zero size and would get the touch at 0,0.
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // MotionEvent objects come from a pool, so each one is recycled once dispatched.
        e.recycle();
    }

    /** A locked triangle drawn with the magic button. */
    private AwesomePolygon triangle() {
        for (LatLng p : new LatLng[]{new LatLng(39.47, -0.377), new LatLng(39.47, -0.374), new LatLng(39.4725, -0.3755)}) {
            mActivity.moveCrosshairTo(p, 0, null);
            touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN);
            touch(mActivity.btnMagic, MotionEvent.ACTION_UP);
            // Each tap is followed by 400 ms of looper time before the crosshair moves to the next
            // corner.
            idle(400);
        }
        touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN);
        // Holding the button down across 1000 ms of looper time makes the release end a long
        // press, after which the polygon is read from mCurrentPolygon.
        idle(1000);
        touch(mActivity.btnMagic, MotionEvent.ACTION_UP);
        idle(100);
        return mApp.mCurrentPolygon;
    }

    private View openSettings() {
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, mActivity.mSettingsContainer.getVisibility());
        return mActivity.mSettingsContainer;
    }

    @Test
    public void imperialUnitsChangeTheAreaLabel() {
        AwesomePolygon poly = triangle();
        String metric = poly.titleLabel.getTitle();
        assertTrue(metric.contains(mApp.getAreaString(poly.area)));

        openSettings().findViewById(R.id.btn_imperial).performClick();
        // The imperial button sets measure unit 1, and the title label is rebuilt at once with the
        // area in the new unit.
        assertEquals(1, mApp.mMeasureUnit);
        String imperial = poly.titleLabel.getTitle();
        assertNotEquals(metric, imperial);
        assertTrue(imperial.contains(mApp.getAreaString(poly.area)));

        mActivity.onBackPressed();
        assertEquals(View.GONE, mActivity.mSettingsContainer.getVisibility());
    }

    @Test
    public void aUtmDatumRemeasuresTheLockedPolygon() {
        AwesomePolygon poly = triangle();
        double area = poly.area;
        try {
            ((Spinner) openSettings().findViewById(R.id.setting_spinner_utm_datum)).setSelection(1);
            idle(100);
            assertEquals(SphericalUtil.computeArea(poly.getPoints()), poly.area, 0.01);
            assertNotEquals(area, poly.area, 1);
            assertTrue(poly.titleLabel.getTitle().contains(mApp.getAreaString(poly.area)));
        } finally {
            // The radius is set on SphericalUtil statically and would leak into later tests, so it
            // is put back to 6371009 m even when an assertion fails.
            SphericalUtil.setEarthRadiusMajor(6371009);
        }
    }

    @Test
    public void aPickedColourIsStoredOnThePolygon() {
        AwesomePolygon poly = triangle();
        mActivity.mColorPickerBtn.performClick();
        idle(100);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.color_area_blue).performClick();
        // OR-ing with 0xff000000 forces full alpha, so only the RGB part of a possibly translucent
        // fill is compared with blue.
        assertEquals(Color.BLUE, poly.getFillColor() | 0xff000000);

        mController.pause().stop().destroy();
        // Calling start() again replaces the controller, activity and app fields; the colour read
        // back by id must therefore come from storage.
        start();
        assertEquals(Color.BLUE, mApp.getPolygonById(poly.getId()).getFillColor() | 0xff000000);
    }

    @Test
    public void theScaleBarSettingShowsAndHidesTheBar() {
        assertEquals(View.VISIBLE, mActivity.mScaleBar.getVisibility());
        View sw = openSettings().findViewById(R.id.setting_switch_show_scalebar);
        ((com.rey.material.widget.Switch) sw).toggle();
        assertEquals(View.GONE, mActivity.mScaleBar.getVisibility());

        mController.pause().stop().destroy();
        start();
        assertEquals(View.GONE, mActivity.mScaleBar.getVisibility());
        ((com.rey.material.widget.Switch) openSettings().findViewById(R.id.setting_switch_show_scalebar)).toggle();
        assertEquals(View.VISIBLE, mActivity.mScaleBar.getVisibility());
        // Because getBoolean defaults to false here, the check passes only if true was actually
        // stored.
        assertTrue(mApp.privatePrefs.getBoolean("show-scale-bar", false));
    }

    @Test
    public void aDisabledColourSliderIgnoresTapsAndLongPresses() {
        mActivity.mColorPickerBtn.performClick();
        idle(100);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(R.id.color_area_blue).performClick();
        MaterialSlider slider = content.findViewById(R.id.color_picker_area_sb);
        // After a colour is picked, the area slider is disabled.
        assertFalse(slider.isEnabled());
        int progress = slider.getProgress();
        touch(slider, MotionEvent.ACTION_DOWN);
        touch(slider, MotionEvent.ACTION_UP);
        // A tap here, and below a press held for 1000 ms with no release, must both leave the
        // progress where it was.
        idle(1000);
        assertEquals(progress, slider.getProgress());
        touch(slider, MotionEvent.ACTION_DOWN);
        idle(1000);
        assertEquals(progress, slider.getProgress());
    }
}
