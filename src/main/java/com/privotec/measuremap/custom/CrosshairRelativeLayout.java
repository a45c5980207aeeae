/*
 * A draggable crosshair container: a touch that lands inside a diamond-shaped hit region starts a
 * gesture, moving past a small threshold drags the view by changing its translation, and release
 * reports either a tap or the end of a drag to the listener. The hit test uses view-local
 * coordinates, while the drag uses raw screen coordinates. The start point, last point and moving
 * and hit flags carry state across the events of one gesture.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

public class CrosshairRelativeLayout extends RelativeLayout {

    private static final String TAG = "CrosshairRelativeLayout";

    /**
     * When this is false, every touch returns false at once and passes through the crosshair.
     */
    private boolean mGesturesEnabled = true;
    private float initX;
    private float initY;
    private float lastX;
    private float lastY;
    private boolean isMoving;
    private boolean isTouchHit;
    private OnActionListener onActionListener;
    /**
     * This is the drag threshold of 4 dp, in pixels.
     */
    private int moveOffset;
    private Polygon2D mTouchRegion;
    private Context mContext;

    public CrosshairRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CrosshairRelativeLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CrosshairRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        moveOffset = Utils.convertDipToPixels(mContext, 4);

        int w = mContext.getResources().getDimensionPixelSize(R.dimen.crosshair_wh);
        // The hit region is the diamond whose vertices are the midpoints of the edges of a square
        // of side w; with w = 40 they are (0,20), (20,0), (40,20) and (20,40).
        mTouchRegion = Polygon2D.Builder()
                .addVertex(new Point(0, w / 2))
                .addVertex(new Point(w / 2, 0))
                .addVertex(new Point(w, w / 2))
                .addVertex(new Point(w / 2, w))
                .build();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mGesturesEnabled) {
            return false;
        }
        // Raw screen coordinates are used because changing the translation shifts this view's own
        // coordinate frame, which would distort deltas taken from getX and getY.
        final float x = ev.getRawX();
        final float y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                if (isTouchHit(ev.getX(), ev.getY())) {
                    initX = x;
                    initY = y;
                    lastX = x;
                    lastY = y;
                    isTouchHit = true;
                } else {
                    // Declining the down means the rest of this gesture is not delivered here, so
                    // touches outside the diamond can reach the views beneath.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (onActionListener != null && isTouchHit) {
                    onActionListener.onTouchUp(isMoving);
                    // onTouchUp fires after any hit gesture, but onClick fires only if the
                    // movement never passed the threshold.
                    if (!isMoving) {
                        onActionListener.onClick();
                    }
                }
                isTouchHit = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isTouchHit) {
                    break;
                }
                if (!isMoving) {
                    // For example, at density 2 the threshold is 8 px: a 5 px by 3 px wobble stays
                    // a tap, while 9 px along x starts a drag.
                    if (Math.abs(x - initX) > moveOffset || Math.abs(y - initY) > moveOffset) {
                        isMoving = true;
                        if (onActionListener != null) {
                            onActionListener.onMoveStart();
                        }
                    }
                }
                if (!isMoving) {
                    break;
                }
                // Adding the change since the last event to the current translation makes the view
                // follow the finger. lastX and lastY are updated only after the listener call, so
                // the listener receives both the new and the previous point.
                setTranslationX(x - lastX + getTranslationX());
                setTranslationY(y - lastY + getTranslationY());
                if (onActionListener != null) {
                    onActionListener.onMove(x, y, lastX, lastY);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel clears the gesture state without calling the listener, so neither a tap
                // nor a touch-up is reported.
                isMoving = false;
                isTouchHit = false;
                return false;
            default:
                break;
        }
        return true;
    }


    private boolean isTouchHit(float x, float y) {
        return mTouchRegion.contains(new Point(x, y));
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.mGesturesEnabled = gesturesEnabled;
    }

    public interface OnActionListener {
        void onClick();

        void onMove(float x, float y, float lastX, float lastY);

        void onTouchUp(boolean wasMoving);

        void onMoveStart();
    }

}
