// Stand-in for the Samsung Pen SDK: SpenView is an ordinary view that takes the touches it is
// given and reports hovers to its hover listener; no pen is ever attached, so the detachment
// listener is only kept.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SpenView extends View {
    private SpenHoverListener mHoverListener;
    private SpenPenDetachmentListener mPenDetachmentListener;

    public SpenView(Context context) {
        super(context);
    }

    public SpenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHoverListener(SpenHoverListener listener) {
        mHoverListener = listener;
    }

    public void setPenDetachmentListener(SpenPenDetachmentListener listener) {
        mPenDetachmentListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are taken but draw nothing, while the real SpenView draws pen strokes.
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return mHoverListener != null ? mHoverListener.onHover(this, event) : super.onHoverEvent(event);
    }
}
