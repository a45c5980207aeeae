/*
 * Drives the main screen's toolbar search and its cloud dialog through Robolectric. Each test
 * builds a fresh BaseMainActivity after setting a device id and spot mode. Small helpers click
 * menu items, flush the main looper for 100 ms, read the search dropdown fragment or count rows in
 * the search history table. The search test sets a geocoder result, picks it, and checks the
 * camera move and the history. The cloud test draws a spot and a polygon, checks the device list
 * counts, and restores the project after clearing the map.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants.CrosshairMode;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;
import com.privotec.measuremap.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Place search and history from the toolbar, the cloud screen of the menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchCloudTest {

    private BaseMainActivity mActivity;
    private App mApp;

    @Before
    public void start() {
        App app = (App) RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's settings have none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The screen was left in spot mode.
        app.privatePrefs.edit().putInt(PrivatePrefs.KEY_CROSSHAIR_MODE, CrosshairMode.MODE_SPOT).commit();
        // The activity is built after the preferences are written, so it starts up in spot mode
        // with a device id present.
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = mActivity.app;
        idle();
    }

    private void idle() {
        // Runs tasks posted to the main looper within the next 100 ms of fake time, so posted UI
        // work finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void menu(int id) {
        mActivity.mToolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private RecyclerView dropdown() {
        return (RecyclerView) mActivity.getSupportFragmentManager().findFragmentById(R.id.search_dropdown).getView();
    }

    private int historyRows() {
        // Counts all rows of the search history provider with no selection; the cursor is closed
        // before the count is returned.
        Cursor c = mActivity.getContentResolver().query(AwesomeTables.SearchHistory.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void searchShowsPlaceAndClearingEmptiesHistory() {
        menu(R.id.action_search);
        mActivity.getSearchEditText().setText("Valencia");
        idle();
        // No geocoder result has been set yet, so this query yields an empty list.
        assertEquals(0, dropdown().getAdapter().getItemCount());

        Address valencia = new Address(Locale.US);
        valencia.setFeatureName("Valencia");
        valencia.setAddressLine(0, "Valencia, Spain");
        valencia.setLatitude(39.4699);
        valencia.setLongitude(-0.3763);
        // The shadow geocoder is reached through the private mGeocoder field of Places.GeoDataApi
        // so that its results can be set. setFromLocation then feeds the single Valencia address
        // to later queries.
        Geocoder geocoder = ReflectionHelpers.getField(Places.GeoDataApi, "mGeocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(valencia));
        // The lowercase partial text still lists the address, titled by its feature name.
        mActivity.getSearchEditText().setText("valen");
        idle();
        assertEquals("Valencia", ((TextView) dropdown().getChildAt(0).findViewById(R.id.search_results_title)).getText().toString());
        dropdown().getChildAt(0).performClick();
        idle();

        LatLng target = mApp.mMap.getCameraPosition().target;
        assertEquals(39.4699, target.latitude, 1e-6);
        assertEquals(-0.3763, target.longitude, 1e-6);
        // Picking the result moves the camera to the address coordinates and writes one history
        // row.
        assertEquals(1, historyRows());

        menu(R.id.action_search);
        RecyclerView history = dropdown();
        // There are two rows: the first holds the clear-history button, and the second holds the
        // saved entry, shown by its address line.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Valencia, Spain", ((TextView) history.getChildAt(1).findViewById(R.id.title)).getText().toString());
        history.getChildAt(0).findViewById(R.id.search_clear_history_btn).performClick();
        idle();
        // Clearing empties both the adapter on screen and the provider table.
        assertEquals(0, history.getAdapter().getItemCount());
        assertEquals(0, historyRows());
    }

    /**
     * Turns every polygon into its title followed by its point list, and every spot into its name
     * and position. The strings are then sorted, so two maps compare equal whatever order their
     * geometries are stored in.
     */
    private static List<String> describe(App app) {
        List<String> all = new ArrayList<>();
        for (AwesomePolygon p : app.getPolygons()) {
            all.add(p.title + p.getPoints());
        }
        for (Spot s : app.getSpots()) {
            all.add(s.name + s.getPosition());
        }
        Collections.sort(all);
        return all;
    }

    @Test
    public void savedProjectIsListedAndRestored() {
        // In spot mode the first crosshair operation places a spot; the mode button then switches
        // modes so that the three following operations add polygon points.
        mActivity.moveCrosshairTo(new LatLng(39.471, -0.376), 0, null);
        mActivity.applyCrosshairOperation();
        mActivity.btnCrosshairMode.performClick();
        idle();
        for (LatLng p : new LatLng[]{new LatLng(39.47, -0.377), new LatLng(39.47, -0.374), new LatLng(39.4725, -0.3755)}) {
            mActivity.moveCrosshairTo(p, 0, null);
            mActivity.applyCrosshairOperation();
        }
        idle();
        List<String> saved = describe(mApp);

        menu(R.id.action_cloud);
        // The OK button of the first dialog leads to a second dialog holding the device list.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle();
        RecyclerView devices = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.cloud_devices_rv);
        // One device, named as Utils.getDeviceName reports, with counts matching the single spot
        // and the three-corner polygon drawn above.
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals(Utils.getDeviceName(), ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals("1 Polygons", ((TextView) devices.getChildAt(0).findViewById(R.id.polygons_count)).getText().toString());
        assertEquals("3 Points", ((TextView) devices.getChildAt(0).findViewById(R.id.points_count)).getText().toString());
        assertEquals("1 Spots", ((TextView) devices.getChildAt(0).findViewById(R.id.spots_count)).getText().toString());

        // The map is emptied before restoring, so equality with saved shows the geometries came
        // back from the saved project.
        mApp.clearMap();
        assertTrue(describe(mApp).isEmpty());
        devices.getChildAt(0).performClick();
        idle();
        assertEquals(saved, describe(mApp));
    }
}
