// Stand-in for Google Play services maps: the settings a GroundOverlay is made from.
package com.google.android.gms.maps.model;

/**
 * Setters store their value and return these options. Only transparency is checked, and a missing
 * image or bounds is rejected later by GroundOverlay's constructor.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor mImage;
    LatLngBounds mBounds;
    float mTransparency;
    float mZIndex;
    boolean mVisible = true;
    boolean mClickable;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        mTransparency = transparency;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public GroundOverlayOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public float getTransparency() {
        return mTransparency;
    }
}
