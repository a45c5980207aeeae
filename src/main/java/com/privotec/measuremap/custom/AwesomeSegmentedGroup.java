/*
 * Restyles a RadioGroup's RadioButton children once after inflation, leaving other children as
 * they are. The accent colour and a one-dip stroke width are read once and shared by every
 * segment. Each button gets its own background and text colours that follow its checked state.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.privotec.measuremap.utils.Utils;

/**
 * RadioGroup drawn as a segmented control: each RadioButton child loses its circle and becomes a
 * segment outlined in the accent colour, filled with it while checked.
 */
public class AwesomeSegmentedGroup extends RadioGroup {

    public AwesomeSegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int accent = Utils.getAccentColor(getContext());
        final int stroke = Utils.convertDipToPixels(getContext(), 1);
        // Only children present at inflation are styled; buttons added later keep their default
        // look.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof RadioButton) {
                final RadioButton button = (RadioButton) child;
                button.setButtonDrawable(null);
                button.setGravity(Gravity.CENTER);
                final StateListDrawable background = new StateListDrawable();
                // The checked entry goes first because a StateListDrawable uses the first matching
                // state set, and the empty set matches everything, so listed first it would hide
                // the checked fill.
                background.addState(new int[]{android.R.attr.state_checked}, segment(accent, accent, stroke));
                background.addState(new int[0], segment(Color.TRANSPARENT, accent, stroke));
                button.setBackground(background);
                // The same first-match order applies: checked text is white on the accent fill,
                // unchecked text is accent on transparent.
                button.setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{Color.WHITE, accent}));
            }
        }
    }

    private static GradientDrawable segment(int fill, int line, int stroke) {
        final GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(stroke, line);
        return d;
    }
}
