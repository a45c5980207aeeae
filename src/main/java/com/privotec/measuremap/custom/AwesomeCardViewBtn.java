/*
 * CardView that shows a pressed state by swapping its background on touch. init builds two
 * rounded, shadowed drawables once: one in the card's background color and one in a darkened copy
 * of it. onTouchEvent installs the normal one on up or cancel and the pressed one for any other
 * action, then passes the event on to CardView.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AwesomeRoundRectDrawableWithShadow;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

public class AwesomeCardViewBtn extends CardView {

    private AwesomeRoundRectDrawableWithShadow mNormalDrawable;
    private AwesomeRoundRectDrawableWithShadow mPressedDrawable;
    /**
     * Stays white for the one-argument constructor, which reads no attributes.
     */
    private int mOriginalColor = Color.WHITE;
    private int shadowSize;

    public AwesomeCardViewBtn(Context context) {
        super(context);
        init();
    }

    public AwesomeCardViewBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The background color must be read before init so both drawables use it; recycle runs in
        // finally even if init throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardView, 0, 0);
        try {
            mOriginalColor = a.getColor(R.styleable.CardView_cardBackgroundColor, Color.WHITE);
            init();
        } finally {
            a.recycle();
        }
    }

    public AwesomeCardViewBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardView, 0, 0);
        try {
            mOriginalColor = a.getColor(R.styleable.CardView_cardBackgroundColor, Color.WHITE);
            init();
        } finally {
            a.recycle();
        }
    }

    private void init() {
        // 2dp in pixels is passed for both shadow size arguments; the radius is read once here, so
        // later radius changes do not reach these drawables.
        shadowSize = Utils.convertDipToPixels(getContext(), 2f);
        mNormalDrawable = new AwesomeRoundRectDrawableWithShadow(getContext().getResources(),
                mOriginalColor,
                getRadius(),
                shadowSize,
                shadowSize);

        mPressedDrawable = new AwesomeRoundRectDrawableWithShadow(getContext().getResources(),
                Utils.darkenColor(mOriginalColor),
                getRadius(),
                shadowSize,
                shadowSize);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // DOWN and MOVE both select the pressed drawable, so the darker color shows for the whole
        // press.
        Drawable drawable = (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) ?
                mNormalDrawable : mPressedDrawable;

        // setBackground exists from API 16; older releases fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }

        invalidate();

        // Returning the parent's result keeps click handling and the rest of CardView's touch
        // logic working.
        return super.onTouchEvent(event);
    }
}
