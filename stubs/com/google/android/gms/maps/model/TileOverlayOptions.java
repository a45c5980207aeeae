// Stand-in for Google Play services maps: the settings a TileOverlay is made from.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's class, this stub has no getters for these settings.
 */
public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mZIndex;
    boolean mVisible = true;
    boolean mFadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        mTileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
        return this;
    }
}
