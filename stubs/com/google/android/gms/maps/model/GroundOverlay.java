// Stand-in for Google Play services maps: an image laid over a bounds of a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<Object> mOwner;
    private BitmapDescriptor mImage;
    private LatLngBounds mBounds;
    private float mTransparency;
    private boolean mVisible;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's list of added objects. */
    public GroundOverlay(GroundOverlayOptions o, List<Object> owner) {
        if (o.mImage == null || o.mBounds == null) {
            throw new IllegalArgumentException("Options doesn't specify an image or a position");
        }
        mOwner = owner;
        mImage = o.mImage;
        mBounds = o.mBounds;
        mTransparency = o.mTransparency;
        mVisible = o.mVisible;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void setImage(BitmapDescriptor image) {
        mImage = image;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    public void setTransparency(float transparency) {
        mTransparency = transparency;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
