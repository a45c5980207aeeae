/*
 * Draws a horizontal slider as a two-colour line with a circular thumb and turns touches into an
 * integer value. onTouchEvent resets the hit and pressed state on up or cancel and reports
 * onStopTrack on up. It then hands each event to a GestureDetector, whose callbacks map an x
 * position to a value: taps and long presses animate to it, while scrolls set it directly. The
 * value and the thumb radius are changed by ObjectAnimators that call setProgress and
 * setThumbRadius by reflection, and each of those setters invalidates so onDraw repaints from
 * mCurrentValue and mThumbRadius.
 */
package com.privotec.measuremap.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;

public class MaterialSlider extends View implements View.OnClickListener {
    private static final String TAG = "MaterialSlider";

    private Context mContext;
    /**
     * Horizontal inset in pixels (15dp) on each side; the track runs from offset to getWidth() -
     * offset, and both onDraw and positionToProgress measure against this span.
     */
    private float offset;
    private int mBaseColor = Color.parseColor("#c0c0c0");
    private int mThemeColor;
    private Paint mLinePaint;

    private Paint mThumbPaint;
    private float mThumbNormalRadius;
    private float mThumbPressedRadius;
    private float mThumbDisabledRadius;
    /**
     * Radius actually drawn; setStatePressed animates it through the "thumbRadius" property toward
     * the normal, pressed or disabled radius.
     */
    private float mThumbRadius;
    private int mMin = 0;
    private int mMax = 100;
    /**
     * Current value, kept within mMin..mMax when set through setProgress; onDraw places the thumb
     * at mCurrentValue / mMax of the track length.
     */
    private int mCurrentValue = 40;
    private ObjectAnimator mThumbAnimator;
    private ObjectAnimator mProgressAnimator;
    private GestureDetector mGestureDetector;
    /**
     * Set by onDown and cleared on ACTION_UP or ACTION_CANCEL; the scroll, tap and down handlers
     * combine it with isEnabled to decide whether they consumed the event.
     */
    private boolean isHit = false;
    private boolean isScrollStarted = false;

    private OnSliderChangeListener onSliderChangeListener;

    /**
     * onSliderChange fires on each tap, long press or scroll with the target value, with fromUser
     * true only for scrolls; onStopTrack fires on ACTION_UP with the value under the finger.
     */
    public interface OnSliderChangeListener {
        void onStopTrack(MaterialSlider slider, int value);
        void onSliderChange(MaterialSlider slider, int value, boolean fromUser);
    }

    public MaterialSlider(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context ctx, AttributeSet attrs) {
        mContext = ctx;
        setWillNotDraw(true);

        offset = Utils.convertDipToPixels(ctx, 15);

        mThumbNormalRadius = Utils.convertDipToPixels(ctx, 5);
        mThumbPressedRadius = Utils.convertDipToPixels(ctx, 9);
        mThumbDisabledRadius = Utils.convertDipToPixels(ctx, 3);
        mThumbRadius = mThumbNormalRadius;

        boolean enabled = true;
        // Without attributes, as when built from code, the theme colour falls back to the same
        // default and the slider starts enabled.
        if(attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MaterialSlider);
            mThemeColor = a.getColor(R.styleable.MaterialSlider_sliderColor, Color.parseColor("#0099cc"));
            enabled = a.getBoolean(R.styleable.MaterialSlider_android_enabled, true);
        }else{
            mThemeColor = Color.parseColor("#0099cc");
        }

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(mThemeColor);
        mLinePaint.setStrokeWidth(Utils.convertDipToPixels(ctx, 3));
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStrokeWidth(Utils.convertDipToPixels(ctx, 3));

        setClickable(true);
        setOnClickListener(this);

        mGestureDetector = new GestureDetector(ctx,
                new GestureDetector.SimpleOnGestureListener() {
                   @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if(!isEnabled()) {
                            return false;
                        }
                        float x = e.getX();

                        // Keeps ancestors such as scroll containers from taking over the gesture
                        // once the slider reacts to it.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        int progress = positionToProgress(x);
                        // Animates over 300 ms instead of jumping, but the listener is told the
                        // final target value at once.
                        animateToValue(progress);
                        if(onSliderChangeListener != null){
                            onSliderChangeListener.onSliderChange(
                                    MaterialSlider.this, progress, false);
                        }

                        invalidate();

                        return isHit && isEnabled();
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                        if(!isEnabled()) {
                            return;
                        }
                        float x = e.getX();

                        getParent().requestDisallowInterceptTouchEvent(true);

                        int progress = positionToProgress(x);
                        animateToValue(progress);
                        if(onSliderChangeListener != null){
                            onSliderChangeListener.onSliderChange(
                                    MaterialSlider.this, progress, false);
                        }

                        invalidate();
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        float x = e2.getX();

                        // Only a gesture whose down event registered as a hit moves the thumb, and
                        // only while the slider is enabled.
                        if(isHit && isEnabled()) {
                            getParent().requestDisallowInterceptTouchEvent(true);

                            int progress = positionToProgress(x);
                            // Scrolling sets the value directly, so the thumb follows the finger
                            // with no animation delay.
                            setProgress(progress);
                            if(onSliderChangeListener != null){
                                onSliderChangeListener.onSliderChange(
                                        MaterialSlider.this, progress, true);
                            }

                        }

                        invalidate();

                        return isHit && isEnabled();
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        float x = e.getX();

                        isHit = x >= offset || x <= (getWidth() - offset);

                        // Starts a 200 ms animation of the thumb toward the pressed radius when
                        // hit, or the disabled radius if the view is disabled.
                        setStatePressed(isHit);

                        return isHit && isEnabled();
                    }
                });

        // setEnabled also runs setStatePressed(false), so the starting thumb radius matches the
        // enabled state: normal when enabled, disabled otherwise.
        setEnabled(enabled);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerY = getHeight() / 2;

        // Track length and the thumb centre's distance along it; e.g. width 330px with offset 15px
        // gives dif 300, and value 40 of max 100 puts the centre at 15 + 120 = 135.
        float dif = (getWidth() - (offset * 2));
        float value = ((float)mCurrentValue / mMax) * dif;
        // Both segments stop two radii short of the thumb centre, leaving a gap around it; e.g.
        // radius 5 at centre 135 gives left 125 and right 145. A segment is skipped when its end
        // would pass the track end.
        float left = offset + value - (mThumbRadius * 2);
        float right = offset + value + (mThumbRadius * 2);

        if(isEnabled()) {

            if (left >= offset) {
                mLinePaint.setColor(mThemeColor);
                canvas.drawLine(offset, centerY, left, centerY, mLinePaint);
            }

            if(right <= (getWidth() - offset)) {
                mLinePaint.setColor(mBaseColor);
                canvas.drawLine(right, centerY, getWidth() - offset, centerY, mLinePaint);
            }

            // At or below the minimum the thumb is a hollow base-coloured ring instead of a filled
            // theme-coloured disc.
            if (mCurrentValue <= mMin) {
                mThumbPaint.setStyle(Paint.Style.STROKE);
                mThumbPaint.setColor(mBaseColor);
                canvas.drawCircle(value + offset, centerY, mThumbRadius, mThumbPaint);
            } else {
                mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mThumbPaint.setColor(mThemeColor);
                canvas.drawCircle(value + offset, centerY, mThumbRadius, mThumbPaint);
            }

        }else{
            // When disabled, both segments and the filled thumb use the base colour.
            if (left >= offset) {
                mLinePaint.setColor(mBaseColor);
                canvas.drawLine(offset, centerY, left, centerY, mLinePaint);
            }
            if(right <= (getWidth() - offset)) {
                mLinePaint.setColor(mBaseColor);
                canvas.drawLine(right, centerY, getWidth() - offset, centerY, mLinePaint);
            }

            mThumbPaint.setStyle(Paint.Style.FILL);
            mThumbPaint.setColor(mBaseColor);
            canvas.drawCircle(value + offset, centerY, mThumbRadius, mThumbPaint);
        }
    }

    public void setThemeColor(int color){
        mThemeColor = color;
        invalidate();
    }

    /**
     * Setter for the "thumbRadius" property driven by mThumbAnimator; the next setStatePressed
     * animates from whatever radius is set here.
     */
    public void setThumbRadius(float radius){
        mThumbRadius = radius;
        invalidate();
    }

    public float getThumbRadius(){
        return mThumbRadius;
    }

    public int getProgress(){
        return mCurrentValue;
    }

    /**
     * Clamps before storing; with the defaults 0..100, 130 becomes 100 and -5 becomes 0. The
     * progress animator calls this on each frame.
     */
    public void setProgress(int value){
        if(value < mMin){
            value = mMin;
        }
        if(value > mMax){
            value = mMax;
        }
        mCurrentValue = value;
        invalidate();
    }

    /**
     * Cancels any running progress animation so two animators never write the value at once; the
     * target is clamped only by setProgress as frames arrive.
     */
    public void animateToValue(int value){
        if(mProgressAnimator != null && mProgressAnimator.isRunning()){
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }

        mProgressAnimator = ObjectAnimator.ofInt(this, "progress", mCurrentValue, value);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.setDuration(300);
        mProgressAnimator.start();
    }

    public int getCurrentValue(){
        return mCurrentValue;
    }

    /**
     * Chooses the disabled radius whenever the view is disabled, otherwise pressed or normal, and
     * animates from the current radius over 200 ms, replacing any running radius animation.
     */
    public void setStatePressed(boolean pressed){
        float radius = mThumbNormalRadius;
        if(!isEnabled()){
            radius = mThumbDisabledRadius;
        }else{
            if(pressed){
                radius = mThumbPressedRadius;
            }
        }

        if(mThumbAnimator != null && mThumbAnimator.isRunning()){
            mThumbAnimator.cancel();
            mThumbAnimator = null;
        }
        mThumbAnimator = ObjectAnimator.ofFloat(this, "thumbRadius",
                mThumbRadius, radius);
        mThumbAnimator.setDuration(200);
        mThumbAnimator.setInterpolator(new DecelerateInterpolator());
        mThumbAnimator.start();
    }

    /**
     * Affects clamping and the hollow-thumb check; thumb position and touch mapping scale by mMax
     * only.
     */
    public void setMin(int min){
        mMin = min;
        invalidate();
    }

    public int getMin(){
        return mMin;
    }

    /**
     * Doesn't re-clamp mCurrentValue; the new bound applies on the next setProgress.
     */
    public void setMax(int max){
        mMax = max;
        invalidate();
    }

    public int getMax(){
        return mMax;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setStatePressed(false);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Handles gesture ends before the detector: ACTION_UP clears hit and scroll state, shrinks the
     * thumb, reports onStopTrack and lets the parent intercept again; ACTION_CANCEL clears state
     * without reporting.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled()) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    isHit = false;
                    isScrollStarted = false;
                    setStatePressed(false);

                    if(onSliderChangeListener != null){
                        float x = event.getX();
                        int progress = positionToProgress(x);

                        Logger.i(TAG, "onStopTrack - progress=" + progress);
                        onSliderChangeListener.onStopTrack(this, progress);
                    }

                    getParent().requestDisallowInterceptTouchEvent(false);

                    break;
                case MotionEvent.ACTION_CANCEL:
                    isHit = false;
                    isScrollStarted = false;
                    setStatePressed(false);
                    break;
            }
        }

        // The detector's answer decides whether the base View handling runs at all; the parent is
        // blocked from intercepting only when both accept the event.
        boolean result = mGestureDetector.onTouchEvent(event);

        if(result){
            result = super.onTouchEvent(event);
        }

        if(result){
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return result;
    }

    /**
     * Takes x's fraction of the inset track times mMax, truncated, then clamps; e.g. width 330,
     * offset 15: x 135 gives 120 / 300 * 100 = 40, and x 5 gives -3, clamped to mMin.
     */
    private int positionToProgress(float x){
        float dif = (getWidth() - (offset * 2));
        int result = (int) ((x - offset) / dif * mMax);

        if(result > mMax){
            result = mMax;
        }
        if(result < mMin){
            result = mMin;
        }
        return result;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener onSliderChangeListener) {
        this.onSliderChangeListener = onSliderChangeListener;
    }

}
