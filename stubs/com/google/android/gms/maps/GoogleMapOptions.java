// Stand-in for Google Play services maps: options for a MapView made in code (none are read).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
