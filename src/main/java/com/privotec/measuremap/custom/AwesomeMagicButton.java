/*
 * A RelativeLayout that turns raw touches into callbacks on one InteractionListener and can
 * animate its own showing and hiding. onTouchEvent reports touch-up for both ACTION_UP and
 * ACTION_CANCEL. It then feeds every event to a GestureDetector, which reports down, tap, long
 * press and, only while canScroll is set, scroll. The image setters forward to the first child
 * when that child is a FloatingActionButton. When animation is enabled, showing starts the
 * in-animation and applies the change at once, while hiding starts the out-animation and applies
 * the stored visibility only when that animation ends.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.privotec.measuremap.utils.Logger;

public class AwesomeMagicButton extends RelativeLayout {

    private static final String TAG = "AwesomeMagicButton";
    private Drawable currentDrawable;

    private boolean isTouchUp;
    /**
     * Every callback site checks this for null, so events are dropped until a listener is set.
     */
    private InteractionListener interactionListener;
    private GestureDetector gestureDetector;
    /**
     * Off by default, so scroll gestures reach no listener and count as unhandled until
     * setCanScroll(true).
     */
    private boolean canScroll = false;


    public AwesomeMagicButton(Context context) {
        super(context);
        init(context);
    }

    public AwesomeMagicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AwesomeMagicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    private void init(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            boolean isScrolled = false;

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (interactionListener != null) {
                    interactionListener.onClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean handled = false;
                if (canScroll) {
                    if (interactionListener != null) {
                        interactionListener.onScroll(e1, e2, distanceX, distanceY);
                        handled = true;
                    }
                }
                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (interactionListener != null) {
                    interactionListener.onLongPress();
                }
                Logger.i(TAG, "onLongPress");
            }

            @Override
            public boolean onDown(MotionEvent e) {
                isScrolled = false;
                Logger.i(TAG, "onDown()");
                if (interactionListener != null) {
                    interactionListener.onTouchDown();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is compared unmasked, so only plain down, up and cancel codes match here;
        // every other action goes to the detector alone.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isTouchUp = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                isTouchUp = true;

                if (interactionListener != null) {
                    interactionListener.onTouchUp();
                }
                break;
            }
            // Cancel is reported as touch-up as well, so a listener tracking a pressed state is
            // released even when a parent takes over the gesture.
            case MotionEvent.ACTION_CANCEL: {
                isTouchUp = true;

                if (interactionListener != null) {
                    interactionListener.onTouchUp();
                }
                break;
            }
        }

        boolean handled = gestureDetector.onTouchEvent(event);
        // super is the left operand of ||, so it always sees the event after the detector, and the
        // view claims the event if either of them does.
        return super.onTouchEvent(event) || handled;
    }

    public void setImageResource(int imageResource) {

        currentDrawable = getResources().getDrawable(imageResource);
        // Only the child at index 0 is checked; if it is missing or not a FloatingActionButton,
        // the drawable is just kept in currentDrawable.
        View child = this.getChildAt(0);
        if (child instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) child;
            fab.setImageResource(imageResource);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        currentDrawable = drawable;
        View child = this.getChildAt(0);
        if (child instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) child;
            fab.setImageDrawable(drawable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public boolean isCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public interface InteractionListener {
        void onClick();
        void onLongPress();
        void onTouchDown();
        void onTouchUp();
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    private Animation inAnimation;

    private boolean mAnimateOnVisibilityChange = false;

    private Animation outAnimation;

    @Override
    public void setVisibility(int visibility) {
        if (mAnimateOnVisibilityChange) {
            if (visibility == View.VISIBLE && inAnimation != null) {
                clearAnimation();
                startAnimation(inAnimation);
                super.setVisibility(visibility);
            } else if (visibility != VISIBLE && outAnimation != null) {
                // The view stays in its current visibility while outAnimation plays; the value
                // saved here is applied by the end listener.
                endVisibility = visibility;
                clearAnimation();
                startAnimation(outAnimation);
            } else {
                super.setVisibility(visibility);
            }
        } else {
            super.setVisibility(visibility);
        }
    }

    public void setAnimateOnVisibilityChange(boolean animateOnVisibilityChange) {
        mAnimateOnVisibilityChange = animateOnVisibilityChange;
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    private int endVisibility;

    /**
     * The animation must not be null, because a listener is attached to it right away.
     */
    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
        this.outAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Goes straight to the superclass setVisibility, so applying the deferred value
                // does not start the out-animation again.
                AwesomeMagicButton.super.setVisibility(endVisibility);
            }
        });
    }
}
