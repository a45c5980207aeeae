/*
 * An abstract map point that keeps its coordinates, altitude, description label and map marker in
 * step, and saves itself after each change. State changes first update the point's MarkerOptions,
 * then post a message to one static main-looper handler that copies the new value onto the live
 * Marker. Creating a point either hands it to the app's cluster manager or posts a create-marker
 * message, and removing it undoes whichever path was used. Most methods expect options to exist,
 * either from the constructor's init flag or from setMarkerOptions. Subclasses supply the icon,
 * the snippet and the database values.
 */
package com.privotec.measuremap.model;

import android.content.ContentValues;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;
import com.dorsadex.android.custom.LatLngInterpolator;
import com.dorsadex.android.custom.MarkerAnimation;

public abstract class BasePoint extends AwesomeGeometry implements ClusterItem {
    /**
     * Codes for AwesomeHandler. Only MSG_CREATE_MARKER acts while marker is null, and the others
     * act only once it exists. The handler reads the value from options when it runs, not when the
     * message is posted.
     */
    final static int MSG_SET_SNIPPET = 0;
    final static int MSG_SET_POSITION = 1;
    final static int MSG_SET_VISIBLE = 2;
    final static int MSG_UPDATE_ICON = 3;
    final static int MSG_SHOW_INFO_WINDOW = 4;
    final static int MSG_CREATE_MARKER = 5;
    final static int MSG_REMOVE_MARKER = 6;
    final static int MSG_SET_ALPHA = 7;

    /**
     * Sentinel altitudes: NO_FIRST_ALTITUDE only skips the lookup in the constructor, while
     * NO_ALTITUDE also clears canAltitude and so blocks every later getAltitude call.
     */
    public static final int NO_FIRST_ALTITUDE = -2;
    public static final int NO_ALTITUDE = -3;

    private static final String TAG = "BasePoint";

    protected App app;
    public MarkerOptions options;
    public Marker marker;
    public double latitude;
    public double longitude;
    public double altitude = 0;
    public AddressWorker.AwesomeAddressGetterTask addressWorker;
    public String address;
    public Label descriptionLabel;
    public String descriptionText = "";
    protected boolean isCreated = false;
    private boolean isClustered = true;
    private boolean canAltitude = true;
    public boolean showDescription;
    public boolean showInReport;
    public boolean animate;
    protected int id;
    /**
     * Passing NO_ID to the constructor makes it take a fresh id from app.newGeoId().
     */
    public static final int NO_ID = -2;
    public int index;

    protected boolean isSelected;
    protected String markerId;
    protected BitmapDescriptor icon;
    /**
     * Static, so every point posts to the same main-looper queue, and marker changes from any
     * thread run on the main thread in posting order.
     */
    private static final AwesomeHandler handler = new AwesomeHandler();
    /**
     * While false, the first setPosition call moves the point, and later calls are ignored.
     */
    protected boolean isPointSet;

    public BasePoint(App app, int id, double latitude, double longitude, double altitude, String descriptionText, boolean isPointSet, boolean init) {
        this.app = app;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.isPointSet = isPointSet;
        this.descriptionText = descriptionText;
        this.id = id == NO_ID ? app.newGeoId() : id;
        this.canAltitude = (altitude != NO_ALTITUDE);
        // Looks up altitude only for a placed point whose altitude is 0 or NaN and not a sentinel.
        // With altitude -2 no lookup starts here, but canAltitude stays true, so a later move can
        // still fetch one.
        if((int) altitude != NO_FIRST_ALTITUDE && (int) altitude != NO_ALTITUDE && isPointSet && (altitude == 0 || Double.isNaN(altitude))) getAltitude();

        // With init false, options stays null until setMarkerOptions is called.
        if (init) setDefaultOptions();
    }

    public BasePoint(App app, int id, LatLng point, boolean init) {
        this(app, id, point.latitude, point.longitude, 0, "", true, init);
    }

    protected void setDefaultOptions() {
        this.options = new MarkerOptions()
                .visible(true)
                .draggable(false)
                .position(new LatLng(this.latitude, this.longitude))
                .snippet(getSnippet());
        // Creates the description label if the point has none yet.
        this.initDescriptionLabel(this.descriptionText);
    }

    protected void initDescriptionLabel(String description) {
        initDescriptionLabel(description, this.latitude, this.longitude);
    }

    protected void initDescriptionLabel(String description, double latitude, double longitude) {
        this.descriptionText = description;
        // The label is built only once. Later calls just store the text, and the coordinates
        // passed in are ignored.
        if(this.descriptionLabel == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .draggable(true)
                    .title(description)
                    .alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1))
                    .visible(this.showDescription)
                    .snippet(Label.TYPE_POINT_DESC_LABEL);
            this.descriptionLabel = new Label(app, this, options, app.getPointDescriptionGenerator(), Label.TYPE_POINT_DESC_LABEL, true);
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Skips the work when nothing changes, and rebuilds the icon only after create has run.
        if (isSelected != this.isSelected) {
            Logger.d(TAG, "setSelected - " + isSelected);
            this.isSelected = isSelected;
            if(isCreated) updateIcon();
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * Replaces options and stamps the current snippet on them. The position is applied only if the
     * point has not been placed yet.
     */
    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
        options.snippet(this.getSnippet());
        setPosition(options.getPosition());
    }

    @Override
    public void onMarkerCreated(Marker marker) {
        this.marker = marker;
        if(marker != null) this.markerId = marker.getId();
        // Cleared after the first marker exists, so the drop animation plays only once.
        animate = false;
    }

    @Override
    public void onMarkerDestroyed() {
        marker = null;
    }

    @Override
    public BitmapDescriptor makeIcon() {
        // Cached in the field and in options, because getIcon and the MSG_UPDATE_ICON handler read
        // it from there.
        BitmapDescriptor icon = generateIcon();
        this.icon = icon;
        this.options.icon(icon);
        return icon;
    }

    @Override
    public boolean isAnimateMarker() {
        return animate;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void updateSnippet() {
        if(this.options != null) this.options.snippet(getSnippet());
        if(this.marker != null) sendMessage(MSG_SET_SNIPPET);
    }

    public void setPosition(LatLng pos) {
        // Works only once. Later moves must go through move().
        if(!this.isPointSet && pos != null) {
            this.move(pos, true);
            this.isPointSet = true;
        }
    }

    public void moveOffset(double latOffset, double longOffset, boolean updateAltitude, boolean addUndoCheckpoint) {
        // The offsets are raw degrees added to the coordinates; for example, latOffset 0.001
        // shifts the point about 111 m north.
        this.move(new LatLng(this.latitude + latOffset, this.longitude + longOffset), updateAltitude, addUndoCheckpoint);
    }

    public void moveBy(double distance, double heading, boolean updateAltitude, boolean addUndoCheckpoint) {
        this.move(SphericalUtil.computeOffset(this.latitude, this.longitude, distance, heading), updateAltitude, addUndoCheckpoint);
    }

    public void move(LatLng pos, boolean updateAltitude) {
        this.move(pos, updateAltitude, true);
    }

    public void move(LatLng pos, boolean updateAltitude, boolean addUndoCheckpoint) {
        // The old position must be read before latitude and longitude are overwritten, because the
        // label is shifted by the same distance and heading as the point. That keeps the label's
        // offset from the point.
        LatLng prevPos = this.getPosition();
        if(this.descriptionLabel != null) {
            double distance = SphericalUtil.computeDistanceBetween(prevPos, pos);
            double heading = SphericalUtil.computeHeading360(prevPos, pos);
            LatLng prevDescPos = this.getDescriptionPosition();
            LatLng newDescPos = SphericalUtil.computeOffset(prevDescPos, distance, heading);
            this.descriptionLabel.setPosition(newDescPos);
        }

        // Updated before the message is posted, so the handler reads the new position.
        this.options.position(pos);
        this.latitude = pos.latitude;
        this.longitude = pos.longitude;
        if (this.marker != null) sendMessage(MSG_SET_POSITION);
        if(updateAltitude) getAltitude();
        // The cached address belonged to the old position.
        this.address = null;
        saveToDB(addUndoCheckpoint);
    }

    public void setPointVisible(boolean visible) {
        if (this.options != null) this.options.visible(visible);
        if (this.marker != null) sendMessage(MSG_SET_VISIBLE);
        Logger.d(TAG, "setPointVisible - " + visible);
        if (visible) {
            // A point made visible for the first time is created without saving or adding an undo
            // checkpoint. An existing one gets a fresh icon and a reclustering.
            if(!this.isCreated) {
                create(true, false, false);
            } else {
                updateIcon();
                if(isClustered()) app.cluster();
            }
        } else if(isClustered()){
            app.cluster();
        }
    }

    public void updateIcon() {
        // Any exception from icon generation is printed and otherwise ignored.
        try {
            Logger.d(TAG, "updateIcon");
            if (this.options != null) this.options.icon(makeIcon());
            if (this.marker != null) sendMessage(MSG_UPDATE_ICON);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public LatLng getDescriptionPosition() {
        if(this.descriptionLabel != null) {
            return this.descriptionLabel.getPosition();
        }
        else {
            // Without a label, the description sits on the point itself.
            return new LatLng(this.latitude, this.longitude);
        }
    }

    public void setDescriptionLabelPosition(double latitude, double longitude) {
        if(this.descriptionLabel == null) {
            // A missing label is created at the given coordinates rather than at the point.
            this.initDescriptionLabel(this.descriptionText, latitude, longitude);
        } else {
            this.descriptionLabel.setPosition(new LatLng(latitude, longitude));
        }
        this.saveToDB();
    }

    public void setDescriptionVisible(boolean show) {
        this.showDescription = show;
        // Makes sure a label exists before its visibility is set.
        if(this.descriptionLabel == null) {
            this.initDescriptionLabel(this.descriptionText, this.latitude, this.longitude);
        }
        this.descriptionLabel.setVisible(show);
        this.saveToDB();
    }

    public void setDescription(String desc) {
        setDescription(desc, true);
    }

    public void setDescription(String desc, boolean updateIcon) {
        this.descriptionText = desc;
        if(this.descriptionLabel != null) this.descriptionLabel.setTitle(desc, updateIcon);
        // Passes false as the undo-checkpoint flag, so a text change saves without a checkpoint.
        this.saveToDB(false);
    }

    public String getDescription() {
        return this.descriptionText;
    }

    @Override
    public void showInfoWindow() {
        // The handler also pans the camera to the point before opening the window.
        if (this.marker != null) sendMessage(MSG_SHOW_INFO_WINDOW);
    }

    public boolean equals(LatLng point) {
        return equals(point.latitude, point.longitude);
    }

    public boolean equals(double lat, double lng) {
        // Exact double comparison with no tolerance: 10.0 and 10.0000001 count as different.
        return this.latitude == lat && this.longitude == lng;
    }

    @Override
    public void create() {
        create(true, true, true);
    }

    public void create(boolean makeIcon) {
        create(makeIcon, true, true);
    }

    /**
     * Order: icon, options position, label, then marker. The isCreated guard stops a second add,
     * and a hidden point stays uncreated until setPointVisible(true).
     */
    public void create(boolean makeIcon, boolean save, boolean addUndoCheckpoint) {

        Logger.d(TAG, "create - makeIcon=" + makeIcon + "; save=" + save + "; addUndoCheckpoint=" + addUndoCheckpoint);
        if(makeIcon) updateIcon();
        if (this.options != null) this.options.position(getPosition());
        Logger.i(TAG, "here's the loaded altitude: " + this.altitude);
        this.initDescriptionLabel(descriptionText);
        if(descriptionLabel != null) this.descriptionLabel.create();
        if (this.marker == null && !isCreated && isVisible()) {
            // Clustered points are drawn by the cluster manager, while others get their own marker
            // on the main thread.
            if (isClustered() && app.mClusterManager != null) {
                app.mClusterManager.addItem(this);
                app.cluster();
            } else {
                sendMessage(MSG_CREATE_MARKER);
            }

            isCreated = true;
        }
        if(save) saveToDB(addUndoCheckpoint);
    }

    @Override
    public void remove() {
        // Removes the label first, then the point.
        if(this.descriptionLabel != null) this.descriptionLabel.remove();
        removePoint();
    }

    public void removePoint() {
        // For clustered points the cluster manager owns the marker, so only the reference is
        // cleared here. Without a cluster manager the marker was added straight on the map.
        boolean inCluster = isClustered() && app.mClusterManager != null;
        if(inCluster) marker = null;
        Logger.d(TAG, "removePoint");
        if (isCreated) {
            if (inCluster) {
                app.mClusterManager.removeItem(this);
                app.cluster();
            } else {
                sendMessage(MSG_REMOVE_MARKER);
            }
            // Reset so a later create can add the point again.
            isCreated = false;
        }
        // Deletes the point from the database even if it was never created.
        this.deleteFromDB();
    }

    // Drops the marker in from the top edge of the screen to its position
    private void animateMarker(final Marker marker) {
        if (marker != null) {
            // Starts at the marker's screen x and y = 0, then interpolates linearly back to the
            // real position over 500 ms.
            Projection proj = app.mMap.getProjection();
            LatLng markerLatLng = marker.getPosition();
            Point startPoint = proj.toScreenLocation(markerLatLng);
            LatLng startLatLng = proj.fromScreenLocation(new Point(startPoint.x, 0));
            marker.setPosition(startLatLng);
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
            long duration = 500;
            MarkerAnimation.animateMarker(marker, markerLatLng, latLngInterpolator, duration);
        }
    }

    public boolean isClustered() {
        return isClustered;
    }

    public void setClustered(boolean clustered) {
        isClustered = clustered;
    }

    protected void getAltitude() {
        // Starts only when canAltitude allows it, and the result arrives asynchronously.
        if(this.canAltitude) AltitudeGetter.getAltitudeAsync(this);
    }

    @Override
    public boolean isVisible() {
        // Reads options, so it needs options to be set.
        return options.isVisible();
    }

    @Override
    public MarkerOptions getOptions() {
        return options;
    }

    public abstract ContentValues toContentValues(ContentValues data);
    protected abstract BitmapDescriptor generateIcon();
    protected abstract String getSnippet();

    public double distanceTo(BasePoint point) {
        // Returns 0 for a null point, which matches the result for a point at the same place.
        if (point != null) {
            return SphericalUtil.computeDistanceBetween(latitude, longitude, point.latitude, point.longitude);
        }
        return 0;
    }

    protected void sendMessage(int what) {
        // The point travels as msg.obj, and the handler reads its current state from there.
        handler.sendMessage(handler.obtainMessage(what, this));
    }

    /**
     * Sets a ready-made icon and skips generateIcon.
     */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        this.options.icon(icon);
        if(this.marker != null) sendMessage(MSG_UPDATE_ICON);
    }

    public void setAlpha(float alpha) {
        this.options.alpha(alpha);
        if (this.marker != null) sendMessage(MSG_SET_ALPHA);
    }

    @Override
    public String toString() {
        return "(" + this.latitude + "," + this.longitude + ")";
    }

    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BasePoint p = (BasePoint) msg.obj;
            // Updates that arrive while marker is null are dropped. Their values stay in options
            // and are used when the marker is created.
            if(p.marker != null) {
                switch (msg.what) {
                    case MSG_UPDATE_ICON:
                        // The icon is applied only to a visible marker.
                        if (p.marker.isVisible()) p.marker.setIcon(p.options.getIcon());
                        break;
                    case MSG_SET_POSITION:
                        p.marker.setPosition(p.options.getPosition());
                        break;
                    case MSG_SHOW_INFO_WINDOW:
                        p.app.mMap.animateCamera(CameraUpdateFactory.newLatLng(p.getPosition()));
                        p.marker.showInfoWindow();
                        break;
                    case MSG_SET_ALPHA:
                        p.marker.setAlpha(p.options.getAlpha());
                        break;
                    case MSG_SET_VISIBLE:
                        p.marker.setVisible(p.options.isVisible());
                        break;
                    case MSG_REMOVE_MARKER:
                        p.marker.remove();
                        // Cleared so a later MSG_CREATE_MARKER can add a new marker.
                        p.marker = null;
                        break;
                    case MSG_SET_SNIPPET:
                        p.marker.setSnippet(p.options.getSnippet());
                        break;
                }
            } else {
                if (msg.what == MSG_CREATE_MARKER) {
                    // The new marker is stored on the point, and an animate flag set beforehand
                    // makes it drop in from the top.
                    Marker marker = p.app.addMarker(p, p.options);
                    p.marker = marker;
                    if(p.animate) p.animateMarker(marker);
                }
            }
        }
    }
}
