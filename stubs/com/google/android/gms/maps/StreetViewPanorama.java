// Stand-in for Google Play services maps: a plain Street View panorama that holds its location
// and gesture switches; setting the position reports the new location to the change listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * setPosition always stores a location at exactly the given point and reports it at once, while
 * the library finds the nearest panorama, possibly none, and then gives a null location.
 */
public class StreetViewPanorama {
    private StreetViewPanoramaLocation mLocation;
    private OnStreetViewPanoramaChangeListener mChangeListener;
    private boolean mPanningGesturesEnabled = true;
    private boolean mStreetNamesEnabled = true;
    private boolean mUserNavigationEnabled = true;
    private boolean mZoomGesturesEnabled = true;

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public void setPosition(LatLng position) {
        mLocation = new StreetViewPanoramaLocation(position);
        if (mChangeListener != null) {
            mChangeListener.onStreetViewPanoramaChange(mLocation);
        }
    }

    public StreetViewPanoramaLocation getLocation() {
        return mLocation;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        mChangeListener = listener;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        mPanningGesturesEnabled = enabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        mStreetNamesEnabled = enabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        mUserNavigationEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }
}
