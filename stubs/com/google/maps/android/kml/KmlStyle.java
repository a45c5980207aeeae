// Stand-in for android-maps-utils (modified): com.google.maps.android.kml.KmlStyle, only the
// public colour conversion between Android AARRGGBB and KML AABBGGRR hex (the swap is its own
// inverse, so it works both ways).
package com.google.maps.android.kml;

public class KmlStyle {
    public static String convertColor(String color) {
        String c = color.trim();
        if (c.startsWith("#")) c = c.substring(1);
        if (c.length() == 6) c = "ff" + c;
        return c.substring(0, 2) + c.substring(6, 8) + c.substring(4, 6) + c.substring(2, 4);
    }
}
