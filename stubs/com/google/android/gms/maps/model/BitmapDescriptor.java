// Stand-in for Google Play services maps: an image for a marker or ground overlay, held as the
// bitmap, resource id or file path it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResourceId;
    final String mPath;

    BitmapDescriptor(Bitmap bitmap, int resourceId, String path) {
        mBitmap = bitmap;
        mResourceId = resourceId;
        mPath = path;
    }
}
