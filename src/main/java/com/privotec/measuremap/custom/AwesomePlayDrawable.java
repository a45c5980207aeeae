/*
 * Draws a play, pause or stop icon as two filled quadrilaterals whose corners are computed from
 * one progress value: 0 is pause, 1 is play and 2 is stop. Values in between blend the
 * neighbouring shapes. Each show method replaces any running ObjectAnimator with one that moves
 * progress linearly from its current value to the target. The animator writes through setProgress,
 * which invalidates the drawable so draw rebuilds both paths on every frame.
 */
package com.privotec.measuremap.custom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class AwesomePlayDrawable extends Drawable implements Animator.AnimatorListener {

    private static final String TAG = "AwesomePlayDrawable";

    public static final int STATE_PLAY = 0;

    public static final int STATE_PAUSE = 1;

    public static final int STATE_STOP = 2;

    /**
     * Starts as STATE_PLAY, which matches mProgress 1, so a first showPlay does nothing.
     */
    private int state;

    private Paint mPaint = new Paint();
    private float mSize;
    private Path mPath1;
    private Path mPath2;
    private float mProgress = 1f;

    /**
     * In milliseconds; it is read only when an animator is created, so setDuration affects later
     * transitions only.
     */
    private int mDuration = 200;

    private ObjectAnimator currentAnimator;

    /**
     * Set by the first setProgress call and never cleared, so from then on draw no longer waits
     * for isAnimating to be false.
     */
    boolean takeFromProgressOnly = false;
    boolean isAnimating = false;


    public AwesomePlayDrawable() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mPath1 = new Path();
        mPath1.setFillType(Path.FillType.EVEN_ODD);

        mPath2 = new Path();
        mPath2.setFillType(Path.FillType.EVEN_ODD);

    }

    @Override
    public void draw(Canvas canvas) {
        // The caller's canvas is handed back as it came, whatever is translated below.
        int saveCount = canvas.save();

        if (!isAnimating || takeFromProgressOnly) {

            // Width is used for both axes and the coordinates start at the canvas origin, so the
            // icon fills a square from 0 to mSize.
            mSize = getBounds().width();
            float smallPadding = 0.1f * mSize;
            // Worked ends: at 1, padding is 0 and the paths form the lower and upper halves of the
            // triangle (0.1s,0), (s,0.5s), (0.1s,s). At 0, padding is 0.1s and the paths become
            // full-height bars spanning 0.1s–0.35s and 0.65s–0.9s.
            if (mProgress <= 1) {//pause or play
                float progress = 1 - mProgress;
                float padding = smallPadding * progress;
                {//first rect

                    mPath1.rewind();
                    mPath1.moveTo(smallPadding, mSize / 2f * mProgress);
                    mPath1.lineTo(smallPadding, mSize / 2f * mProgress);
                    mPath1.lineTo(mSize * 0.25f + padding + (mSize * 0.75f) * mProgress, mSize / 2f * mProgress);
                    mPath1.lineTo(mSize * 0.25f + padding + (mSize * 0.25f) * mProgress, mSize - (mSize * 0.25f) * mProgress);
                    mPath1.lineTo(smallPadding, mSize);
                    mPath1.close();
                    canvas.drawPath(mPath1, mPaint);
                }
                {//second rect
                    mPath2.rewind();
                    mPath2.moveTo(smallPadding * mProgress - padding + (mSize * 0.75f) * progress, mSize / 2f + mSize * progress / 2f);
                    mPath2.lineTo(smallPadding * mProgress - padding + (mSize * 0.75f) * progress, mSize / 2f + mSize * progress / 2f);
                    mPath2.lineTo(mSize - padding, mSize / 2f + mSize * progress / 2f);
                    mPath2.lineTo(mSize / 2f + mSize * progress / 2f - padding, mSize * mProgress * 0.25f);
                    mPath2.lineTo(smallPadding * mProgress - padding + (mSize * 0.75f) * progress, 0);
                    mPath2.close();
                    canvas.drawPath(mPath2, mPaint);
                }


                canvas.translate(50, 0);
            } else {//to stop

                // p runs from 0 to 1 across progress 1 to 2. At p 0 the paths equal the play
                // halves, so the morph has no jump; at p 1 they fill the lower and upper halves of
                // the full square.
                float p = mProgress - 1;
                {//first rect
                    float progress = 1 - p;
                    float padding = smallPadding * progress;
                    mPath1.rewind();
                    mPath1.moveTo(padding, mSize / 2f);
                    mPath1.lineTo(padding, mSize / 2f);
                    mPath1.lineTo(mSize, mSize / 2f);
                    mPath1.lineTo(mSize / 2f + mSize / 2f * p, mSize * 0.75f + mSize * 0.25f * p);
                    mPath1.lineTo(padding, mSize);
                    mPath1.close();
                    canvas.drawPath(mPath1, mPaint);
                }
                {//second rect
                    float progress = 1 - p;
                    float padding = smallPadding * progress;
                    mPath2.rewind();
                    mPath2.moveTo(padding, mSize / 2f);
                    mPath2.lineTo(padding, mSize / 2f);
                    mPath2.lineTo(mSize, mSize / 2f);
                    mPath2.lineTo(mSize / 2 + mSize / 2f * p, mSize * 0.25f * progress);
                    mPath2.lineTo(padding, 0);
                    mPath2.close();
                    canvas.drawPath(mPath2, mPaint);
                }
            }
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    public void setFillColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * The "progress" animator calls this on every frame; values outside 0 to 2 are not clamped and
     * are drawn with the same formulas.
     */
    public void setProgress(float progress) {
        this.mProgress = progress;
        takeFromProgressOnly = true;
        invalidateSelf();
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void showPlay() {
        // Cancelling first and starting from the current mProgress lets an interrupted morph
        // continue from its present shape instead of jumping.
        if (state != STATE_PLAY) {
            state = STATE_PLAY;
            isAnimating = true;
            if (currentAnimator != null && currentAnimator.isRunning()) {
                currentAnimator.cancel();
            }
            currentAnimator = getAnimator(1f);
            currentAnimator.start();
        }
    }

    public void showPause() {
        if (state != STATE_PAUSE) {
            state = STATE_PAUSE;
            isAnimating = true;
            if (currentAnimator != null && currentAnimator.isRunning()) {
                currentAnimator.cancel();
            }
            currentAnimator = getAnimator(0);
            currentAnimator.start();
        }
    }

    public void showStop() {
        if (state != STATE_STOP) {
            state = STATE_STOP;
            isAnimating = true;
            if (currentAnimator != null && currentAnimator.isRunning()) {
                currentAnimator.cancel();
            }
            // Going from pause (0) to stop (2) covers two units in one duration, so with the 200
            // ms default it passes the play shape at 100 ms.
            currentAnimator = getAnimator(2);
            currentAnimator.start();
        }
    }

    private ObjectAnimator getAnimator(float toProgress) {
        // The property name binds the animator to setProgress by reflection, so that method must
        // keep its name.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", this.mProgress, toProgress);
        animator.setDuration(mDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(this);
        return animator;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

}
