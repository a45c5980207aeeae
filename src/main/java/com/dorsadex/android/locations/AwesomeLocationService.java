/*
 * Gets one device location through the fused location provider and hands it back with a local
 * broadcast. Each start command resets the clock, drops any earlier client and connects a new one.
 * On connection the service requests updates and posts a 20 second timeout. The first of a
 * location update, the timeout or a connection failure broadcasts a result with the elapsed time
 * and stops the service. The timeout falls back to the newest last known fix from the fused, GPS
 * or network source.
 */
package com.dorsadex.android.locations;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class AwesomeLocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Extra keys and the action that receivers such as the activity read.
     */
    public static final String KEY_LOCATION = "location";
    public static final String KEY_TIME = "time";
    public static final String ACTION_LOCATION_FOUND = "com.dorsadex.awesomelocations.actions.LOCATION_FOUND";

    private static final String TAG = "AwesomeLocationService";

    private GoogleApiClient mGoogleApiClient;

    /** Lock object */
    private final Object mLock = new Object();

    /**
     * Set on each start; every logged and broadcast elapsed time is measured from it.
     */
    private long mStartTime;

    /**
     * Zero intervals ask for updates as fast as they come; the first one ends the request.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(0)
            .setFastestInterval(0)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    /**
     * Bound to the looper of the thread that constructs the service, so the timeout runs there.
     */
    private Handler handler = new Handler();
    /**
     * Built anew in each onConnected; removed on a location update or on the next start.
     */
    private Runnable onFusedLocationProviderTimeout;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        mStartTime = System.currentTimeMillis();
        // A request still pending from an earlier start is dropped with its updates and timeout.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
            handler.removeCallbacks(onFusedLocationProviderTimeout);
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // START_STICKY asks the system to restart the service if its process is killed before
        // stopSelf.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound; it runs only through startService.
        return null;
    }

    @Override
    public void onConnected(final Bundle bundle) {
        Log.d(TAG, "Fused Location Provider connected successfully");

        // The timeout is posted only here. A failed connection broadcasts a null location at once
        // in onConnectionFailed.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient,
                REQUEST,
                this);

        onFusedLocationProviderTimeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Location timeout");
                // May be null when no source has a fix; the broadcast then carries a null
                // location.
                Location lastBestLocation = getLastBestStaleLocation();
                sendLocationUsingBroadCast(lastBestLocation);
                if (lastBestLocation != null) {
                    Log.d(TAG, "Last best location returned [" + lastBestLocation.getLatitude()
                            + "," + lastBestLocation.getLongitude() + "] in " + (System
                            .currentTimeMillis() - mStartTime) + " ms");
                }
                // By this point the broadcast has already called stopSelf.
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
        };

        // 20000 ms: if no update arrives by then, the stale-fix fallback runs.
        handler.postDelayed(onFusedLocationProviderTimeout, 20000);
    }

    @Override
    public void onConnectionSuspended(final int cause) {

    }

    @Override
    public void onLocationChanged(final Location location) {
        synchronized (mLock) {
            Log.d(TAG, "Location received successfully [" + location.getLatitude() + ","
                    + location.getLongitude() + "] in " + (System.currentTimeMillis() - mStartTime) + " ms");
            // The timeout is cancelled first so it cannot send a second broadcast.
            handler.removeCallbacks(onFusedLocationProviderTimeout);
            if (mGoogleApiClient.isConnected()) {
                // Updates are removed before broadcasting so that later updates do not trigger
                // another broadcast.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            sendLocationUsingBroadCast(location);
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Log.d(TAG, "Error connecting to Fused Location Provider");
        // No timeout was posted on this path, so this broadcast is the only result.
        sendLocationUsingBroadCast(null);
    }

    /**
     * The location may be null on the timeout or the connection failure path. stopSelf follows
     * every broadcast, so whichever path sends first ends the service.
     */
    private void sendLocationUsingBroadCast(final Location location) {
        Intent intent = new Intent(ACTION_LOCATION_FOUND);
        intent.putExtra(KEY_LOCATION, location);
        // Elapsed time as text; a fix after 1500 ms is sent as "1500 ms".
        intent.putExtra(KEY_TIME, (System.currentTimeMillis() - mStartTime) + " ms");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Takes the newer of the GPS and network fixes, with network winning a tie. The fused fix
     * replaces it when strictly newer, or when neither of those two exists; with none of the
     * three, null is returned. Needs a connected client, which holds when called from the timeout
     * posted in onConnected.
     */
    public Location getLastBestStaleLocation() {
        Location bestResult = null;
        LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Reads through mGoogleApiClient, which holds only because the client is connected.
        Location lastFusedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        Location gpsLocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                bestResult = gpsLocation;
            } else {
                bestResult = networkLocation;
            }
        } else if (gpsLocation != null) {
            bestResult = gpsLocation;
        } else if (networkLocation != null) {
            bestResult = networkLocation;
        }

        if (lastFusedLocation != null) {
            if (bestResult == null || bestResult.getTime() < lastFusedLocation.getTime()) {
                bestResult = lastFusedLocation;
            }
        }

        return bestResult;
    }
}
