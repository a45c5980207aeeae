/*
 * Turns pen or finger strokes into polygon points on the map. onDown switches to pen mode, hides
 * the crosshair, clears any preview, marks drawing as started and calls addShape. If a current
 * polygon then exists, onDown adds the touched spot as a point with distances, pins and updates
 * turned off. onMove passes each projected position to the crosshair move handler, and onUp hands
 * off to the crosshair touch-up handler.
 */
package com.privotec.measuremap.main;

import android.graphics.Point;
import android.view.View;

import com.privotec.measuremap.R;
import com.privotec.measuremap.listeners.OnDrawModeActionListener;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.utils.Constants.CrosshairOp;
import com.google.android.gms.maps.model.LatLng;

class DrawModeListener implements OnDrawModeActionListener {
    final BaseMainActivity activity;

    DrawModeListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDown(View view, boolean isStylus, float x, float y) {
        // OP_PEN: crosshair disabled
        activity.setCrosshairOperation(CrosshairOp.OP_PEN);
        activity.rlCrosshair.setVisibility(View.GONE);
        activity.clearPreview();
        // The touch position is projected from screen pixels to a map coordinate; the int casts
        // drop fractions, so x=120.7 becomes pixel 120.
        LatLng centerPos = activity.app.mMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
        activity.mMapFragment.drawingStarted = true;
        // addShape runs before the current polygon is read, so the point goes to whichever polygon
        // addShape leaves current. If there is none, no point is added and no tick plays.
        activity.addShape();
        AwesomePolygon currentPoly = activity.app.mCurrentPolygon;
        if (currentPoly != null) {
            currentPoly.showDistances = false;
            currentPoly.showPins = false;
            currentPoly.canUpdate = false;
            currentPoly.showPinsWhenUnlocked = false;
            // The point carries no first altitude; the three false flags are passed on as they
            // stand, and setPointsUi follows to refresh the point display.
            currentPoly.addPolygonPoint(new AwesomePoint(currentPoly, centerPos, BasePoint.NO_FIRST_ALTITUDE), false, false, false);
            currentPoly.setPointsUi();
            activity.playSound(R.raw.tick);
        }
    }

    @Override
    public void onMove(View view, boolean isStylus, float tx, float ty) {
        activity.updateCrosshairOnMove(activity.app.mMap.getProjection().fromScreenLocation(new Point((int) tx, (int) ty)), true);
    }

    @Override
    public void onUp(View view, boolean isStylus, float x, float y) {
        activity.handleCrosshairTouchUp(false);
    }
}
