// Stand-in for Google Play services maps: a marker on a GoogleMap, holding its state; at most
// one marker of a map shows its info window.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private static int sCount;
    private final String mId;
    private final List<Object> mOwner;
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; owner is the map's list of added objects. */
    public Marker(MarkerOptions o, List<Object> owner) {
        synchronized (Marker.class) {
            mId = "m" + sCount++;
        }
        mOwner = owner;
        mOptions = new MarkerOptions().position(o.mPosition).title(o.mTitle).snippet(o.mSnippet)
                .icon(o.mIcon).alpha(o.mAlpha).anchor(o.mAnchorU, o.mAnchorV).zIndex(o.mZIndex)
                .draggable(o.mDraggable).visible(o.mVisible);
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mInfoWindowShown = false;
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public void setPosition(LatLng position) {
        mOptions.mPosition = position;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public void setTitle(String title) {
        mOptions.mTitle = title;
    }

    public void setSnippet(String snippet) {
        mOptions.mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mOptions.mIcon = icon;
    }

    public void setAlpha(float alpha) {
        mOptions.mAlpha = alpha;
    }

    public void setDraggable(boolean draggable) {
        mOptions.mDraggable = draggable;
    }

    public boolean isVisible() {
        return mOptions.mVisible;
    }

    public void setVisible(boolean visible) {
        mOptions.mVisible = visible;
        mInfoWindowShown &= visible;
    }

    /** Shows this marker's info window and hides any other of the same map. */
    public void showInfoWindow() {
        if (!mOptions.mVisible || !mOwner.contains(this)) {
            return;
        }
        for (Object o : mOwner) {
            if (o instanceof Marker) {
                ((Marker) o).mInfoWindowShown = false;
            }
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
