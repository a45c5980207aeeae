/*
 * Checks that turning on the pins and perimeter-measure switches in a polygon's setup dialog
 * updates the live polygon, its title label and its stored copy. A locked three-point polygon is
 * built, and both settings are first confirmed to be off. The dialog is then shown and the
 * switches flipped. Finally the polygon is reloaded by id from the database to confirm the change
 * was saved.
 */
package com.privotec.measuremap.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePolygon;
import com.rey.material.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A switch of the polygon setup dialog changes that polygon's setting, and it is saved. */
@RunWith(RobolectricTestRunner.class)
public class PolygonSetupDialogTest {

    @Test
    public void switchesChangeAndSaveThePolygonsSettings() {
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        App app = (App) activity.getApplication();
        AwesomePolygon poly = new AwesomePolygon();
        app.mGeometries.add(poly);
        for (LatLng c : new LatLng[]{new LatLng(39.47, -0.38), new LatLng(39.47, -0.37), new LatLng(39.48, -0.37)}) {
            poly.addPoint(c);
        }
        poly.close();
        poly.lock();
        TestApp.idle();
        // Both settings start off, so the later checks show a change rather than a default.
        assertFalse(poly.showPins || poly.showPerimeterMeasure);

        PolygonSetupDialogFragment fragment = PolygonSetupDialogFragment.newInstance(poly);
        fragment.show(activity.getSupportFragmentManager(), "setup");
        TestApp.idle();
        Dialog dialog = fragment.getDialog();
        ((Switch) dialog.findViewById(R.id.setting_switch_pins)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.setting_switch_perimeter_measure)).setChecked(true);
        // Lets the change handlers, and any database write they post, run before the checks.
        TestApp.idle();

        assertTrue(poly.showPins);
        // With the perimeter measure on, the title label includes the perimeter formatted as the
        // app formats intermediate distances.
        assertTrue(poly.titleLabel.getTitle().contains(app.getIntermediateDistanceString((float) poly.getPerimeter())));
        // Reloaded by id from the database, so the assertions cover what was written rather than
        // the object in memory.
        AwesomePolygon loaded = AwesomePolygon.getPolygonFromDB(app, poly.getId(), -1);
        assertTrue(loaded.showPins);
        assertTrue(loaded.showPerimeterMeasure);
    }
}
