/*
 * Reacts to the S Pen leaving or entering its slot. It records the detached state, then either
 * restores crosshair draw mode or switches the map fragment to stylus type, pen draw mode and the
 * pen crosshair operation, with a long toast either way.
 */
package com.privotec.measuremap.main;

import android.widget.Toast;

import com.privotec.measuremap.utils.Constants.CrosshairOp;
import com.privotec.measuremap.utils.Constants.DrawModeType;
import com.samsung.android.sdk.pen.engine.SpenPenDetachmentListener;

class PenDetachmentListener implements SpenPenDetachmentListener {
    final BaseMainActivity activity;

    PenDetachmentListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDetached(boolean isAttached) {
        // The stored flag is the inverse of the one passed in: attached true means detached false.
        activity.mSpenDetached = !isAttached;
        if (isAttached) {
            activity.setCrosshairDrawMode();
            Toast.makeText(activity, "SPen attached", Toast.LENGTH_LONG)
                    .show();
        } else {
            // TYPE_STYLUS: full free draw mode
            activity.mMapFragment.drawModeType = DrawModeType.TYPE_STYLUS;
            activity.setPenDrawMode();
            // OP_PEN: crosshair disabled
            activity.setCrosshairOperation(CrosshairOp.OP_PEN);
            Toast.makeText(activity, "SPen detached", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
