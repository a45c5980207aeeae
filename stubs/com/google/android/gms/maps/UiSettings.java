// Stand-in for Google Play services maps: the map's user-interface switches, held as set.
package com.google.android.gms.maps;

/**
 * One flag backs all four gestures, so both gesture getters give whatever setAllGesturesEnabled
 * last set, while the library keeps scroll, zoom, tilt and rotate gestures separately.
 */
public final class UiSettings {
    private boolean mZoomControlsEnabled;
    private boolean mCompassEnabled = true;
    private boolean mMyLocationButtonEnabled = true;
    private boolean mIndoorLevelPickerEnabled = true;
    private boolean mMapToolbarEnabled = true;
    private boolean mAllGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPickerEnabled = enabled;
    }

    public boolean isIndoorLevelPickerEnabled() {
        return mIndoorLevelPickerEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }

    /** Sets scroll, zoom, tilt and rotate gestures together. */
    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mAllGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
