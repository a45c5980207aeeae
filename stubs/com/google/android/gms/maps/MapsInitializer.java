// Stand-in for Google Play services maps: nothing needs setting up before the map classes are used.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
