/*
 * Wraps a pen drawing view so it takes touch input only while touch handling is on and, in
 * stylus-only mode, only when the first pointer is a stylus. dispatchTouchEvent filters events
 * before the superclass sees them. onTouchEvent decides on ACTION_DOWN whether the gesture belongs
 * to this view, reports down, move and up to the listener, and forwards only accepted events.
 */
package com.privotec.measuremap.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.privotec.measuremap.listeners.IDrawModeView;
import com.privotec.measuremap.listeners.OnDrawModeActionListener;
import com.samsung.android.sdk.pen.engine.SpenView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AwesomeSpenView extends SpenView implements IDrawModeView {

    /**
     * Check if pen only mode has been enabled
     */
    private boolean isStylusOnly = true;
    /**
     * Check if this view wants to consume the touch event or not
     */
    private boolean handleTouch;
    /**
     * Set on each ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, carrying the decision
     * across one gesture's moves.
     */
    boolean handleNextTouch = false;
    private OnDrawModeActionListener onActionListener;

    public AwesomeSpenView(final Context context) {
        super(context);
    }

    public AwesomeSpenView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AwesomeSpenView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final boolean isStylusToolType = isStylus(event);
        // The superclass is reached only when handleTouch is on and the stylus rule passes, and
        // otherwise false is returned without dispatching.
        return
                ((isStylusOnly && isStylusToolType && handleTouch)
                        || (!isStylusOnly && handleTouch)
                ) && super.dispatchTouchEvent(event);
    }

    /**
     * @return whether the event is consumed
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final boolean isStylusToolType = isStylus(ev);
        boolean consumeEvent = handleTouch;


        if (consumeEvent) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleNextTouch = (isStylusOnly && isStylusToolType) || !isStylusOnly;
                if (handleNextTouch && onActionListener != null)
                    onActionListener.onDown(this, isStylusToolType, ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (handleNextTouch && onActionListener != null)
                    onActionListener.onUp(this, isStylusToolType, ev.getX(), ev.getY());
                // Clearing this before the forwarding check means the up or cancel event itself is
                // not passed to the superclass.
                handleNextTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (handleNextTouch && onActionListener != null)
                    onActionListener.onMove(this, isStylusToolType, ev.getX(), ev.getY());
                break;
            }
            //we forward to the SPenView only the touch events we want to actually handle

            consumeEvent = handleNextTouch && super.onTouchEvent(ev);

        }

        return consumeEvent;
    }

    private static boolean isStylus(final MotionEvent ev) {
        // Only the tool type of the pointer at index 0 is checked.
        return ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    @Override
    public void setStylusOnly(final boolean isStylusOnly) {
        this.isStylusOnly =  isStylusOnly;

    }

    @Override
    public void setHandleTouch(final boolean handleTouch) {
        this.handleTouch =  handleTouch;

    }

    @Override
    public void setOnActionListener(final OnDrawModeActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

}
