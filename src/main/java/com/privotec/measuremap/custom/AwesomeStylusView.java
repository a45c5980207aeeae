/*
 * A frame layout that, while touch handling is on, takes touch gestures away from its children and
 * reports down, move and up positions to a draw-mode listener, optionally for stylus input only.
 * dispatchTouchEvent sends an event straight to onTouchEvent when the stylus filter passes and
 * otherwise dispatches it normally to the children. onTouchEvent decides at ACTION_DOWN whether
 * the gesture is accepted and stores that in handleNextTouch, which then gates the move and up
 * callbacks. The three setters configure the filter, the on/off switch and the listener;
 * stylus-only starts true and touch handling starts off.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.privotec.measuremap.listeners.IDrawModeView;
import com.privotec.measuremap.listeners.OnDrawModeActionListener;
import com.privotec.measuremap.utils.Logger;

public class AwesomeStylusView extends FrameLayout implements IDrawModeView {

    private static final String TAG = "AwesomeStylusView";

    private boolean isStylusOnly = true;
    private boolean handleTouch;

    private OnDrawModeActionListener onActionListener;

    public AwesomeStylusView(Context context) {
        super(context);
    }
    public AwesomeStylusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AwesomeStylusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isStylusToolType = isStylus(ev);
        // The condition reduces to handleTouch && (stylus || !isStylusOnly); for example, with
        // stylus-only on, a finger touch fails it and goes to the children, so they can still pan
        // or tap.
        return (isStylusOnly && isStylusToolType && handleTouch) || (!isStylusOnly && handleTouch) ? onTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so a gesture that was not accepted at its
     * down never sends move or up callbacks midway through.
     */
    boolean handleNextTouch = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isStylusToolType = isStylus(ev);
        if (handleTouch) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // This repeats the filter from dispatchTouchEvent, so once touch handling is
                    // on, an accepted down marks the whole gesture.
                    handleNextTouch = (isStylusOnly && isStylusToolType) || (!isStylusOnly);
                    Logger.i(TAG, "onDown here1 " + handleNextTouch + "  " + isStylusToolType + "  type=" + ev.getToolType(0) + "; metastate=" + ev.getMetaState());
                    if (handleNextTouch && onActionListener != null) {
                        Logger.i(TAG, "onDown here2");
                        // This stops ancestors from intercepting the rest of the gesture, so a
                        // scrolling parent cannot take over the stroke.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        onActionListener.onDown(this, isStylusToolType, ev.getX(), ev.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL is reported as onUp too, so a stroke cut short by the system still ends
                // for the listener.
                case MotionEvent.ACTION_CANCEL:
                    Logger.i(TAG, "onUp here 1");
                    if (handleNextTouch && onActionListener != null) {
                        Logger.i(TAG, "onUp here 2");
                        onActionListener.onUp(this, isStylusToolType, ev.getX(), ev.getY());
                    }
                    handleNextTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Logger.i(TAG, "onMove here 1");
                    if (handleNextTouch && onActionListener != null) {
                        Logger.i(TAG, "onMove here 2");
                        onActionListener.onMove(this, isStylusToolType, ev.getX(), ev.getY());
                    }
                default:
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this view; an unaccepted
            // gesture falls back to the normal FrameLayout handling.
            return handleNextTouch || super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Only the first pointer's tool type is checked, so a multi-pointer event is judged by pointer
     * index 0.
     */
    private static boolean isStylus(MotionEvent ev) {
        return ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    @Override
    public void setStylusOnly(boolean isStylusOnly) {
        this.isStylusOnly = isStylusOnly;
    }

    @Override
    public void setHandleTouch(boolean handleTouch) {
        this.handleTouch = handleTouch;
    }

    @Override
    public void setOnActionListener(OnDrawModeActionListener l) {
        this.onActionListener = l;
    }

}
