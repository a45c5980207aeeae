package com.privotec.measuremap.listeners;

import android.view.View;

/** Free-draw touch actions at coordinates in the view, which lies exactly over the map. */
public interface OnDrawModeActionListener {

    /**
     * x and y are view pixels; since the view covers the map, they are map screen points too.
     */
    void onDown(View view, boolean isStylus, float x, float y);

    void onMove(View view, boolean isStylus, float x, float y);

    void onUp(View view, boolean isStylus, float x, float y);
}
