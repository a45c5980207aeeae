/*
 * Holds one GoogleMap and forwards each call to it unchanged, with the same arguments and return
 * value. Every method declares the checked RemoteException, so callers must catch or rethrow it
 * even though each body is a single delegation. The map is set once in the constructor and never
 * replaced; a null map is accepted there and fails only on the first call. State set through this
 * class, such as listeners, map type or padding, lives on the wrapped map and is visible to anyone
 * else holding it.
 */
package com.privotec.measuremap.custom;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class AwesomeMap {

    private GoogleMap mMap;

    public AwesomeMap(GoogleMap googleMap) {
        this.mMap = googleMap;
    }

    public CameraPosition getCameraPosition() throws RemoteException {
        return mMap.getCameraPosition();
    }

    public float getMaxZoomLevel() throws RemoteException {
        return mMap.getMaxZoomLevel();
    }

    public float getMinZoomLevel() throws RemoteException {
        return mMap.getMinZoomLevel();
    }

    /**
     * moveCamera jumps at once; the animateCamera forms below move gradually, optionally with a
     * duration in milliseconds and a callback that reports finish or cancel.
     */
    public void moveCamera(CameraUpdate cameraUpdate) throws RemoteException {
        mMap.moveCamera(cameraUpdate);
    }

    public void animateCamera(CameraUpdate cameraUpdate) throws RemoteException {
        mMap.animateCamera(cameraUpdate);
    }

    public void animateCamera(CameraUpdate cameraUpdate, GoogleMap.CancelableCallback callback) throws RemoteException {
        mMap.animateCamera(cameraUpdate, callback);
    }

    public void animateCamera(CameraUpdate cameraUpdate, int durationMs, GoogleMap.CancelableCallback callback) throws RemoteException {
        mMap.animateCamera(cameraUpdate, durationMs, callback);
    }

    /**
     * Halts a running camera animation; a pending CancelableCallback is told it was cancelled.
     */
    public void stopAnimation() throws RemoteException {
        mMap.stopAnimation();
    }

    /**
     * Each add method returns the created shape, marker or overlay, which is the handle for later
     * updates or removal.
     */
    public Polyline addPolyline(PolylineOptions polylineOptions) throws RemoteException {
        return mMap.addPolyline(polylineOptions);
    }

    public Polygon addPolygon(PolygonOptions polygonOptions) throws RemoteException {
        return mMap.addPolygon(polygonOptions);
    }

    public Circle addCircle(CircleOptions circleOptions) throws RemoteException {
        return mMap.addCircle(circleOptions);
    }

    public Marker addMarker(MarkerOptions markerOptions) throws RemoteException {
        return mMap.addMarker(markerOptions);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions groundOverlayOptions) throws RemoteException {
        return mMap.addGroundOverlay(groundOverlayOptions);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions tileOverlayOptions) throws RemoteException {
        return mMap.addTileOverlay(tileOverlayOptions);
    }

    /**
     * Removes every marker, shape and overlay added through the add methods.
     */
    public void clear() throws RemoteException {
        mMap.clear();
    }

    public int getMapType() throws RemoteException {
        return mMap.getMapType();
    }

    /**
     * Takes one of the GoogleMap.MAP_TYPE constants.
     */
    public void setMapType(int type) throws RemoteException {
        mMap.setMapType(type);
    }

    public boolean isTrafficEnabled() throws RemoteException {
        return mMap.isTrafficEnabled();
    }

    public void setTrafficEnabled(boolean enabled) throws RemoteException {
        mMap.setTrafficEnabled(enabled);
    }

    public boolean isIndoorEnabled() throws RemoteException {
        return mMap.isIndoorEnabled();
    }

    /**
     * Unlike the other setters this one returns a boolean, passed back unchanged from the map,
     * reporting whether indoor maps could be enabled.
     */
    public boolean setIndoorEnabled(boolean enabled) throws RemoteException {
        return mMap.setIndoorEnabled(enabled);
    }

    public boolean isMyLocationEnabled() throws RemoteException {
        return mMap.isMyLocationEnabled();
    }

    /**
     * Turning on the my-location layer requires location permission at runtime.
     */
    public void setMyLocationEnabled(boolean enabled) throws RemoteException {
        mMap.setMyLocationEnabled(enabled);
    }

    /**
     * Can return null before the map has a location fix.
     */
    public Location getMyLocation() throws RemoteException {
        return mMap.getMyLocation();
    }

    public void setLocationSource(LocationSource source) throws RemoteException {
        mMap.setLocationSource(source);
    }

    public UiSettings getUiSettings() throws RemoteException {
        return mMap.getUiSettings();
    }

    /**
     * A Projection reflects the camera at the moment it is fetched, so fetch a new one after the
     * camera moves.
     */
    public Projection getProjection() throws RemoteException {
        return mMap.getProjection();
    }

    /**
     * Each listener setter keeps a single listener on the map, replacing the previous one; passing
     * null removes it.
     */
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) throws RemoteException {
        mMap.setOnCameraChangeListener(listener);
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) throws RemoteException {
        mMap.setOnMapClickListener(listener);
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) throws RemoteException {
        mMap.setOnMapLongClickListener(listener);
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) throws RemoteException {
        mMap.setOnMarkerClickListener(listener);
    }

    public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) throws RemoteException {
        mMap.setOnMarkerDragListener(listener);
    }

    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) throws RemoteException {
        mMap.setOnInfoWindowClickListener(listener);
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) throws RemoteException {
        mMap.setInfoWindowAdapter(adapter);
    }

    public void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) throws RemoteException {
        mMap.setOnMyLocationChangeListener(listener);
    }

    public void setOnMyLocationButtonClickListener(GoogleMap.OnMyLocationButtonClickListener listener) throws RemoteException {
        mMap.setOnMyLocationButtonClickListener(listener);
    }

    public void snapshot(GoogleMap.SnapshotReadyCallback callback) throws RemoteException {
        mMap.snapshot(callback);
    }

    /**
     * The second form renders into the supplied bitmap instead of allocating a new one.
     */
    public void snapshot(GoogleMap.SnapshotReadyCallback callback, Bitmap bitmap) throws RemoteException {
        mMap.snapshot(callback, bitmap);
    }

    /**
     * Padding is in pixels and shifts the map's controls and camera center inward.
     */
    public void setPadding(int left, int top, int right, int bottom) throws RemoteException {
        mMap.setPadding(left, top, right, bottom);
    }

    public boolean isBuildingsEnabled() throws RemoteException {
        return mMap.isBuildingsEnabled();
    }

    public void setBuildingsEnabled(boolean enabled) throws RemoteException {
        mMap.setBuildingsEnabled(enabled);
    }

    /**
     * The callback fires once the map has finished rendering.
     */
    public void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) throws RemoteException {
        mMap.setOnMapLoadedCallback(callback);
    }

    public IndoorBuilding getFocusedBuilding() throws RemoteException {
        return mMap.getFocusedBuilding();
    }

    public void setOnIndoorStateChangeListener(GoogleMap.OnIndoorStateChangeListener listener) throws RemoteException {
        mMap.setOnIndoorStateChangeListener(listener);
    }

    public void setContentDescription(String description) throws RemoteException {
        mMap.setContentDescription(description);
    }
}
