/*
 * Draws an animated crosshair operation icon as a set of cubic Bézier paths whose control points
 * are fractions of a unit square, scaled into the drawable's bounds. setOperation looks up the
 * target point set through getControlPointsFor. It then runs an ObjectAnimator over
 * ControlPointsProperty with OperationEvaluator, so each frame's interpolated points reach
 * setControlPoints, which invalidates, and draw rebuilds the paths from them. The same animation's
 * fraction is kept in mDotRadiusFraction, which draw uses to grow the extra circle or dots of the
 * current operation and to shrink the circle of a previous circle operation.
 */
package com.privotec.measuremap.crosshair;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.privotec.measuremap.crosshair.states.Add;
import com.privotec.measuremap.crosshair.states.Circle;
import com.privotec.measuremap.crosshair.states.Delete;
import com.privotec.measuremap.crosshair.states.Info;
import com.privotec.measuremap.crosshair.states.Insert;
import com.privotec.measuremap.crosshair.states.Move;
import com.privotec.measuremap.crosshair.states.Null;
import com.privotec.measuremap.crosshair.states.Pen;
import com.privotec.measuremap.crosshair.states.Rectangle;
import com.privotec.measuremap.utils.Constants.CrosshairOp;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.util.Property;

public class CrosshairOperationDrawable extends Drawable{

    private static final String TAG = CrosshairOperationDrawable.class.getSimpleName();

    /**
     * Operation codes from CrosshairOp; -1 is the value before any setOperation call, and mPrevOp
     * only changes when the operation actually changes.
     */
    private int mCurrentOp = -1;
    private int mPrevOp = -1;

    private Paint mPaint, mDotPaint;

    private Path mPath;

    private final float mLineWidth;

    /**
     * Progress of the latest operation animation, from 0 to 1; it keeps its last value after the
     * animation ends, so the current operation's extras stay fully drawn.
     */
    private float mDotRadiusFraction = 0.f;

    /**
     * Paths to draw, each an array of (x, y) pairs in the unit square: a start point followed by
     * groups of three cubic control points, so each path needs 1 + 3k entries.
     */
    private float[][][] controlPoints = null;

    public CrosshairOperationDrawable(float lineWidth) {
        mLineWidth = lineWidth;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeJoin(Paint.Join.BEVEL);

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.WHITE);
        mDotPaint.setStyle(Paint.Style.FILL);

        mPath = new Path();

        // Loads the point set for the starting op value so draw has paths before the first
        // setOperation.
        controlPoints = getControlPointsFor(mCurrentOp);
    }

    @Override
    public void draw(Canvas canvas) {

        if(controlPoints != null) {

            // Half the stroke width is taken off the height before picking the shorter side; the
            // icon spans two thirds of that side and is shifted by a quarter of its size. With
            // bounds 96 x 120 and a 6 px stroke, height is 117, the shorter side 96, _size 64 and
            // offset 16, so the unit point (0.5, 0.5) lands at (48, 48).
            final int height = (int) (getBounds().height() - mPaint.getStrokeWidth() / 2);
            final int width = getBounds().width();
            final float shorterSide = (height > width ? width : height);

            final float _size = shorterSide / 3 * 2;

            final float offset = _size / 4;

            // pen mode is drawn filled
            if (mCurrentOp == CrosshairOp.OP_PEN) {
                mPaint.setStyle(Paint.Style.FILL);
            } else {
                mPaint.setStyle(Paint.Style.STROKE);
            }

            for (final float[][] cp : controlPoints) {

                mPath.reset();

                mPath.moveTo((cp[0][0] * _size) + offset, (cp[0][1] * _size) + offset);

                // Steps through the points three at a time after the start point; a path whose
                // length is not 1 + 3k would read past the array.
                for (int i = 1, len = cp.length; i < len; i += 3) {
                    mPath.cubicTo(
                            (cp[i][0] * _size) + offset, (cp[i][1] * _size) + offset,
                            (cp[i + 1][0] * _size) + offset, (cp[i + 1][1] * _size) + offset,
                            (cp[i + 2][0] * _size) + offset, (cp[i + 2][1] * _size) + offset
                    );
                }

                canvas.drawPath(mPath, mPaint);
            }

            // After leaving circle mode, the old circle shrinks from radius _size / 2 to zero as
            // the fraction rises; the circle case below grows it the same way when entering circle
            // mode.
            if(mPrevOp == CrosshairOp.OP_SHAPE_CIRCLE){
                canvas.drawCircle(.5f * _size + offset, .5f * _size + offset, (_size / 2) * (1.f - mDotRadiusFraction), mPaint);
            }

            switch (mCurrentOp) {
                case CrosshairOp.OP_SHAPE_CIRCLE:
                    canvas.drawCircle(.5f * _size + offset, .5f * _size + offset, (_size / 2) * mDotRadiusFraction, mPaint);
                    break;
                case CrosshairOp.OP_INFO:
                    // Info gets one dot at the unit point (0.5, 0.1), growing to half the line
                    // width in radius.
                    final float radius = (mLineWidth / 2) * mDotRadiusFraction;
                    canvas.drawCircle((_size / 2) + offset, (.1f * _size) + offset, radius, mDotPaint);
                    break;
                case CrosshairOp.OP_INSERT:
                    //draw three dots
                    final float r = mLineWidth * mDotRadiusFraction;
                    // Dots sit at unit points (1, 0), (0, 0.5) and (1, 1), each growing to the
                    // full line width in radius.
                    canvas.drawCircle(_size + offset, 0 + offset, r, mDotPaint);
                    canvas.drawCircle(0 + offset, (.5f * _size) + offset, r, mDotPaint);
                    canvas.drawCircle(_size + offset, _size + offset, r, mDotPaint);

                    break;
            }

        }
    }

    public float[][][] getControlPoints() {
        return controlPoints;
    }

    /**
     * The animator calls this on every frame through ControlPointsProperty; invalidateSelf makes
     * the host redraw with the new points.
     */
    public void setControlPoints(float[][][] controlPoints) {
        this.controlPoints = controlPoints;
        invalidateSelf();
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

    public void setOperation(final int crosshairOp) {

        // Asking for the current operation again does nothing, so no animation restarts.
        if (mCurrentOp != crosshairOp) {
            mPrevOp = mCurrentOp;
            mCurrentOp = crosshairOp;

            // Starts from the points shown now, so a switch during an animation continues from the
            // in-between shape instead of jumping.
            ObjectAnimator animator = ObjectAnimator.ofObject(CrosshairOperationDrawable.this,
                    CONTROL_POINTS_PROPERTY, new OperationEvaluator(),
                    new float[][][][]{
                            getControlPoints(),
                            getControlPointsFor(crosshairOp)
                    }
            );
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(ANIM_DURATION);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mDotRadiusFraction = animation.getAnimatedFraction();
                }
            });
            animator.start();
        }
    }

    /**
     * Maps an operation code to its path set. The three add variants share one figure, and any
     * unlisted code falls to the Null figure. Single-shape cases fill a one-element array, while
     * pen replaces it with the two paths from Pen.getPoints.
     */
    public static float[][][] getControlPointsFor(int crosshairOp){

        float[][][] cp = null;

        // pen consists of two paths
        if(crosshairOp == CrosshairOp.OP_PEN){
            cp = new float[2][][];
        } else {
            cp = new float[1][][];
        }

        switch (crosshairOp){

            case CrosshairOp.OP_INFO:
                cp[0] = Info.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_PEN:
                cp = Pen.getPoints();
                break;
            case CrosshairOp.OP_ADD:
            case CrosshairOp.OP_ADD_FIXED_DISTANCE:
            case CrosshairOp.OP_ADD_FIXED_ANGLE:
                cp[0] = Add.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_DELETE:
                cp[0] = Delete.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_INSERT:
                cp[0] = Insert.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_SHAPE_RECTANGLE:
                cp[0] = Rectangle.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_SHAPE_CIRCLE:
                cp[0] = Circle.getInstance().getControlPoints();
                break;
            case CrosshairOp.OP_MOVE:
                cp[0] = Move.getInstance().getControlPoints();
                break;
            default:
                cp[0] = Null.getInstance().getControlPoints();
                break;
        }

        return cp;
    }

    /**
     * Interpolates each point linearly, shaped by the end set. Extra end paths grow out of the
     * centre (0.5, 0.5), and start paths beyond the end count are dropped. When switching to pen
     * from a one-path shape, the second path's point (0.925, 0.175) at fraction 0.5 sits at 0.5 +
     * 0.425 * 0.5 = 0.7125 and 0.5 - 0.325 * 0.5 = 0.3375. The first end path's point count is
     * used for every path.
     */
    class OperationEvaluator implements TypeEvaluator<float[][][]> {

        /**
         * One array is overwritten on every frame and reallocated only when the path count
         * changes, so setControlPoints receives this same array each time.
         */
        private float[][][] _cachedPoints = null;

        @Override
        public float[][][] evaluate(float fraction, float[][][] startValue, float[][][] endValue) {

            final int startPathsCount = startValue.length,
                      endPathsCount = endValue.length,
                      startPointsCount = startValue[0].length,
                      endPointsCount = endValue[0].length;

            initCache(endPathsCount, endPointsCount);

            for (int i = 0; i < endPathsCount; ++i){
                for(int j = 0; j < endPointsCount; ++j){

                    // paths missing at the start grow out of the center
                    if(i > startPathsCount -1){
                        _cachedPoints[i][j][0] = .5f + (endValue[i][j][0] - .5f) * fraction;
                        _cachedPoints[i][j][1] = .5f + (endValue[i][j][1] - .5f) * fraction;
                    } else {
                        _cachedPoints[i][j][0] = startValue[i][j][0] + (endValue[i][j][0] - startValue[i][j][0]) * fraction;
                        _cachedPoints[i][j][1] = startValue[i][j][1] + (endValue[i][j][1] - startValue[i][j][1]) * fraction;
                    }
                }
            }

            return _cachedPoints;
        }

        private void initCache(int pathsCount, int pointsCount){

            if(_cachedPoints == null || _cachedPoints.length != pathsCount){

                _cachedPoints = new float[pathsCount][pointsCount][2];

            }

        }
    }

    /**
     * Holds no state and only routes the animator to getControlPoints and setControlPoints, so one
     * instance serves every drawable.
     */
    private static final ControlPointsProperty CONTROL_POINTS_PROPERTY = new ControlPointsProperty();

    private static final int ANIM_DURATION = 800;

    static private class ControlPointsProperty extends Property<CrosshairOperationDrawable, float[][][]> {

        ControlPointsProperty() {
            super(float[][][].class, "controlPoints");
        }

        @Override
        public float[][][] get(CrosshairOperationDrawable object) {
            return object.getControlPoints();
        }

        @Override
        public void set(CrosshairOperationDrawable object, float[][][] value) {
            object.setControlPoints(value);
        }
    }

    private static final float RATIO = 1.f;
}
