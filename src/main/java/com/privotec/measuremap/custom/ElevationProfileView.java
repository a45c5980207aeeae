package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.RawPoint;
import com.privotec.measuremap.utils.Utils;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

/**
 * Draws an elevation line over the points, evenly spaced across the width and scaled between the
 * minimum and maximum altitude, with a translucent fill below it, min and max labels, and a
 * touch-driven selection line.
 */
public class ElevationProfileView extends View {

	@SuppressWarnings("unused")
	private static final String TAG = "ElevationProfileView";

	/** Path for the elevation profile. */
	private Path mPath;

	/** Path used for the fill. */
	private Path mFillPath;

	/** Color of the line. */
	private int mLineColor;

	/** The text color. */
	private int mTextColor;

	/** Paint of the elevation line. */
	private Paint mPaint;

	/** Paint used for the filling. */
	private Paint mFillPaint;

	/** Paint used for the selection line. */
	private Paint mLinePaint;

	/** Paint used for the elevation text. */
	private Paint mTextPaint;

	/** The points to display elevation in this view. */
	private List<RawPoint> points;

	/** The range between maximal and minimal elevation. */
	private float mElevationHeight;

	/** The maximal elevation, in meters. */
	private double maxElevation;

	/** The minimal elevation, in meters. */
	private double minElevation;

	/** The animation progress, from 0 to 1. */
	private float mAnimProgress = 0;

	/** Height of the graph area, in pixels. */
	private float mGraphHeightPx;

	/** Limit padding vertical. */
	private int limitPaddingVert;

	/** Length of the ticker. */
	private int tickLineLength;

	/** Width of the ticker. */
	private int tickLineWidth;

	/** Radius of the elevation profile points. */
	private float mPointRadius;

	/** The line  width. */
	private float mLineWidth;

	/** Line width for the selection line. */
	private float mSelectionLineWidth;

	/** X-Coord of the selection line. -1 if no line is selected. */
	private float mSelectedPosition = -1;

	/**
	 * Index into points of the current selection; set only by touch events.
	 */
	private int mSelectedElevationIndex;

	/** True if all points should be recalculated, otherwise false. */
	private boolean mUpdatePath = true;

	/** The interface fired when the user changes the selected elevation/line. */
	private OnElevationSelectionChanged onElevationSelectionChanged;

	/** The currently selected elevation. */
	private RawPoint mSelectedElevation;

	private App app;

	public ElevationProfileView(Context context) {
		super(context);
		init();
	}

	public ElevationProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ElevationProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * In the layout editor nothing here runs, so paints, paths and app stay null there.
	 */
	private void init() {
		if (!isInEditMode()) {
			app = (App) getContext().getApplicationContext();

			limitPaddingVert = Utils.convertDipToPixels(getContext(), 20);
			tickLineLength = Utils.convertDipToPixels(getContext(), 15);
			tickLineWidth = Utils.convertDipToPixels(getContext(), 3);
			mPointRadius = Utils.convertDipToPixels(getContext(), 5);
			mLineWidth = Utils.convertDipToPixels(getContext(), 4);

			// Create the paths with even-odd fill type
			mPath = new Path();
			mPath.setFillType(Path.FillType.EVEN_ODD);

			mFillPath = new Path();
			mFillPath.setFillType(Path.FillType.EVEN_ODD);

            mLineColor = getResources().getColor(R.color.theme_blue);
            mTextColor = Color.parseColor("#aaaaaa");

			// Set the paint for that graph
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setColor(mLineColor);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mLineWidth);
			mPaint.setDither(true);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);

			// Text
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setColor(mTextColor);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.abc_text_size_small_material));

			// Fill
			mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The fill is the line colour at alpha 150 of 255; the setters below use alpha 80
			// instead.
			mFillPaint.setColor(Color.argb(150, Color.red(mLineColor),Color.green(mLineColor), Color.blue(mLineColor)));
			mFillPaint.setStyle(Paint.Style.FILL);
			mFillPaint.setDither(true);
			mFillPaint.setStrokeJoin(Paint.Join.ROUND);
			mFillPaint.setStrokeCap(Paint.Cap.ROUND);

			// Selection line
			mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mLinePaint.setColor(getResources().getColor(R.color.md_blue_grey_900));
			mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mLinePaint.setStrokeWidth(Utils.convertDipToPixels(getContext(), 4));
			mLinePaint.setDither(true);
			mLinePaint.setStrokeJoin(Paint.Join.ROUND);
			mLinePaint.setStrokeCap(Paint.Cap.ROUND);

			// Force software rendering
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}
	}

	public void setLineColor(int lineColor) {
		mLineColor = lineColor;
		mPaint.setColor(lineColor);
		// This also resets the fill to the line colour at alpha 80, replacing any earlier
		// setFillColor.
		mFillPaint.setColor(Color.argb(80, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
		invalidate();
	}

	public void setFillColor(int fillColor) {
		// Any alpha in fillColor is ignored; the fill always uses alpha 80.
		mFillPaint.setColor(Color.argb(80, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)));
		invalidate();
	}

	public void setTextColor(int textColor) {
		mTextPaint.setColor(textColor);
		mTextColor = textColor;
		invalidate();
	}

	/**
	 * A null or empty list is stored but starts no animation, and onDraw then draws nothing. Min
	 * and max are rescanned on every call.
	 */
	public void setValues(List<RawPoint> points) {
		this.points = points;
		if (points != null && points.size() > 0) {
			minElevation = maxElevation = points.get(0).altitude;
			for (RawPoint p : points) {
				maxElevation = Math.max(maxElevation, p.altitude);
				minElevation = Math.min(minElevation, p.altitude);
			}

			mUpdatePath = true;

			// The animator finds setAnimProgress by the property name "animProgress", so renaming
			// that getter or setter stops the animation. It runs from 0 to 1 over 800 ms.
			ObjectAnimator oa = ObjectAnimator.ofFloat(this, "animProgress", new float[]{0, 1});
			oa.setDuration(800);
			oa.setInterpolator(new DecelerateInterpolator());
			oa.start();
		}
	}

	public float getAnimProgress() {
		return mAnimProgress;
	}

	/**
	 * Every animation frame forces the paths to be rebuilt on the next draw.
	 */
	public void setAnimProgress(float animProgress) {
		this.mAnimProgress = animProgress;
		mUpdatePath = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (points != null && !points.isEmpty()) {
			final float width = getWidth();
			final float height = getHeight();
			// Vertical padding is taken off both ends. For example, a 300 px view with 40 px
			// padding leaves 220 px for the graph.
			mGraphHeightPx = height - limitPaddingVert * 2;
			// A flat profile has no range; a range of 1 then draws it along the max tick.
			mElevationHeight = maxElevation > minElevation ? (float) (maxElevation - minElevation) : 1;

			if (mUpdatePath) {
				// The last point lands exactly on the right edge. For example, 5 points on 400 px
				// gives a 100 px step, so x runs 0, 100, 200, 300, 400.
				double stepSize = width / (points.size() - 1.0d); // 1 step spacing after each item
				float currentStep = 0;

				// Make sure the line and the filling start at the first point
				float firstPointElevation;
				RawPoint firstPoint = points.get(0);
				{
					// This fraction is 0 at the maximum and 1 at the minimum. For example, with
					// max 120, min 100 and altitude 110 it is 0.5.
					float y = (float) ((maxElevation - firstPoint.altitude) / mElevationHeight);
					firstPointElevation = y * mGraphHeightPx;
				}
				final float firstY = limitPaddingVert + firstPointElevation;

				mPath.reset();
				mPath.moveTo(currentStep, firstY);

				mFillPath.reset();
				// The fill starts on the bottom edge so the closed shape covers the whole area
				// under the line.
				mFillPath.moveTo(currentStep, getHeight());
				mFillPath.lineTo(currentStep, firstY);
				for (RawPoint p : points) {
					float y;

					// The y value, at which the point is located
					{
						float progressHeight = (float) ((maxElevation - p.altitude) / mElevationHeight);
						y = progressHeight * mGraphHeightPx;
					}

					// This lifts the point from the graph bottom as progress rises. At progress 0
					// every point sits at limitPaddingVert + mGraphHeightPx; at 1 the offset is 0.
					final float animatedY = (1 - mAnimProgress) * (mGraphHeightPx - y); // Start at bottom

					mPath.lineTo(currentStep, limitPaddingVert + y + animatedY);

					mFillPath.lineTo(currentStep, limitPaddingVert + y + animatedY);
					currentStep += stepSize;
				}

				// Dropping to the bottom-right corner before closing seals the fill polygon under
				// the last point.
				mFillPath.lineTo(getWidth(), getHeight());
				mFillPath.close();
			}
			// The flag is cleared so redraws that only move the selection reuse the built paths.
			mUpdatePath = false;

			// Draw the background fill
			canvas.drawPath(mFillPath, mFillPaint);

			// Draw the line

			mPaint.setColor(mLineColor);
			mPaint.setStrokeWidth(mLineWidth);
			canvas.drawPath(mPath, mPaint);

			// mPaint is reused for the ticks, so its colour and width must be set back before the
			// line is drawn on the next frame.
			mPaint.setColor(mTextColor);
			// draw coordinates for axis
			mPaint.setStrokeWidth(tickLineWidth);

			// Draw the max and min ticks
			canvas.drawLine(getWidth(), limitPaddingVert, getWidth() - tickLineLength, limitPaddingVert, mPaint);
			canvas.drawLine(getWidth(), mGraphHeightPx + limitPaddingVert, getWidth() - tickLineLength, mGraphHeightPx + limitPaddingVert, mPaint);

			String minEle = app.getIntermediateDistanceString((float) minElevation, 2);
			float minTextWidth = mTextPaint.measureText(minEle);
			// The baseline sits on the bottom tick, and the text ends tickLineLength / 3 to the
			// left of the tick.
			canvas.drawText(minEle, (width - tickLineLength) - minTextWidth - tickLineLength / 3, mGraphHeightPx + (limitPaddingVert), mTextPaint);

			String maxEle = app.getIntermediateDistanceString((float) maxElevation, 2);
			float maxTextWidth = mTextPaint.measureText(maxEle);
			canvas.drawText(maxEle, (width - tickLineLength) - maxTextWidth - tickLineLength / 3, limitPaddingVert, mTextPaint);

			// -1 means no selection. mSelectedElevation is set in the same touch event as
			// mSelectedPosition, so it is non-null here.
			if (mSelectedPosition != -1) {
				canvas.drawLine(mSelectedPosition, 0, mSelectedPosition, getHeight(), mLinePaint);
				String elevationStr = app.getIntermediateDistanceString((float)mSelectedElevation.altitude, 2);
				float textWidth = mTextPaint.measureText(elevationStr);
				// The label goes right of the selection line when it fits beside the max label's
				// width; otherwise it goes to the left.
				if (width - mSelectedPosition - tickLineLength - maxTextWidth > textWidth) {
					canvas.drawText(elevationStr, mSelectedPosition + limitPaddingVert / 2, limitPaddingVert, mTextPaint);
				}
				else {
					canvas.drawText(elevationStr, mSelectedPosition - textWidth - limitPaddingVert / 2, limitPaddingVert, mTextPaint);
				}
			}
		}
	}

	/**
	 * Same altitude-to-pixel mapping as the path loop, without the animation offset.
	 */
	private float elevationToY(double elevation) {
		float y = (float) ((maxElevation - elevation) / mElevationHeight);
		float progressHeight = y * mGraphHeightPx;
		return limitPaddingVert + progressHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and move change the selection, so lifting the finger keeps the last selected
		// point.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (points == null || points.isEmpty()) {
					break;
				}
				float x = event.getX();
				final float width = getWidth();

				// Limit to bounds
				if (x < 0) {
					x = 0;
				}
				else if (x > getWidth())
				{
					x = width;
				}
				mSelectedPosition = x;

				final int pointCount = points.size();

				// This maps the pixel position to a fractional point index. For example, 5 points
				// on 400 px with x = 250 gives 2.5, which truncates to 2, and x = width gives
				// pointCount - 1.
				x = (pointCount - 1) * x / width;

				int index = (int) x;
				if (index < 0)
					index = 0;
				else if (index > pointCount - 1)
					index = pointCount - 1;

				mSelectedElevationIndex = index;
				mSelectedElevation = points.get(index);

				invalidate();

				if (onElevationSelectionChanged != null) {
					onElevationSelectionChanged.onElevationSelectionChanged(this, mSelectedElevation, index);
				}
				break;
		}

		return super.onTouchEvent(event) || points != null && !points.isEmpty();
	}

	public void setOnElevationSelectionChanged(OnElevationSelectionChanged onElevationSelectionChanged) {
		this.onElevationSelectionChanged = onElevationSelectionChanged;
	}

	public interface OnElevationSelectionChanged {
		public void onElevationSelectionChanged(ElevationProfileView source, RawPoint elevation, int selectionIndex);
	}
}
