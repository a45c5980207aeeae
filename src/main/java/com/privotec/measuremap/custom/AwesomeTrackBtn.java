/*
 * Floating action button that draws a play/pause icon with a circular progress ring around it.
 * init sets a white fill, colors the icon and a 4dp stroke paint with the same theme color, and
 * creates the reusable rectangle. onDraw paints the parent first, then draws the ring clockwise
 * from the top, sweeping mProgress percent of a full turn. setAnimatedProgress steps the value
 * through setProgress, which redraws on each change.
 */
package com.privotec.measuremap.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

public class AwesomeTrackBtn extends FloatingActionButton {

    private static final String TAG = "AwesomeTrackBtn";
    private static final int ANIM_DURATION = 400;

    private Context mContext;

    /**
     * A new button therefore shows a half ring until progress is set.
     */
    private int mProgress = 50;
    private RectF mRect;

    private AwesomePlayDrawable mPlayDrawable;
    private Paint mProgressPaint;
    private int mStrokeWidth;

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

    private void init(Context ctx) {

        this.mContext = ctx;

        Resources res = ctx.getResources();

        setColor(Color.WHITE);
        int themeColor = res.getColor(R.color.blue_pacific);
        mPlayDrawable = new AwesomePlayDrawable();
        mPlayDrawable.setFillColor(themeColor);
        setImageDrawable(mPlayDrawable);

        mStrokeWidth = Utils.convertDipToPixels(ctx, 4f);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(themeColor);
        mProgressPaint.setStrokeWidth(mStrokeWidth);

        mRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inherited back-circle radius is doubled and shrunk by half the stroke, using integer
        // division, and the result is centered on the width, which is used for both axes. A radius
        // of 28 with a stroke of 4 gives 56 - 2 = 54; on a 60px width halfDiff is 3, so the rect
        // spans 3 to 57.
        float diameter = (mBackCircleRadius * 2f) - (mStrokeWidth / 2);
        float halfDiff = (getWidth() - diameter) / 2f;

        mRect.set(halfDiff, halfDiff, halfDiff + diameter, halfDiff + diameter);

        // 25 gives a 90 degree sweep; values over 100 are not clamped, and Canvas draws a full
        // circle for sweeps of 360 or more.
        float progressAngle = (mProgress / 100f) * 360;

        // Progress arc starts at the top of the circle
        canvas.drawArc(mRect, 270, progressAngle, false, mProgressPaint);

    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setAnimatedProgress(int progress) {
        // The animator finds setProgress and getProgress through the name "progress", so renaming
        // them breaks the animation; it runs linearly for 400ms from the current value.
        ObjectAnimator oa = ObjectAnimator.ofInt(this, "progress", mProgress, progress);
        oa.setDuration(ANIM_DURATION);
        oa.setInterpolator(new LinearInterpolator());
        oa.start();
    }

    public void showPlay() {
        mPlayDrawable.showPlay();
    }

    public void showPause() {
        mPlayDrawable.showPause();
    }
}
