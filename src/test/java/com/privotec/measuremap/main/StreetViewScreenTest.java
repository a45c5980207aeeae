/*
 * Starts street view through Utils.showStreetView, builds the activity from the intent that call
 * sends, and checks that the panorama opens at the requested position.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Street view opens at the asked position. */
@RunWith(RobolectricTestRunner.class)
public class StreetViewScreenTest {

    @Test
    public void opensAtTheAskedPosition() {
        App app = (App) RuntimeEnvironment.getApplication();
        LatLng asked = new LatLng(51.5007, -0.1246);
        Utils.showStreetView(app, asked);
        Intent intent = shadowOf(app).getNextStartedActivity();

        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        TestApp.idle();

        // LatLng is compared with equals, so the position has to come through exactly, with no
        // rounding on the way.
        assertEquals(asked, activity.mStreetViewPanorama.getLocation().position);
    }
}
