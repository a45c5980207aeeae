/*
 * Tracks two pointer ids in a MotionEvent stream: the first finger down and the next finger to
 * join. When the second finger joins, the current line angle becomes the reference. Each later
 * move recomputes the difference, keeps it within -180..180 and notifies the listener, which reads
 * it through getAngle.
 */
package com.privotec.measuremap.custom;

import android.view.MotionEvent;

/**
 * Reports the angle, in degrees, between the line through the first two pointers at the start of
 * a two-finger gesture and that line now.
 */
public class RotationGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener mListener;
    /**
     * Ids are kept rather than indexes because a pointer's index can change as other fingers go up
     * and down; INVALID_POINTER_ID marks an empty slot.
     */
    private int mPointerId1 = INVALID_POINTER_ID;
    private int mPointerId2 = INVALID_POINTER_ID;
    private float mStartAngle;
    private float mAngle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the first extra finger after a tracked first finger starts a rotation; a
                // third finger is ignored while two are tracked.
                if (mPointerId2 == INVALID_POINTER_ID && mPointerId1 != INVALID_POINTER_ID) {
                    mPointerId2 = event.getPointerId(event.getActionIndex());
                    mStartAngle = lineAngle(event);
                    mAngle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPointerId2 != INVALID_POINTER_ID) {
                    final float angle = lineAngle(event);
                    if (!Float.isNaN(angle)) {
                        // Start minus current: a start of 10 and a current of 40 give -30, while a
                        // start of 170 and a current of -170 give 340, normalized to -20.
                        mAngle = normalize(mStartAngle - angle);
                        if (mListener != null) {
                            mListener.OnRotation(this);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int id = event.getPointerId(event.getActionIndex());
                // Lifting either tracked finger stops angle updates until a new second finger goes
                // down and sets a fresh reference.
                if (id == mPointerId1 || id == mPointerId2) {
                    mPointerId2 = INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPointerId1 = INVALID_POINTER_ID;
                mPointerId2 = INVALID_POINTER_ID;
                break;
        }
        // Returns true for every event, whatever was done with it.
        return true;
    }

    /** Angle in degrees of the line from pointer 1 to pointer 2, NaN if either is gone. */
    private float lineAngle(MotionEvent event) {
        final int i1 = event.findPointerIndex(mPointerId1);
        final int i2 = event.findPointerIndex(mPointerId2);
        if (i1 < 0 || i2 < 0) {
            return Float.NaN;
        }
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1),
                event.getX(i2) - event.getX(i1)));
    }

    /** Brings an angle into -180..180 degrees. */
    private static float normalize(float angle) {
        // Java's % keeps the sign, so the value lies in (-360, 360) before the two corrections.
        angle %= 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }
}
