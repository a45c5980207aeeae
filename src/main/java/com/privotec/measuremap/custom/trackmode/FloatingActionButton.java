/*
 * Draws a floating action button whose face shows a play/pause drawable and whose edge carries a
 * progress ring, both tinted with the theme accent color. Progress is a percentage in one field
 * read by onDraw; setProgress stores it and redraws, and setAnimatedProgress steps through
 * setProgress over 400 ms.
 */
package com.privotec.measuremap.custom.trackmode;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.privotec.measuremap.custom.AwesomePlayDrawable;
import com.privotec.measuremap.utils.Utils;

public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {
    private static final int ANIM_DURATION = 400;

    private int mStrokeWidth;
    private Paint mProgressPaint;
    private RectF mRect;
    /**
     * Percentage of the ring to draw, where 100 is a full circle; until set, half the ring shows.
     */
    private int mProgress = 50;

    private AwesomePlayDrawable mPlayDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int themeColor = Utils.getAccentColor(context);

        mPlayDrawable = new AwesomePlayDrawable();
        mPlayDrawable.setFillColor(themeColor);
        setImageDrawable(mPlayDrawable);

        mStrokeWidth = Utils.convertDipToPixels(context, 4.0f);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(themeColor);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mRect = new RectF();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shrinking the diameter by half the stroke keeps the stroke inside the view: width 100
        // with stroke 8 gives diameter 96 and inset 2.
        int circleDiameter = getWidth() - (mStrokeWidth / 2);
        float inset = (getWidth() - circleDiameter) / 2f;
        mRect.set(inset, inset, circleDiameter + inset, circleDiameter + inset);
        // 270 degrees is the top of the circle, and the arc sweeps clockwise, so progress 25 draws
        // a 90-degree quarter ending at the right.
        float degrees = 360f * (mProgress / 100f);
        canvas.drawArc(mRect, 270, degrees, false, mProgressPaint);
    }


    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setAnimatedProgress(int progress) {
        // The animator finds setProgress by the name "progress", so renaming that method breaks
        // this; it starts from the current value and each frame redraws.
        ObjectAnimator va = ObjectAnimator.ofInt(this, "progress", mProgress, progress);
        va.setDuration(ANIM_DURATION);
        va.setInterpolator(new LinearInterpolator());
        va.start();
    }

    public void showPlay() {
        mPlayDrawable.showPlay();
    }

    public void showPause() {
        mPlayDrawable.showPause();
    }
}
