// Stand-in for Google Play services maps: a change of camera, computed from the current camera
// and the map's view size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Change mChange;

    CameraUpdate(Change change) {
        mChange = change;
    }
}
