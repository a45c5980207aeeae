package com.dorsadex.android.custom;

import com.google.android.gms.maps.model.LatLng;

/** Position between a and b at fraction (0 = a, 1 = b). */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /** Straight line in degrees, taking the short way across the antimeridian. */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = a.latitude + (b.latitude - a.latitude) * fraction;
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) {
                // E.g. from 170 to -170 the delta of -340 becomes 20, so the marker crosses 180
                // instead of sweeping round the globe.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = a.longitude + lngDelta * fraction;
            // Crossing the antimeridian can give e.g. 185 at three quarters, which wraps to -175.
            if (lng > 180) lng -= 360;
            else if (lng < -180) lng += 360;
            return new LatLng(lat, lng);
        }
    }
}
