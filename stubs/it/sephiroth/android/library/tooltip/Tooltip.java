// Stand-in for the sephiroth android tooltip library: text in a popup window to the left or right
// of its anchor view, closed by a touch as its close policy says or after its close delay, and
// kept by id until then so it can be removed.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    /**
     * Only sideways placement exists here, unlike the library, whose Gravity also offers TOP,
     * BOTTOM and CENTER.
     */
    public enum Gravity { LEFT, RIGHT }

    private static final SparseArray<TooltipView> sShown = new SparseArray<>();

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static void remove(Context context, int id) {
        TooltipView view = sShown.get(id);
        if (view != null) {
            view.mPopup.dismiss();
        }
    }

    public static final class ClosePolicy {
        private boolean mInside;
        private boolean mOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            mInside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            mOutside = close;
            return this;
        }
    }

    public static final class Builder {
        private final int mId;
        private String mText = "";
        private int mMaxWidth = Integer.MAX_VALUE;
        private int mStyleId;
        private View mAnchor;
        private Gravity mGravity = Gravity.RIGHT;
        private ClosePolicy mClosePolicy = new ClosePolicy();
        private long mCloseDelay;
        private boolean mArrow;

        public Builder(int id) {
            mId = id;
        }

        /** No overlay is drawn behind the tooltip either way. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder maxWidth(int px) {
            mMaxWidth = px;
            return this;
        }

        /** closeDelayMs 0 keeps the tooltip until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long closeDelayMs) {
            mClosePolicy = policy;
            mCloseDelay = closeDelayMs;
            return this;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder withStyleId(int styleId) {
            mStyleId = styleId;
            return this;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            mAnchor = anchor;
            mGravity = gravity;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            mArrow = arrow;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder mBuilder;
        private final TextView mText;
        private final PopupWindow mPopup;

        TooltipView(Context context, final Builder b) {
            mBuilder = b;
            mText = new TextView(context, null, 0, b.mStyleId);
            // The arrow here is a text character placed before or after the text, unlike the
            // library, which draws the arrow as part of the tooltip's background shape.
            String arrow = b.mArrow ? (b.mGravity == Gravity.RIGHT ? "\u25c0 " : " \u25b6") : "";
            mText.setText(b.mGravity == Gravity.RIGHT ? arrow + b.mText : b.mText + arrow);
            mText.setMaxWidth(b.mMaxWidth);
            mPopup = new PopupWindow(mText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.setOutsideTouchable(b.mClosePolicy.mOutside);
            mPopup.setTouchInterceptor((v, ev) -> {
                boolean outside = ev.getAction() == MotionEvent.ACTION_OUTSIDE;
                if (outside ? b.mClosePolicy.mOutside : ev.getAction() == MotionEvent.ACTION_DOWN && b.mClosePolicy.mInside) {
                    mPopup.dismiss();
                }
                // Returning false never consumes the touch, so this stub ignores the consume flags
                // given to ClosePolicy; in the library, a consume flag set to true keeps the
                // closing touch from reaching the views below.
                return false;
            });
            mPopup.setOnDismissListener(() -> sShown.remove(b.mId));
        }

        public void show() {
            int[] at = new int[2];
            mBuilder.mAnchor.getLocationOnScreen(at);
            mText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int x = mBuilder.mGravity == Gravity.RIGHT ? at[0] + mBuilder.mAnchor.getWidth() : at[0] - mText.getMeasuredWidth();
            sShown.put(mBuilder.mId, this);
            mPopup.showAtLocation(mBuilder.mAnchor, android.view.Gravity.NO_GRAVITY, x, at[1]);
            if (mBuilder.mCloseDelay > 0) {
                mText.postDelayed(mPopup::dismiss, mBuilder.mCloseDelay);
            }
        }
    }
}
