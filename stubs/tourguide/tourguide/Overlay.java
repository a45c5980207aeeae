// Stand-in for TourGuide: how a step's overlay looks (colour, hole style, enter/exit animations).
package tourguide.tourguide;

import android.graphics.Color;
import android.view.animation.Animation;

public class Overlay {
    /**
     * Only Circle exists here, unlike TourGuide, whose Overlay.Style also offers Rectangle and
     * NoHole holes.
     */
    public enum Style { Circle }

    int mBackgroundColor = Color.argb(128, 0, 0, 0);
    Style mStyle = Style.Circle;
    Animation mEnterAnimation;
    Animation mExitAnimation;

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public Overlay setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    public Overlay setExitAnimation(Animation animation) {
        mExitAnimation = animation;
        return this;
    }
}
