/*
 * Draws a row of digits as stroked cubic Bezier paths and morphs between digit shapes with an
 * animation. setNumber, setDigits and setTimer turn their input into digits. They then get start
 * and end shapes from NumberUtils for the current and new digits, and run an ObjectAnimator that
 * writes each interpolated frame through CONTROL_POINTS_PROPERTY into controlPoints, which onDraw
 * scales to the view. mCurrentDigits is shared state: it sets the digit count that onMeasure sizes
 * for, and it gives the starting shape of the next animation. In timer mode, filled dots are drawn
 * between pairs of digits.
 */
package com.dorsadex.android.custom.timelyview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.measuremap.utils.Utils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.util.Property;
import com.dorsadex.android.custom.timelyview.model.NumberUtils;

public class AwesomeTimerView extends View {

    private static final String TAG = "AwesomeTimerView";

    private Paint mPaint = null;
    private Path mPath = null;
    /**
     * One shape per digit; each shape is a list of x,y points in a unit square, a start point
     * followed by groups of three for each cubic segment. It stays null until the first animation
     * writes a frame, and onDraw draws nothing while it is null.
     */
    private float[][][] controlPoints = null;

    /** Proportion of width:height of one digit */
    private static final float RATIO = 1.00f;

    /**
     * Lets the animator read and write controlPoints; the setter also invalidates, so each
     * animation frame is redrawn.
     */
    private static final Property<AwesomeTimerView, float[][][]> CONTROL_POINTS_PROPERTY = new Property<AwesomeTimerView, float[][][]>(
            float[][][].class, "controlPoints") {
        @Override
        public void set(AwesomeTimerView object, float[][][] value) {
            object.setControlPoints(value);
        }

        @Override
        public float[][][] get(AwesomeTimerView object) {
            return object.getControlPoints();
        }
    };

    public float[][][] getControlPoints() {
        return controlPoints;
    }

    public void setControlPoints(float[][][] controlPoints) {
        this.controlPoints = controlPoints;
        invalidate();
    }

    /**
     * Digits the view shows or is animating towards; set as soon as an animation is built, not
     * when it ends.
     */
    private int[] mCurrentDigits;
    static final int ANIM_DURATION = 300;
    /**
     * Turns on the dots in onDraw; setNumber clears it and setTimer sets it.
     */
    private boolean isTimer;

    public AwesomeTimerView(Context context) {
        super(context);
        mCurrentDigits = new int[]{0};
        isTimer = true;
        init();
    }

    public AwesomeTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCurrentDigits = new int[]{0};
        isTimer = true;
        init();
    }

    public AwesomeTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCurrentDigits = new int[]{0};
        isTimer = true;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AwesomeTimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mCurrentDigits = new int[]{0};
        isTimer = true;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(2.5f);
        mPaint.setStyle(Paint.Style.STROKE);

        mPath = new Path();
    }

    private ObjectAnimator animate(int end) {
        // getDigits returns the least significant digit first, so 120 is animated as the digits 0,
        // 2, 1 in that order.
        return animate(mCurrentDigits, NumberUtils.getDigits(end));
    }

    private ObjectAnimator animate(int[] endDigits) {
        return animate(mCurrentDigits, endDigits);
    }

    private ObjectAnimator animate(int[] startDigits, int[] endDigits) {
        float[][][] start = new float[startDigits.length][][];
        for (int i = 0; i < startDigits.length; i++) {
            start[i] = NumberUtils.getControlPointsFor(startDigits[i]);
        }

        float[][][] end = new float[endDigits.length][][];
        for (int i = 0; i < endDigits.length; i++) {
            end[i] = NumberUtils.getControlPointsFor(endDigits[i]);
        }

        // Updated before the animator starts, so a call made mid-animation starts from the end
        // shapes of this one rather than the frame on screen, and onMeasure already sizes for the
        // new digit count.
        mCurrentDigits = endDigits;

        // A new evaluator per animator, since each keeps its own cache of the frame it returns.
        return ObjectAnimator.ofObject(this, CONTROL_POINTS_PROPERTY, new TimelyEvaluator(), start, end).setDuration(ANIM_DURATION);
    }

    public void setNumber(int number) {
        isTimer = false;
        ObjectAnimator anim = animate(number);
        // requestLayout comes before start so that a change in digit count resizes the view.
        requestLayout();
        anim.start();
    }

    public void setDigits(int[] digits) {
        ObjectAnimator anim = animate(digits);
        requestLayout();
        anim.start();
    }

    public void setTimer(long milliSeconds) {
        isTimer = true;
        // Sets the flag first, since setDigits leaves it as it is.
        setDigits(Utils.getTimerDigitsFromMilliSeconds(milliSeconds));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controlPoints != null) {
            int numberOfDigits = controlPoints.length;

            // Half the stroke width is taken off the bottom so the lowest stroke stays inside the
            // view.
            int height = (int) (getMeasuredHeight() - getPaddingBottom() - (mPaint.getStrokeWidth() / 2.00f));
            int width = getMeasuredWidth() - getPaddingRight();
            // Each digit is a square whose side is the smaller of the two sizes; 300 wide by 100
            // high gives 100, so digit d starts at x = 100 * d.
            float actualDigitWidth = height > width ? width : height;

            int offset = 0;
            int i, l;
            for (int d = 0; d < numberOfDigits; d++) {
                if (controlPoints[d] != null) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPath.reset();
                    mPath.moveTo(offset + (controlPoints[d][0][0] * actualDigitWidth),
                            (controlPoints[d][0][1] * actualDigitWidth));
                    // Point 0 is the start and each following group of three is two control points
                    // and an end point, so a shape needs 1 + 3k points; a unit point (0.5, 0.25)
                    // in a 100 px digit maps to (offset + 50, 25).
                    for (i = 1, l = controlPoints[d].length; i < l; i += 3) {
                        mPath.cubicTo(
                                offset + (controlPoints[d][i][0] * actualDigitWidth),
                                (controlPoints[d][i][1] * actualDigitWidth),
                                offset + (controlPoints[d][i + 1][0] * actualDigitWidth),
                                (controlPoints[d][i + 1][1] * actualDigitWidth),
                                offset + (controlPoints[d][i + 2][0] * actualDigitWidth),
                                (controlPoints[d][i + 2][1] * actualDigitWidth));
                    }
                    canvas.drawPath(mPath, mPaint);
                    
                    // Dots sit at the left edge of digits 2, 4 and so on, at a quarter and three
                    // quarters of the height, with a radius equal to the stroke width; the style
                    // goes back to STROKE at the top of the next digit.
                    if(d > 0 && (d % 2 == 0) && isTimer){
                        mPaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(offset, (height * 0.25f), mPaint.getStrokeWidth(), mPaint);
                        canvas.drawCircle(offset, (height * 0.75f), mPaint.getStrokeWidth(), mPaint);
                    }
                }

                // Advances even when a digit's shape is null, which leaves a blank slot.
                offset = (int) (offset + actualDigitWidth);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithoutPadding = height - getPaddingTop() - getPaddingBottom();

        // Runs when the parent gives no width constraint, or when the measured width equals the
        // WRAP_CONTENT constant.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ||
                width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // No usable width given: one square digit per current digit, sized by the height
            width = heightWithoutPadding * mCurrentDigits.length;
            widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        }

        int maxWidth = (int) (heightWithoutPadding * RATIO * mCurrentDigits.length);
        int maxHeight = (int) (widthWithoutPadding / (RATIO * mCurrentDigits.length));

        // Whichever padded side is larger than RATIO per digit allows is cut down, so the content
        // area always ends with width:height equal to RATIO times the digit count.
        if (widthWithoutPadding > maxWidth) {
            // For example, content 100 high with 3 digits gives a maxWidth of 300: a content width
            // of 500 is cut to 300, while a width of 200 is kept and the height becomes 200 / 3 =
            // 66.
            width = maxWidth + getPaddingLeft() + getPaddingRight();
        } else {
            height = maxHeight + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }
    
    
    /**
     * Moves every point in a straight line from its start to its end position by the animator's
     * fraction.
     */
    class TimelyEvaluator implements TypeEvaluator<float[][][]> {
        private float[][][] _cachedPoints = null;

        @Override
        public float[][][] evaluate(float fraction, float[][][] startValue, float[][][] endValue) {
            // A shorter start is padded at the front with zero shapes, so a start of [7] going to
            // two digits morphs from [0, 7].
            if (startValue.length < endValue.length) {
                // animate new number starting from zero
                float[][][] paddedStart = new float[endValue.length][][];
                int diff = endValue.length - startValue.length;
                for (int i = 0; i < endValue.length; i++) {
                    if (i < diff) {
                        paddedStart[i] = NumberUtils.getControlPointsFor(0);
                    } else {
                        paddedStart[i] = startValue[i - diff];
                    }
                }
                startValue = paddedStart;
            }

            // The same array is returned for every frame and rebuilt only when the digit count
            // changes; when the start has more digits than the end, only its first endValue.length
            // shapes are used.
            if (_cachedPoints == null || _cachedPoints.length != endValue.length) {
                _cachedPoints = new float[endValue.length][][];
            }

            for (int d = 0; d < _cachedPoints.length; d++) {
                // The point count comes from the start shape, so the start and end shapes of a
                // digit must have the same number of points.
                int len = startValue[d].length;
                if (_cachedPoints[d] == null || _cachedPoints[d].length != len) {
                    _cachedPoints[d] = new float[len][2];
                }

                for (int i = 0; i < len; i++) {
                    // For example, fraction 0.25 from x 0.2 to 0.6 gives 0.2 + 0.4 * 0.25 = 0.3.
                    _cachedPoints[d][i][0] = startValue[d][i][0]
                            + (endValue[d][i][0] - startValue[d][i][0]) * fraction;

                    _cachedPoints[d][i][1] = startValue[d][i][1]
                            + (endValue[d][i][1] - startValue[d][i][1]) * fraction;
                }
            }

            return _cachedPoints;
        }
    }

    /**
     * Set the color of the digits
     */
    public void setColor(int color) {
        mPaint.setColor(color);
        // Redraws right away with the new color.
        invalidate();
    }

    public void setIsTimer(boolean isTimer) {
        // Nothing is redrawn here; the new flag takes effect on the next draw.
        this.isTimer = isTimer;
    }

    public boolean isTimer() {
        return isTimer;
    }
}
