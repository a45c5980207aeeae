/*
 * Exercises the geometries list dialog, the AddressWorker lookups that fill address rows, and the
 * map previews in GeometriesAdapter rows, all under Robolectric's paused main looper. Shapes are
 * drawn as a user would draw them: applyAt moves the crosshair and taps btnMagic, and triangle
 * adds three vertices, then holds btnMagic to lock the polygon. idle advances the main looper
 * clock so that posted and delayed work runs. Where work finishes on a background task, delete and
 * finish wait by alternating short real sleeps with looper idles. find walks the dialog's view
 * tree depth first to reach its RecyclerView.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.TestApp;
import com.privotec.measuremap.adapter.GeometriesAdapter;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The geometries list from the main menu shows each polygon and spot and deletes the right one. */
@RunWith(RobolectricTestRunner.class)
public class GeometriesListTest {

    private BaseMainActivity mActivity;
    private App mApp;

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The event lands at the view's centre with equal down and event times; a DOWN followed
        // later by an UP reads as a press held for as long as the looper was idled between them.
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void applyAt(double lat, double lng) {
        mActivity.moveCrosshairTo(new LatLng(lat, lng), 0, null);
        touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN);
        touch(mActivity.btnMagic, MotionEvent.ACTION_UP);
        // Idling 400 ms after each tap keeps consecutive taps from being read as one gesture.
        idle(400);
    }

    /** A locked triangle at lat. */
    private AwesomePolygon triangle(double lat) {
        // The base spans 0.003 degrees of longitude at lat, and the apex sits 0.0025 further north
        // above the base's midpoint, -0.3755.
        applyAt(lat, -0.377);
        applyAt(lat, -0.374);
        applyAt(lat + 0.0025, -0.3755);
        // The polygon is captured while it is still the current one, before the long press locks
        // it.
        AwesomePolygon poly = mApp.mCurrentPolygon;
        // DOWN, a second of idle, then UP makes the long press that locks the polygon.
        touch(mActivity.btnMagic, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(mActivity.btnMagic, MotionEvent.ACTION_UP);
        idle(100);
        return poly;
    }

    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        // The loop condition checks for ViewGroup first, so a view that is not a group is never
        // scanned and yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // helper expects the row to be bound.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_row_title)).getText().toString();
    }

    private void delete(RecyclerView list, int position) throws InterruptedException {
        // The row's icon button opens a confirmation dialog, and its OK button is pressed once the
        // dialog is showing.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_ib_icon).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // polygons leave the database on a background task
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of a 20 ms sleep plus a 20 ms idle give the background task about a
            // second of real time and let its result post back on the main looper.
            Thread.sleep(20);
            idle(20);
        }
    }

    @Test
    public void listsEachGeometryAndDeletesTheRightOneAfterAnEarlierDeletion() throws InterruptedException {
        // Storing false under the spot tutorial's key keeps the later switch to spot mode from
        // starting the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrivatePrefs.PREFS_NAME_FIRSTS, 0).edit()
                .putBoolean("tutorial-" + Tutorials.TUTORIAL_SPOT, false).commit();
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = mActivity.app;
        idle(100);
        mApp.focusOnPoint(new LatLng(39.47, -0.377), 16, false);
        AwesomePolygon first = triangle(39.47);
        // The second triangle's base at 39.474 lies north of the first triangle's apex at 39.4725,
        // so the two shapes do not overlap.
        AwesomePolygon second = triangle(39.474);
        // After the crosshair mode is switched, the next apply places a spot 0.002 degrees south
        // of the first triangle's base.
        mActivity.btnCrosshairMode.performClick();
        applyAt(39.468, -0.375);
        Spot spot = mApp.getSpots().get(0);

        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_geometries));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = find(dialog.getWindow().getDecorView());
        // Two polygons and one spot give three rows, with the polygons first in the order they
        // were drawn.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(first.title, second.title, String.valueOf(spot.name)),
                Arrays.asList(title(list, 0), title(list, 1), title(list, 2)));

        // Deleting row 0 removes the first polygon.
        delete(list, 0);
        // the second polygon's row, bound at position 1, is now the first
        delete(list, 0);
        // After both deletions, only the spot row is left. Both polygons are gone from the app and
        // from the polygons table, and the spot list still holds the same spot.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(String.valueOf(spot.name), title(list, 0));
        assertEquals(0, mApp.getPolygonsCount());
        assertEquals(0, AwesomeTables.getTableRowCount(mApp, "polygons"));
        assertEquals(Arrays.asList(spot), mApp.getSpots());
    }

    /** Runs an address lookup to its end (Robolectric's geocoder finds no address). */
    private void finish(Object task) throws InterruptedException {
        // Gives up after 100 rounds, about 2 s of real time, if the task has not finished; the
        // cast requires the object passed in to be an AsyncTask.
        for (int i = 0; i < 100 && ((AsyncTask<?, ?, ?>) task).getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    @Test
    public void anAddressRowReusedForAnotherPointKeepsThatPointsAddress() throws InterruptedException {
        App app = TestApp.withMap();
        AwesomePolygon poly = new AwesomePolygon();
        AwesomePoint first = new AwesomePoint(poly, new LatLng(39.47, -0.377));
        AwesomePoint second = new AwesomePoint(poly, new LatLng(39.48, -0.377));
        // Only the second point has its address set in advance.
        second.address = "Calle Mayor 1, Valencia";
        TextView row = new TextView(app);
        // Both loads target the same row, the way a recycled list row is rebound. The row must end
        // up showing the second point's stored address, whatever the first point's lookup returns.
        AddressWorker.with(app).load(first, row);
        AddressWorker.with(app).load(second, row);
        // Waiting for the first point's lookup to finish shows that its late result does not
        // overwrite the row.
        finish(first.addressWorker);
        assertEquals("Calle Mayor 1, Valencia", row.getText().toString());
    }

    @Test
    public void aFailedAddressLookupIsTriedAgain() throws InterruptedException {
        App app = TestApp.withMap();
        LatLng where = new LatLng(39.47, -0.377);
        AwesomePoint point = new AwesomePoint(new AwesomePolygon(), where);
        TextView byLatLng = new TextView(app);
        TextView byPoint = new TextView(app);
        // One lookup goes by LatLng and is tracked through the row's tag; the other goes by point
        // and is tracked through point.addressWorker.
        AddressWorker.with(app).load(where, byLatLng);
        AddressWorker.with(app).load(point, byPoint);
        finish(byLatLng.getTag());
        finish(point.addressWorker);
        // With no address found, the LatLng row shows no_address.
        assertEquals(app.getString(R.string.no_address), byLatLng.getText().toString());

        // Loading the same places again must start fresh lookups, so both rows show
        // searching_address rather than the earlier failed result.
        AddressWorker.with(app).load(where, byLatLng);
        AddressWorker.with(app).load(point, byPoint);
        assertEquals(app.getString(R.string.searching_address), byLatLng.getText().toString());
        assertEquals(app.getString(R.string.searching_address), byPoint.getText().toString());
        // Both second lookups are run to their end before the test returns.
        finish(byLatLng.getTag());
        finish(point.addressWorker);
    }

    @Test
    public void aPolygonPreviewIsFramedWhenItsMapIsReadyBeforeLayout() {
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        mApp = mActivity.app;
        idle(100);
        mApp.focusOnPoint(new LatLng(39.47, -0.377), 16, false);
        AwesomePolygon poly = triangle(39.47);
        GeometriesAdapter adapter = new GeometriesAdapter(mApp, mActivity, new ArrayList<AwesomeGeometry>(Arrays.asList(poly)));
        // a row made and bound ahead of layout, as when the list prefetches while scrolling
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(mActivity), adapter.getItemViewType(0));
        // The row is created with an unattached FrameLayout as its parent and bound at position 0
        // before any layout takes place.
        adapter.bindViewHolder(row, 0);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) row.itemView.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle(100);
        // The preview camera should be centred on longitude -0.3755, the midpoint of the
        // triangle's base and the longitude of its apex.
        assertEquals(-0.3755, map[0].getCameraPosition().target.longitude, 0.0001);
    }
}
