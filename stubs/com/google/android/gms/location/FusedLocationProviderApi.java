// Stand-in for Google Play services location: hands on to android.location.LocationManager,
// fusing its GPS and network providers (fixes arrive on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String p : PROVIDERS) {
            if (lm.getAllProviders().contains(p)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        }
        return best;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        LocationManager lm = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener l = listener::onLocationChanged;
        for (String p : PROVIDERS) {
            if (lm.getAllProviders().contains(p)) {
                // Only the interval is passed on, with no minimum distance; priority and fastest
                // interval are ignored. Fixes always come on the main looper, whereas the real API
                // uses the calling thread's looper.
                lm.requestLocationUpdates(p, request.getInterval(), 0, l, Looper.getMainLooper());
            }
        }
        mListeners.put(listener, l);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener l = mListeners.remove(listener);
        if (l != null) {
            manager(client).removeUpdates(l);
        }
    }
}
