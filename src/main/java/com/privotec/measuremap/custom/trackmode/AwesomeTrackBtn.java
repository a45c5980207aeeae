package com.privotec.measuremap.custom.trackmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.privotec.measuremap.utils.Logger;

/**
 * Frame around a single FloatingActionButton child that turns raw touches into listener callbacks
 * and can animate show and hide.
 */
public class AwesomeTrackBtn extends FrameLayout {

    private static final String TAG = "AwesomeTrackBtn";

    private GestureDetector gestureDetector;

    private Context mContext;
    private boolean isTouchUp;

    private Animation inAnimation;
    private Animation outAnimation;

    private int endVisibility;
    private boolean mAnimateOnVisibilityChange = false;

    private boolean canScroll = false;

    /**
     * Interface containing callback methods for interacting with the button.
     */
    public interface InteractionListener {
        /**
         * Called as soon as the button is pressed down.
         */
        void onTouchDown();

        /**
         * Called when the button is released or the touch is cancelled.
         */
        void onTouchUp();

        /**
         * Called when the button is tapped
         */
        void onClick();

        /**
         * Called when the button is long pressed
         */
         void onLongPress();

        /**
         * Called when changes scroll
         */
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    private InteractionListener interactionListener;

    public AwesomeTrackBtn(Context context) {
        super(context);
        init(context);
    }

    public AwesomeTrackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AwesomeTrackBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets the given {@link InteractionListener} as a callback for handling interactions with the button
     * @param listener to use
     */
    public void setInteractionListener(InteractionListener listener) {
        interactionListener = listener;
    }

    /**
     * Sets the context and creates the gesture detector that forwards gestures to the listener.
     */
    private void init(Context context) {
        mContext = context;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            boolean isScrolled = false;

            // Uses tap-up rather than confirmed tap, so onClick fires without waiting out the
            // double-tap timeout.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(interactionListener != null) {
                    interactionListener.onClick();
                }
                return true;
            }

            // Scroll events reach the listener only while canScroll is set and a listener exists;
            // otherwise the scroll is reported as unconsumed.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean scrolled = false;

                if(canScroll && interactionListener != null) {
                    interactionListener.onScroll(e1,e2,distanceX,distanceY);
                    scrolled = true;
                }

                return scrolled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if(interactionListener != null) {
                    interactionListener.onLongPress();
                }
                Logger.i(TAG, "onLongPress");
            }

            // Returning true from onDown is required; otherwise the detector ignores the rest of
            // the gesture and no tap, scroll or long press is reported.
            @Override
            public boolean onDown(MotionEvent e) {
                isScrolled = false;

                Logger.i(TAG, "onDown()");
                if(interactionListener != null) {
                    interactionListener.onTouchDown();
                }

                return true;
            }

            // Consumed but ignored; onSingleTapUp already reports the tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Touch-down and touch-up callbacks come from the raw action here, so onTouchUp fires on both
     * UP and CANCEL, which the gesture detector alone does not report.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        if (action ==  MotionEvent.ACTION_DOWN) {
            isTouchUp = false;
        } else if (action ==  MotionEvent.ACTION_UP || action ==  MotionEvent.ACTION_CANCEL) {
            isTouchUp = true;
            if(interactionListener != null) {
                interactionListener.onTouchUp();
            }
        }

        // Every event is fed to the detector, including UP, so tap, scroll and long-press
        // detection see the full sequence.
        boolean handled = gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event) || handled;
    }

    /**
     * Gets the child button's percentage progress.
     * @return Child button's percentage progress.
     */
    public int getProgress() {
        return getChild().getProgress();
    }

    /**
     * Sets the child button's percentage progress.
     * @param progress Child button's percentage progress.
     */
    public void setProgress(int progress) {
        getChild().setProgress(progress);
    }

    /**
     * Sets the child button's percentage progress with an animation
     * @param progress Child button's percentage progress.
     */
    public void setAnimatedProgress(int progress) {
        getChild().setAnimatedProgress(progress);
    }

    /**
     * Shows the play icon on the child button
     */
    public void showPlay() {
        getChild().showPlay();
    }

    /**
     * Shows the pause icon on the child button
     */
    public void showPause() {
        getChild().showPause();
    }

    /**
     * Returns null when the first child is missing or not a FloatingActionButton, so every
     * delegating method below throws NullPointerException in that case.
     */
    private FloatingActionButton getChild() {
        View child = this.getChildAt(0);
        if (!(child instanceof FloatingActionButton)) {
            child = null;
        }
        return (FloatingActionButton) child;
    }

    /**
     * @return true if the Button can scrolled
     */
    public boolean isCanScroll() {
        return canScroll;
    }

    /**
     * @param canScroll set if the Button can scrolled
     */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * When animating a hide, the real visibility change is deferred until the out animation ends,
     * so the view stays visible while it plays. A show applies at once, with the in animation
     * running on top.
     */
    @Override
    public void setVisibility(int visibility) {
        if (mAnimateOnVisibilityChange) {
            if (visibility == View.VISIBLE && inAnimation != null) {
                // Cancels any running animation first so a show or hide interrupts the other
                // instead of stacking.
                clearAnimation();
                startAnimation(inAnimation);
                super.setVisibility(visibility);
            } else if (visibility != View.VISIBLE && outAnimation != null) {
                // Remembered so the out animation's end callback can apply GONE or INVISIBLE,
                // whichever was requested.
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

    /**
     * Set, if set visibility animates on visibility change. Default=false
     *
     * @param animateOnVisibilityChange true, if you want to animate, else false
     */
    public void setAnimateOnVisibilityChange(boolean animateOnVisibilityChange) {
        this.mAnimateOnVisibilityChange = animateOnVisibilityChange;
    }

    /**
     * Set the animation that plays when this is made visible.
     *
     * @param inAnimation The Animation to play when this becomes visible.
     */
    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    /**
     * Set the animation that plays when this is hidden.
     *
     * @param outAnimation The Animation to play when this is hidden.
     */
    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
        this.outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                // Calls the superclass directly; calling this class's setVisibility would start
                // the out animation again.
                AwesomeTrackBtn.super.setVisibility(endVisibility);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
    }


}
