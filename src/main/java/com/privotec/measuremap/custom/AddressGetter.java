/*
 * Turns a latitude/longitude into a one-line address with the platform Geocoder and keeps each
 * found address in a process-wide concurrent map. Only getAddress fills the cache; the
 * getAddressFromCache overloads just read it and return null until that exact position has been
 * looked up.
 */
package com.privotec.measuremap.custom;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reverse geocoding through Android's Geocoder, with found addresses kept by position. */
public class AddressGetter {

    private static final Map<String, String> sCache = new ConcurrentHashMap<>();

    public static String getAddressFromCache(double lat, double lng) {
        return sCache.get(key(lat, lng));
    }

    public static String getAddressFromCache(LatLng latLng) {
        return getAddressFromCache(latLng.latitude, latLng.longitude);
    }

    public static String getAddressFromCache(AwesomePoint point) {
        return getAddressFromCache(point.latitude, point.longitude);
    }

    /** Blocking lookup, for background threads; null when the position has no address. */
    public static String getAddress(double lat, double lng, Locale locale) throws IOException {
        Geocoder geocoder = new Geocoder(App.getInstance(), locale != null ? locale : Locale.getDefault());
        List<Address> found = geocoder.getFromLocation(lat, lng, 1);
        if (found == null || found.isEmpty()) {
            return null;
        }
        Address a = found.get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.getAddressLine(i));
        }
        if (sb.length() == 0) {
            return null;
        }
        String address = sb.toString();
        sCache.put(key(lat, lng), address);
        return address;
    }

    /**
     * The key is the plain decimal text of both doubles, so a hit needs identical values: 52.5 and
     * 52.50001 are separate entries.
     */
    private static String key(double lat, double lng) {
        return lat + "," + lng;
    }
}
