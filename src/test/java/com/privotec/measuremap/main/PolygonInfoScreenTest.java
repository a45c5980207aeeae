/*
 * Checks the polygon info screen end to end under Robolectric. A four-corner polygon is built in a
 * map-backed app, and the test waits for its corners to get their altitudes. The screen is then
 * started from the intent that showPolygonInfo sends, and its list is laid out and read card by
 * card. The coordinate unit preference is set before the screen opens, so every card renders
 * degrees, minutes and seconds. The elevation button is clicked last to check that the intent it
 * fires carries the polygon id.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.standin.StandInServer;
import com.privotec.standin.StandInServices;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The polygon info screen shows a header and one card per point, in order, with its altitude. */
@RunWith(RobolectricTestRunner.class)
public class PolygonInfoScreenTest {

    /**
     * Corners lie 0.0025° by 0.003° apart around 39.47° N. The first, 39.4700, gives 0.47 × 60 =
     * 28.2′, so 28′ and 0.2 × 60 = 12.00″, which matches DMS[0][0].
     */
    private static final LatLng[] CORNERS = {new LatLng(39.4700, -0.3770), new LatLng(39.4700, -0.3740),
            new LatLng(39.4725, -0.3740), new LatLng(39.4725, -0.3770)};
    /** The corners in degrees, minutes and seconds, worked out by hand. */
    private static final String[][] DMS = {{"39°28'12.00\"", "-0°22'37.20\""}, {"39°28'12.00\"", "-0°22'26.40\""},
            {"39°28'21.00\"", "-0°22'26.40\""}, {"39°28'21.00\"", "-0°22'37.20\""}};

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any test adds points whose altitude has to be filled
        // in.
        StandInServer.start();
    }

    @Test
    public void listsEveryPointOnceInOrderInTheChosenSystem() throws Exception {
        App app = TestApp.withMap();
        // The test expects value 1 to select DMS output, as the system label assertion below
        // checks.
        app.privatePrefs.edit().putInt("coordinate-unit", 1).commit();
        AwesomePolygon poly = new AwesomePolygon();
        app.mGeometries.add(poly);
        for (LatLng c : CORNERS) {
            poly.addPoint(c);
        }
        for (int i = 0; i < CORNERS.length; i++) {
            // Waits up to 100 rounds of about 100 ms per point while its altitude is still 0; a
            // corner whose real altitude were 0 would simply run out the wait.
            for (int wait = 0; wait < 100 && poly.points.get(i).altitude == 0; wait++) {
                TestApp.idle();
                Thread.sleep(100);
            }
        }

        PolygonInfoActivity.showPolygonInfo(app, poly.getId());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs the activity through create, start and resume with the captured intent, so
        // the polygon id reaches it the same way it would from a real launch.
        PolygonInfoActivity activity = Robolectric.buildActivity(PolygonInfoActivity.class, intent).setup().get();
        TestApp.idle();

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.polygon_info_rv);
        // RecyclerView only binds holders for rows that fit, so a 20000-pixel tall layout makes
        // every card reachable through findViewHolderForAdapterPosition instead of returning null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(TestApp.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, TestApp.WIDTH, 20000);

        assertEquals(CORNERS.length + 1, grid.getAdapter().getItemCount());
        View header = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(poly.title, text(header, R.id.polygon_info_header_title_tv));
        assertEquals(TestApp.WIDTH, header.getWidth());
        for (int i = 0; i < CORNERS.length; i++) {
            View card = grid.findViewHolderForAdapterPosition(i + 1).itemView;
            // Cards are numbered from 1, and their adapter positions start after the header.
            assertEquals(String.valueOf(i + 1), text(card, R.id.info_pin_number));
            assertEquals("DMS", text(card, R.id.pin_info_system_tv));
            assertEquals(DMS[i][0], text(card, R.id.info_pin_lat_value));
            assertEquals(DMS[i][1], text(card, R.id.info_pin_lon_value));
            double alt = StandInServices.elevation(CORNERS[i].latitude, CORNERS[i].longitude);
            assertEquals(app.getIntermediateDistanceString((float) alt, 4), text(card, R.id.info_pin_alt_value));
        }

        activity.findViewById(R.id.fab).performClick();
        Intent elevation = shadowOf(app).getNextStartedActivity();
        assertEquals(ElevationProfileActivity.class.getName(), elevation.getComponent().getClassName());
        // The -1 default makes a missing extra fail, unless the id itself were -1.
        assertEquals(poly.getId(), elevation.getIntExtra("/polygonId", -1));
    }
}
