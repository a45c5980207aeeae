/*
 * Extends the design library FloatingActionButton to write a "slide me" label along a U-shaped
 * curve over the button. Every constructor runs init, which creates the paint, label text, 4 dip
 * margin and a reusable Path and PathMeasure. onDraw draws the button first and then rebuilds the
 * curve from the current size on each pass.
 */
package com.privotec.measuremap.crosshair;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;
import com.dorsadex.android.custom.robototextview.RobotoTypefaceManager;

public class FloatingActionButton extends android.support.design.widget.FloatingActionButton{

    private Paint mPaintText;
    private Path mArc;

    private float offset;

    private String slideMeText;

    private PathMeasure mPathMeasure;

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

    private void init(Context ctx) {
        mArc = new Path();

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(ctx.getResources().getDimension(R.dimen.abc_text_size_small_material));
        mPaintText.setTypeface(RobotoTypefaceManager.obtainTypeface(ctx, RobotoTypefaceManager.ROBOTO_MEDIUM));

        slideMeText = ctx.getString(R.string.slide_me);

        offset = Utils.convertDipToPixels(ctx, 4);

        mPathMeasure = new PathMeasure();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float textWidth = mPaintText.measureText(slideMeText);
        final float height = getHeight();

        mArc.rewind();
        // The curve runs from (offset, 2/3 height) to (width - offset, 2/3 height), with its
        // second control point at the bottom centre 2 * offset below the view, so it sags
        // downward; with height 120 both ends sit at y 80.
        mArc.moveTo(offset, height * 2 / 3);
        mArc.cubicTo(offset, height * 2 / 3, getWidth()/2, height + 2 * offset, getWidth() - offset, height * 2 / 3); // U shaped curve

        mPathMeasure.setPath(mArc, false);

        // The start distance centres the text along the measured curve: a length of 200 and a text
        // width of 60 start it 70 px in. The vertical offset of 5 places it just below the curve.
        canvas.drawTextOnPath(slideMeText, mArc, (mPathMeasure.getLength() - textWidth) / 2, 5, mPaintText);
    }
}
