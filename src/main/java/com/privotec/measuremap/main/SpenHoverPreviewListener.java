/*
 * Shows an add-point preview under a hovering S Pen, the same way as the plain view hover
 * listener: the event's screen point is projected to a map coordinate and passed with the current
 * polygon to showAddPreview.
 */
package com.privotec.measuremap.main;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.privotec.measuremap.model.AwesomePolygon;
import com.google.android.gms.maps.model.LatLng;
import com.samsung.android.sdk.pen.engine.SpenHoverListener;

class SpenHoverPreviewListener implements SpenHoverListener {
    final BaseMainActivity activity;

    SpenHoverPreviewListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onHover(final View view, final MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        LatLng centerPos = activity.app.mMap.getProjection().fromScreenLocation(new Point(x, y));
        final AwesomePolygon poly = activity.app.mCurrentPolygon;
        if (poly != null) {
            activity.showAddPreview(poly, centerPos);
        }
        // Reports the hover as handled even when there is no current polygon.
        return true;
    }
}
