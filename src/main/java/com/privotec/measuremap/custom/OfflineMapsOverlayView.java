/*
 * Covers the view with a translucent white layer and cuts a clear rectangular window into it,
 * outlined in the accent colour, inset from each edge by mOffsetFactor of the width or height.
 * Callers move the window with update, which stores the factor and redraws. The view uses a
 * software layer, so the CLEAR transfer mode of the hole paint erases the overlay pixels inside
 * the window.
 */
package com.privotec.measuremap.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

public class OfflineMapsOverlayView extends View {

    private static final int OVERLAY_COLOR = Color.parseColor("#ccffffff");

    private Paint mPaint;
    private Paint mHolePaint;

    private Paint rectPaint;
    /**
     * Fraction of width and height left as margin on each side; 0.1 by default.
     */
    private float mOffsetFactor = 0.1f;

    /**
     * Extra 50dp trimmed off the window's bottom edge, applied only while the factor is 0.15 or
     * less.
     */
    private float bottomOffset;

    public OfflineMapsOverlayView(Context context) {
        super(context);
        init();
    }

    public OfflineMapsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OfflineMapsOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OfflineMapsOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bottomOffset = Utils.convertDipToPixels(getContext(), 50);

        mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public float getOffsetFactor() {
        return mOffsetFactor;
    }

    public void update(float offsetFactor) {
        mOffsetFactor = offsetFactor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        mPaint.setColor(OVERLAY_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
        // Fill canvas
        canvas.drawPaint(mPaint);

        float bOffset = bottomOffset;
        // With larger margins the bottom trim is dropped; e.g. factor 0.2 puts the window's bottom
        // at exactly 80% of the height.
        if(mOffsetFactor > 0.15f) {
            bOffset = 0;
        }

        // mOffsetFactor offsets from borders
        final float factor = 1.0f - (2 * mOffsetFactor);
        // E.g. on a 1000x2000 view at factor 0.1, factor is 0.8 and the window spans x 100..900
        // and y 200..1800, less the bottom trim.
        float startX = width * mOffsetFactor;
        float startY = height * mOffsetFactor;
        // Clearing makes this area transparent rather than painting over it; the same bounds are
        // then stroked with a 10px accent outline.
        canvas.drawRect(startX, startY, startX + (width * factor), startY + (height * factor) - bOffset, mHolePaint);

        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(10f);
        int color = getResources().getColor(R.color.colorAccent);
        rectPaint.setColor(color);

        canvas.drawRect(startX, startY, startX + (width * factor), startY + (height * factor) - bOffset, rectPaint);
    }
}
