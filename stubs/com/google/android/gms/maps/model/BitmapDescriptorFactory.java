// Stand-in for Google Play services maps: makes BitmapDescriptors from a bitmap, a resource or a
// file path.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0, null);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, null);
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(null, 0, absolutePath);
    }
}
