/*
 * Starts the location service when created and logs the location it broadcasts back. A local
 * broadcast receiver is registered in onCreate and removed in onDestroy. When the found-location
 * action arrives, the receiver unbinds the service if a bind is recorded, then logs the
 * coordinates and elapsed time when a location is present.
 */
package com.dorsadex.android.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class AwesomeLocationActivity extends Activity {

    private static final String TAG = "AwesomeLocationActivity";

    private AwesomeBroadcastReceiver mBroadcastReceiver;
    /**
     * Set and cleared only by mServiceConnection's callbacks; closeServiceConnection reads it so
     * that it unbinds only while a connection is reported.
     */
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastReceiver = new AwesomeBroadcastReceiver();

        // The receiver is registered before the service starts, so it is in place by the time the
        // service can broadcast. It stays registered until onDestroy.
        final IntentFilter intentFilter = new IntentFilter(AwesomeLocationService.ACTION_LOCATION_FOUND);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                intentFilter);

        requestLocation();
    }

    private void requestLocation() {
        Intent serviceIntent = new Intent(this, AwesomeLocationService.class);
        // The service does its work in onStartCommand and binds nothing, so it is started.
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    private void closeServiceConnection() {
        // unbindService throws for a connection that is not registered, hence the flag check.
        if (isServiceBound) {
            unbindService(mServiceConnection);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            isServiceBound = true;
        }

        public void onServiceDisconnected(final ComponentName className) {
            isServiceBound = false;
        }
    };

    private class AwesomeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The intent filter admits only this action; the check keeps any other action from
            // being handled.
            if (action.equals(AwesomeLocationService.ACTION_LOCATION_FOUND)) {
                closeServiceConnection();
                Location location = intent.getParcelableExtra(AwesomeLocationService.KEY_LOCATION);
                // The service stores the elapsed time as text, such as "120 ms".
                String time = intent.getStringExtra(AwesomeLocationService.KEY_TIME);

                // The service sends a null location on a timeout with no fix or on a connection
                // failure, so only present locations are logged.
                if (location != null) {
                    Log.d(TAG, "Last best location found [" + location.getLatitude()
                            + "," + location.getLongitude() + "] in " + time);
                }
            }
        }
    }
}
