/*
 * Image button that tints each drawable passed to setImageDrawable or setImageResource with a
 * colour chosen from the app's stored preferences. getTintColor reads the map type and the
 * transparent-toolbar flag: white when the toolbar is transparent over a normal or satellite map,
 * dark grey otherwise. getTintedDrawable copies the drawable through its ConstantState when one
 * exists, then wraps and mutates it before applying the tint.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.GoogleMap;
import com.rey.material.widget.ImageButton;

public class ToolbarImageButton extends ImageButton {

    public ToolbarImageButton(final Context context) {
        super(context);
    }

    public ToolbarImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(getTintedDrawable(drawable, getTintColor()));
    }

    @Override
    public void setImageResource(int resId) {
        // Goes through the overridden setImageDrawable, so the tint reflects the preferences at
        // the time of the call.
        final Drawable drawable = getContext().getResources().getDrawable(resId);
        setImageDrawable(getTintedDrawable(drawable, getTintColor()));
    }

    public void tintDrawable(int color) {
        final Drawable drawable = getDrawable();
        setImageDrawable(getTintedDrawable(drawable, getTintColor()));
    }

    private Drawable getTintedDrawable(final Drawable inputDrawable, int color) {
        final Drawable d;
        if (inputDrawable != null) {
            final int intrinsicHeight = inputDrawable.getIntrinsicHeight();

            final Drawable originalDrawable;
            final Drawable.ConstantState constantState = inputDrawable.getConstantState();
            if (constantState != null) {
                originalDrawable = constantState.newDrawable();
            } else {
                originalDrawable = inputDrawable;
            }
            d = DrawableCompat.wrap(originalDrawable).mutate();
            // Bounds are square, with the intrinsic height used for both sides.
            d.setBounds(0, 0, intrinsicHeight, intrinsicHeight);

            // An empty state set matches every state, so the one colour applies whether pressed,
            // focused or disabled.
            ColorStateList tintColors = new ColorStateList(
                    new int[][] {new int[] {}},
                    new int[] {color});
            DrawableCompat.setTintList(d, tintColors);

        } else {
            // A null drawable is passed through untinted.
            d = inputDrawable;
        }
        return d;
    }

    private void updateTint() {
        final Drawable oldDrawable = getDrawable();
        final int color = getTintColor();
        final Drawable newDrawable = getTintedDrawable(oldDrawable, color);
        setImageDrawable(newDrawable);
    }

    private int getTintColor() {
        App app = App.getInstance();
        // Falls back to a normal map and an opaque toolbar when the preferences hold no value.
        final int mapType = app.privatePrefs.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);

        boolean transparentBackground = app.privatePrefs.getBoolean("transparent-toolbar", false);

        // Transparency counts only for normal and satellite maps; any other map type gets the dark
        // tint.
        transparentBackground = transparentBackground &&
                (mapType == GoogleMap.MAP_TYPE_NORMAL || mapType == GoogleMap.MAP_TYPE_SATELLITE);

        return  transparentBackground ?
                Color.WHITE : Color.parseColor("#202020");
    }

}
