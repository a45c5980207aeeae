/*
 * Draws a color preview button from the saved drawing preferences: a filled inner rectangle in the
 * area color, framed by a rounded, shadowed border in the line color at the saved line width. The
 * pixel sizes are converted from dp once in init. onDraw reads the preferences on every pass, so
 * calling update() after they change redraws the button with the new values.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Utils;

public class ColorPickerButtonView extends View {

    Paint mPaint = new Paint();
    RectF mRect = new RectF();
    private int mCornerRadius;
    private int mShadowRadius;
    private int mFillOffset;
    private int mStrokeOffset;
    private int mStrokeWidth;
    private App app = App.getInstance();

    public ColorPickerButtonView(Context context) {
        super(context);
        init();
    }

    public ColorPickerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The corner radius and shadow radius share the same 3 dp value.
        mCornerRadius = mShadowRadius = Utils.convertDipToPixels(app, 3);
        mFillOffset = Utils.convertDipToPixels(app, 11);
        mStrokeOffset = Utils.convertDipToPixels(app, 8);
        mStrokeWidth = Utils.convertDipToPixels(app, 6);
        // Software rendering is needed because shadow layers on shapes other than text are not
        // drawn by hardware acceleration on many Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void update() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (app != null) {
            int lineColor = app.privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());
            int fillColor = app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
            int lineWidth = app.privatePrefs.getInt("line-width", AwesomePolygon.DEF_STROKE_WIDTH);
            // The fill is inset 11 dp and the border 8 dp, so the fill sits inside the border; for
            // example, on a 100 px view at density 2 the fill spans 22 to 78 and the border 16 to
            // 84.
            mRect.set(mFillOffset, mFillOffset, getWidth() - mFillOffset, getHeight() - mFillOffset);
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(fillColor);
            // The paint is reused between draws, so the shadow left over from the previous border
            // must be cleared before the fill.
            mPaint.setShadowLayer(0, 0, 0, 0);
            canvas.drawRect(mRect, mPaint);
            mRect.set(mStrokeOffset, mStrokeOffset, getWidth() - mStrokeOffset, getHeight() - mStrokeOffset);
            // The saved width is used as the stroke width in pixels.
            mPaint.setStrokeWidth(lineWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setShadowLayer(mShadowRadius, 2, 2, Color.BLACK);
            // Rebuilding the color from its RGB parts forces alpha to 255, so the border stays
            // opaque even if the saved line color is translucent.
            mPaint.setColor(Color.rgb(Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }

    }

}
