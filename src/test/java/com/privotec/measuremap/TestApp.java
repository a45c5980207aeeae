package com.privotec.measuremap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.privotec.measuremap.main.App;

import org.robolectric.RuntimeEnvironment;

/** The App Robolectric built from the manifest, with a map attached as the main screen attaches it. */
public final class TestApp {
    /**
     * These pixel sizes serve both as the map's layout size and as the app's screen size.
     */
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    private TestApp() {
    }

    public static App withMap() {
        App app = (App) RuntimeEnvironment.getApplication();
        // A fresh start measures on the mean radius; a datum picked in an earlier test's settings
        // screen stays in this static otherwise.
        SphericalUtil.setEarthRadiusMajor(6371009);
        MapView view = new MapView(app);
        // The map view is measured and laid out first so that it has a real size.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        // An array, so the lambda can store the map it receives.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper, so idling first guarantees map[0] is set before it
        // is read.
        idle();
        app.mMap = map[0];
        app.mClusterManager = new ClusterManager<>(app, map[0]);
        app.mScreenWidth = WIDTH;
        app.mScreenHeight = HEIGHT;
        return app;
    }

    /** A tap on the middle of v sent through its parent, as a finger reaches it on screen. */
    public static void tapThroughParent(View v) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Coordinates are in the parent's space: the left edge plus half the width. Down and
            // up share one time, making a tap with no movement.
            MotionEvent e = MotionEvent.obtain(t, t, action, v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f, 0);
            ((ViewGroup) v.getParent()).dispatchTouchEvent(e);
            // Each event is recycled once it has been dispatched.
            e.recycle();
        }
    }

    /** Runs what the app posted to the main thread (map objects are made there). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
