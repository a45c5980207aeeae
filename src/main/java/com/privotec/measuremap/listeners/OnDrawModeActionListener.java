package com.privotec.measuremap.listeners;

import android.view.View;

/** Free-draw touch actions at raw screen coordinates. */
public interface OnDrawModeActionListener {

    void onDown(View view, boolean isStylus, float rawX, float rawY);

    void onMove(View view, boolean isStylus, float rawX, float rawY);

    void onUp(View view, boolean isStylus, float rawX, float rawY);
}
