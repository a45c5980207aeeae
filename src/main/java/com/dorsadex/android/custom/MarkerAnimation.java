package com.dorsadex.android.custom;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** Moves a marker from where it is to a new position over time. */
public class MarkerAnimation {

    /** Call on the main thread. */
    public static void animateMarker(final Marker marker, final LatLng finalPosition,
                                     final LatLngInterpolator interpolator, long durationMs) {
        // Taken once, so every frame interpolates from the original position rather than from
        // where the previous frame left the marker.
        final LatLng start = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction runs 0 to 1 over durationMs; 1 puts the marker exactly on
                // finalPosition.
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), start, finalPosition));
            }
        });
        animator.start();
    }
}
