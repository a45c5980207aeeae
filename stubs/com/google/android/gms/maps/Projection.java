// Stand-in for Google Play services maps: Web Mercator projection (256 px tiles) of one camera
// over a view of a given size; the camera target is at the centre of the view less the map's
// padding, bearing turns the map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MAX_LAT = 85.05112878;
    private final double mWorld;
    private final double mCx;
    private final double mCy;
    private final double mCos;
    private final double mSin;
    private final int mWidth;
    private final int mHeight;
    private final double mCentreX;
    private final double mCentreY;

    /**
     * Tilt is ignored here, unlike the real projection, which accounts for a tilted camera.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding) {
        mWorld = 256 * Math.pow(2, camera.zoom);
        mCx = x(camera.target.longitude);
        mCy = y(camera.target.latitude);
        mCos = Math.cos(Math.toRadians(camera.bearing));
        mSin = Math.sin(Math.toRadians(camera.bearing));
        mWidth = width;
        mHeight = height;
        mCentreX = (padding[0] + width - padding[2]) / 2.0;
        mCentreY = (padding[1] + height - padding[3]) / 2.0;
    }

    /** Mercator x of a longitude, 0..1 from west to east. */
    static double x(double lng) {
        return lng / 360 + 0.5;
    }

    /** Mercator y of a latitude, 0..1 from north to south. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, (x - 0.5) * 360);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - mCx;
        dx -= Math.floor(dx + 0.5);
        dx *= mWorld;
        double dy = (y(location.latitude) - mCy) * mWorld;
        return new Point((int) Math.round(mCentreX + dx * mCos + dy * mSin),
                (int) Math.round(mCentreY - dx * mSin + dy * mCos));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] w = world(point.x, point.y);
        return latLng(w[0], Math.max(0, Math.min(1, w[1])));
    }

    /** Unwrapped Mercator x, y of a screen point. */
    double[] world(double sx, double sy) {
        sx -= mCentreX;
        sy -= mCentreY;
        return new double[]{mCx + (sx * mCos - sy * mSin) / mWorld,
                mCy + (sx * mSin + sy * mCos) / mWorld};
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (Point p : new Point[]{new Point(0, 0), new Point(mWidth, 0), new Point(0, mHeight),
                new Point(mWidth, mHeight)}) {
            b.include(fromScreenLocation(p));
        }
        return new VisibleRegion(b.build());
    }
}
