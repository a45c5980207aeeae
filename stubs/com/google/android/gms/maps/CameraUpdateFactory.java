// Stand-in for Google Play services maps: makes CameraUpdates; bounds are fitted with the
// Mercator math of Projection (256 px tiles), bearing and tilt reset to 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate((c, w, h) -> camera);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    /** Needs the map's view to be laid out, as the real map does. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, w, h) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not"
                        + " yet occurred for the map view.");
            }
            return fit(bounds, w, h, padding);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate((c, w, h) -> fit(bounds, width, height, padding));
    }

    private static CameraPosition fit(LatLngBounds b, int width, int height, int padding) {
        double west = Projection.x(b.southwest.longitude);
        double dx = Projection.x(b.northeast.longitude) - west;
        if (dx < 0) {
            dx += 1;
        }
        double north = Projection.y(b.northeast.latitude);
        double dy = Projection.y(b.southwest.latitude) - north;
        double scale = Math.min(Math.max(1, width - 2 * padding) / dx,
                Math.max(1, height - 2 * padding) / dy);
        float zoom = (float) (Math.log(scale / 256) / Math.log(2));
        return new CameraPosition(Projection.latLng(west + dx / 2, north + dy / 2), zoom, 0, 0);
    }
}
