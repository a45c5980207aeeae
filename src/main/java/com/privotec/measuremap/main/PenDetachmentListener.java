package com.privotec.measuremap.main;

import android.widget.Toast;

import com.samsung.android.sdk.pen.engine.SpenPenDetachmentListener;

class PenDetachmentListener implements SpenPenDetachmentListener {
    final BaseMainActivity activity;

    PenDetachmentListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDetached(boolean isAttached) {
        activity.mSpenDetached = !isAttached;
        if (isAttached) {
            activity.setCrosshairDrawMode();
            Toast.makeText(activity, "SPen attached", Toast.LENGTH_LONG)
                    .show();
        } else {
            // 1: full free draw mode
            activity.mMapFragment.drawModeType = 1;
            activity.setPenDrawMode();
            // 10: crosshair disabled
            activity.setCrosshairOperation(10);
            Toast.makeText(activity, "SPen detached", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
