/*
 * Connects to the Google Play services fused location provider and keeps the map camera tied to
 * the device position in one of three modes. start() checks the fine-location permission and
 * either connects or asks for it. A grant in onRequestPermissionsResult connects. onConnected,
 * setMode and a repeat start() all end in resetUpdater, which drops the current location request
 * and installs the one for the current mode. Follow mode recentres the camera on each fix and
 * passes the fix on to the supplied listener. Driving mode requests fast fixes and turns the
 * camera from rotation-vector sensor readings, using mLastLocation, which the fix callback,
 * resetUpdater and the sensor callback all share.
 */
package com.privotec.measuremap.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.dorsadex.android.custom.LatLngInterpolator;
import com.dorsadex.android.custom.MarkerAnimation;

public class MyFusedLocation implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener, ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener {


    /**
     * Used as the Context for the client and permission calls, and told to refresh the location
     * icon when the mode changes.
     */
    BaseMainActivity activity;
    /**
     * Supplies the shared GoogleMap through app.mMap and whether the user location dot is shown.
     */
    App app;
    private final SensorManager mSensorManager;

    private static final String TAG = "FusedLocationAPI";


    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    Marker mLocationMarker;

    /**
     * Set by follow and driving modes when they install a location request, and cleared by normal
     * mode and by suspension or failure of the connection.
     */
    private boolean isRunning = false;

    //modes
    public static final int MODE_NORMAL = 0; //google location only
    public static final int MODE_FOLLOW = 1; //follows location with moving the map
    public static final int MODE_DRIVING = 2; //follows with compass heading & location active

    /**
     * Picks both the location request and the camera behaviour, and is read again on every fix and
     * sensor event; setMode applies a new value through resetUpdater.
     */
    private int mMode = MODE_NORMAL;



    //permissions stuff
    String[] permissionsLocation = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Identifies this class's permission request, so onRequestPermissionsResult can ignore results
     * for other requests.
     */
    static final int MY_LOCATION_REQUEST_CODE = 5;

    /**
     * Most recent fix, filled from onLocationChanged or, while still null, from the provider's
     * last known location.
     */
    private Location mLastLocation;

    /**
     * listener receives fixes only in follow mode; the client is built here but does not connect
     * until start().
     */
    public MyFusedLocation(App app, BaseMainActivity activity, LocationListener listener) {
        this.app = app;
        this.activity = activity;
        this.mLocationListener = listener;

        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        buildGoogleApiClient();
    }

    private void buildGoogleApiClient(){
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        
        Logger.i(TAG, "Fused Location built");
    }

    /**
     * Only fine location is checked, although both permissions are requested; with a client that
     * is already connected, the call just reapplies the current mode.
     */
    public synchronized void start() {
        if(!mGoogleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(activity, permissionsLocation[0]) ==
                    PackageManager.PERMISSION_GRANTED) {
                connect();
            } else {
                ActivityCompat.requestPermissions(activity, permissionsLocation, MY_LOCATION_REQUEST_CODE);
            }
        } else{
            resetUpdater();
        }
    }

    /**
     * Unregisters the sensor first so compass updates stop even if removing location updates
     * throws; updates are removed only from a connected client, and a client still connecting is
     * disconnected too; exceptions while disconnecting are dropped.
     */
    public synchronized void stop(){

        mSensorManager.unregisterListener(this);

        if(mGoogleApiClient!=null) try {
            if(mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }catch (Exception e){}


    }

    /**
     * The mode is stored before the icon and updater are refreshed, because both read it; with a
     * disconnected client resetUpdater returns at once, and onConnected applies the mode later.
     */
    public void setMode(int mode){
        mMode = mode;

        activity.updateLocationIcon();

        resetUpdater();
    }

    private void connect(){
        try {
            mGoogleApiClient.connect();
            Logger.i(TAG, "connecting to fused location");
        }catch (Exception e){}
    }

    @Override
    public void onConnected(Bundle bundle) {
        resetUpdater();
    }

    /**
     * Queries the provider only while no fix is cached; once set, the value changes only through
     * onLocationChanged.
     */
    public Location getLastLocation(){

        if(mLastLocation == null)
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        return mLastLocation;
    }


    public void resetUpdater(){

        Logger.i(TAG, "resetting updater - 1");

        if(mGoogleApiClient.isConnected()==false)
            return;


        // Removing the previous request first keeps at most one request registered with this
        // listener; any exception from the removal is ignored.
        try{
            if(mGoogleApiClient != null){
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }catch(Exception e){}


        GoogleMap googleMap = app.mMap;
        // Without a map the method stops here, after updates were already removed, so no request
        // is active until the next reset.
        if(googleMap==null)
            return;

        Logger.i(TAG, "resetting updater - 2");
        Location l = getLastLocation();

        switch(mMode){
            case MODE_FOLLOW:

                googleMap.setMyLocationEnabled(app.isUserLocationShown());

                if(l!=null){
                    // Follow camera: zoom 20, no tilt, north up, animated over 200 ms.
                    CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(
                                    new LatLng(l.getLatitude(), l.getLongitude()),
                                    20, 0, 0));

                    app.mMap.animateCamera(cam, 200, null);
                }

                // Follow mode asks for a fix about every 2 s, never faster than every 1 s, at
                // balanced power.
                mLocationRequest = new LocationRequest().setInterval(2000).setFastestInterval(1000).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                isRunning = true;

                // Follow mode uses no compass, so a sensor listener left over from driving mode is
                // removed.
                mSensorManager.unregisterListener(this);

                break;

            case MODE_NORMAL:

                googleMap.setMyLocationEnabled(app.isUserLocationShown());
                mSensorManager.unregisterListener(this);
                // No location request is installed in normal mode, because the old one was removed
                // above.
                isRunning = false;

                break;

            case MODE_DRIVING:

                googleMap.setMyLocationEnabled(app.isUserLocationShown());

                if(l!=null){
                    // Driving camera: zoom 22, tilted 67 degrees, rotated to the fix's bearing.
                    CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(
                                    new LatLng(l.getLatitude(), l.getLongitude()),
                                    22, 67, l.getBearing()));

                    app.mMap.animateCamera(cam, 200, null);
                }

                // Driving mode asks for a fix about every 500 ms, never faster than every 300 ms,
                // at high accuracy.
                mLocationRequest = new LocationRequest().setInterval(500).setFastestInterval(300).setPriority(
                        LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                isRunning = true;

                // Rotation-vector readings at the fastest rate feed onSensorChanged, which turns
                // the camera between fixes.
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);


                break;
        }

        Logger.i(TAG, "resetUpdater");
    }

    @Override
    public void onConnectionSuspended(int cause) {

        if(mLocationMarker!=null){
            mLocationMarker.remove();
        }
        mLocationMarker = null;

        isRunning = false;
        Logger.i(TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(mLocationMarker!=null){
            mLocationMarker.remove();
        }
        mLocationMarker = null;

        isRunning = false;
        Logger.i(TAG, "connection failed");
    }

    @Override
    public void onLocationChanged(Location location) {

        Logger.i(TAG, "onLocationChanged");

        // Cached first so that resetUpdater and onSensorChanged use this fix; in driving mode
        // caching is the only effect, because only follow mode moves the camera here.
        mLastLocation = location;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        float bearing = location.getBearing();

        switch(mMode){
            case MODE_FOLLOW:

                CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(
                                latLng,
                                20, 0, 0));

                // Uses an 800 ms animation, longer than the 200 ms jump in resetUpdater, so steady
                // tracking glides.
                app.mMap.animateCamera(cam, 800, null);


                if(mLocationListener!=null)
                    mLocationListener.onLocationChanged(location);

                break;

        }
    }

    LocationListener mLocationListener;

    private void animateMarker(LatLng toPosition) {

        if (mLocationMarker != null) {
            MarkerAnimation.animateMarker(mLocationMarker, toPosition, new LatLngInterpolator.Linear(), 200);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other callers and are ignored.
        if (requestCode != MY_LOCATION_REQUEST_CODE)
            return;

        // Connects when fine location (first entry of the request from start()) is granted.
        if (permissions.length > 0 &&
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connect();

        }
    }


    public Marker getMarker() {
        return mLocationMarker;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getMode() {
        return mMode;
    }

    float[] mGravity;
    float[] mGeomagnetic;
    float[] rotMat = new float[9];

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.i(TAG, "onSensorChanged - 1");
        // Readings flagged unreliable are skipped, as are readings that arrive outside driving
        // mode, for example when resetUpdater returned early and left the listener registered.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return;
        if(mMode != MODE_DRIVING) return;

        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            Logger.i(TAG, "onSensorChanged - 2");

            float[] orientation = new float[3];

            SensorManager.getRotationMatrixFromVector(rotMat, event.values);
            // AXIS_X with AXIS_Y keeps the device's own axes, so the azimuth is taken for the
            // device as it is held.
            SensorManager.remapCoordinateSystem(rotMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotMat);

            SensorManager.getOrientation(rotMat, orientation);
            // getOrientation gives the azimuth in radians from -π to π, so this value is in
            // -180..180 degrees.
            float bearing = (float)Math.toDegrees(orientation[0]); // azimuth

            Logger.i(TAG, "onSensorChanged - 3");

            // Maps the value into 0..360, for example an azimuth of -90 becomes 270.
            if(bearing < 0)
                bearing = 360+bearing;


            Location l = getLastLocation();

            // With no fix yet there is no position to centre on, so the reading is dropped.
            if(l==null)
                return;

            CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(
                            new LatLng(l.getLatitude(), l.getLongitude()),
                            22, 67, bearing));

            // A 20 ms animation lets the frequent sensor readings keep the camera turning without
            // queueing long animations.
            app.mMap.animateCamera(cam, 20, null);

            Logger.i(TAG, "onSensorChanged - 4");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
