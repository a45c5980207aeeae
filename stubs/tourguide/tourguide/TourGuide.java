// Stand-in for TourGuide (a modified fork): dims the activity's content except a circular hole
// over the target, with a pointer at its centre and the tooltip above or below it. Touches in the
// hole reach the target; a touch elsewhere is held, and closes a step that is not in a sequence.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique { Click, Drag }

    public interface OnTourFinished {
        void onTourFinished();
    }

    private final Activity mActivity;
    private Technique mTechnique = Technique.Click;
    Overlay mOverlay;
    Pointer mPointer;
    boolean mInSequence;
    private ToolTip mToolTip;
    private View mTarget;
    private Rect mArea;
    private FrameLayout mFrame;
    private Sequence mSequence;
    private OnTourFinished mOnTourFinished;

    private TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOnTourFinished(OnTourFinished listener) {
        mOnTourFinished = listener;
        return this;
    }

    public TourGuide playLater(View target) {
        mTarget = target;
        mArea = null;
        return this;
    }

    public TourGuide playOn(View target) {
        playLater(target);
        show();
        return this;
    }

    /** Highlights a width by height area centred on point (content view coordinates). */
    public TourGuide playOn(Point point, int width, int height) {
        mTarget = null;
        mArea = new Rect(point.x - width / 2, point.y - height / 2, point.x + width / 2, point.y + height / 2);
        show();
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        mSequence = sequence;
        sequence.mIndex = 0;
        sequence.current().show();
        return this;
    }

    public boolean hasSequence() {
        return mSequence != null;
    }

    public void addToSequence(TourGuide step) {
        mSequence.add(step);
    }

    public int getCurrentSquence() {
        return mSequence != null ? mSequence.mIndex : 0;
    }

    /** Shows the next step of the sequence, or ends the tour after its last step. */
    public void next() {
        if (mSequence == null) {
            cleanUp();
            return;
        }
        mSequence.current().cleanUp(false);
        if (++mSequence.mIndex < mSequence.mSteps.size()) {
            mSequence.current().show();
        } else {
            mSequence = null;
            if (mOnTourFinished != null) {
                mOnTourFinished.onTourFinished();
            }
        }
    }

    public void cleanUp() {
        cleanUp(true);
    }

    /** Removes what is shown now, after the overlay's exit animation if withExitAnimation. */
    public void cleanUp(boolean withExitAnimation) {
        TourGuide shown = mSequence != null ? mSequence.current() : this;
        final FrameLayout frame = shown.mFrame;
        if (frame == null) {
            return;
        }
        shown.mFrame = null;
        final ViewGroup parent = (ViewGroup) frame.getParent();
        if (withExitAnimation && shown.mOverlay != null && shown.mOverlay.mExitAnimation != null) {
            frame.startAnimation(shown.mOverlay.mExitAnimation);
            frame.postDelayed(() -> parent.removeView(frame), shown.mOverlay.mExitAnimation.getDuration());
        } else {
            parent.removeView(frame);
        }
    }

    /** The target's area in the content view. */
    private Rect area(View content) {
        if (mTarget == null) {
            return mArea;
        }
        int[] t = new int[2];
        int[] c = new int[2];
        mTarget.getLocationInWindow(t);
        content.getLocationInWindow(c);
        int x = t[0] - c[0];
        int y = t[1] - c[1];
        return new Rect(x, y, x + mTarget.getWidth(), y + mTarget.getHeight());
    }

    private void show() {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (mOverlay == null) {
            mOverlay = new Overlay();
        }
        Rect area = area(content);
        mFrame = new HoleFrame(mActivity, area.exactCenterX(), area.exactCenterY(), Math.max(area.width(), area.height()) / 2f);
        if (mToolTip != null) {
            TextView tip = new TextView(mActivity);
            tip.setText(mToolTip.mTitle + "\n" + mToolTip.mDescription);
            tip.setBackgroundColor(mToolTip.mBackgroundColor);
            tip.setTextColor(0xffffffff);
            int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
            tip.setPadding(pad, pad, pad, pad);
            boolean below = area.centerY() < content.getHeight() / 2;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | (below ? Gravity.TOP : Gravity.BOTTOM));
            lp.setMargins(pad, below ? area.bottom + pad : 0, pad, below ? 0 : content.getHeight() - area.top + pad);
            mFrame.addView(tip, lp);
        }
        content.addView(mFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mOverlay.mEnterAnimation != null) {
            mFrame.startAnimation(mOverlay.mEnterAnimation);
        }
    }

    private class HoleFrame extends FrameLayout {
        private final float mX;
        private final float mY;
        private final float mRadius;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        HoleFrame(Context context, float x, float y, float radius) {
            super(context);
            mX = x;
            mY = y;
            mRadius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.addCircle(mX, mY, mRadius, Path.Direction.CW);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mOverlay.mBackgroundColor);
            canvas.drawPath(mPath, mPaint);
            if (mPointer != null) {
                // a tap is shown as a dot, a drag as a ring
                mPaint.setColor(mPointer.mColor);
                mPaint.setStyle(mTechnique == Technique.Drag ? Paint.Style.STROKE : Paint.Style.FILL);
                mPaint.setStrokeWidth(mRadius / 8);
                // The pointer is drawn once and never moves, unlike TourGuide, which animates its
                // pointer over the target to act out the gesture.
                canvas.drawCircle(mX, mY, mRadius / 4, mPaint);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (Math.hypot(ev.getX() - mX, ev.getY() - mY) <= mRadius) {
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !mInSequence) {
                cleanUp();
            }
            return true;
        }
    }
}
