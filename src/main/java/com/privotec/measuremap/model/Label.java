/*
 * A map text label whose state lives in a MarkerOptions object and is mirrored onto a Google Maps
 * marker. Setters change the options on the calling thread, then post a message carrying this
 * label to one handler shared by all labels on the main looper; that handler copies the value onto
 * the marker if one exists. create() and remove() pick the path: clustered labels are added to or
 * removed from app.mClusterManager and re-clustered, while the others post marker create or remove
 * messages. Icons are rendered from the title by a TextIconGenerator and cached by text and text
 * size.
 */
package com.privotec.measuremap.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.ui.TextIconGenerator;

public class Label  extends AwesomeGeometry implements ClusterItem {
    /**
     * Shared by every Label, so messages from all labels run on the main thread in the order they
     * were posted, each one carrying its label in msg.obj.
     */
    private static final AwesomeHandler handler = new AwesomeHandler();
    private static final String TAG = "Label";

    /**
     * Null until onMarkerCreated or the create message supplies one; most setters post an update
     * only while it is non-null.
     */
    private Marker marker;
    private App app;
    /**
     * Equals the parent's id when a parent is given, otherwise a new id from app.newGeoId().
     */
    private int id;

    public static final String TYPE_NORMAL_LABEL = "isNormalLabel";
    public static final String TYPE_TITLE_LABEL = "isTitleLabel";
    public static final String TYPE_POINT_DESC_LABEL = "point-description";

    private AwesomeGeometry parent;
    /**
     * Selects the cluster manager path or the direct marker path in create() and remove(); the
     * factories and the short constructor pass true.
     */
    private boolean isClustered;

    private boolean isSelected = false;

    /**
     * Last rendered icon; makeIcon returns it unchanged while the label is hidden or when the text
     * and size have not changed.
     */
    private BitmapDescriptor icon;
    /**
     * Stops create() from adding the label twice; create() and the create message set it, remove()
     * and the remove message clear it.
     */
    private boolean isCreated = false;
    public int index;

    /**
     * Message codes for AwesomeHandler; each one names the option the handler copies onto the
     * marker.
     */
    static final int MSG_SET_POSITION = 0;
    static final int MSG_SET_DRAGGABLE = 1;
    static final int MSG_SET_VISIBILITY = 2;
    static final int MSG_SET_ALPHA = 3;
    static final int MSG_UPDATE_ICON = 4;
    static final int MSG_CREATE_MARKER = 5;
    static final int MSG_REMOVE_MARKER = 6;
    static final int MSG_SHOW_INFO_WINDOW = 7;

    /**
     * Holds title, position, alpha, visibility, draggable flag and icon; the handler reads these
     * values when a message runs, not when it is posted.
     */
    private final MarkerOptions options;
    private TextIconGenerator iconGenerator;

    // caching for speedup
    private String mCurrentCreatedText;
    /**
     * Cache key for makeIcon, together with mCurrentCreatedText; -1 until the first icon is
     * rendered.
     */
    private float mCurrentTextSize = -1;

    private float distanceArea;

    /**
     * The title goes through setTitle, which renders an icon only if the options are already
     * visible; the factories build hidden options, so rendering waits until create().
     */
    public Label(App app, AwesomeGeometry parent, MarkerOptions options, TextIconGenerator tiGenerator, String type, boolean canBeClustered) {
        this.app = app;
        if (parent != null) id = parent.getId();
        else {
            id = app.newGeoId();
        }
        this.parent = parent;
        this.options = options;
        // Any snippet already in the options is replaced by the type string.
        this.options.snippet(type);
        this.iconGenerator = tiGenerator;
        this.isClustered = canBeClustered;

        setTitle(options.getTitle());
    }

    public static Label create(App app, AwesomeGeometry parent, final LatLng point, final String title, TextIconGenerator tiGenerator) {
        return create(app, parent, point.latitude, point.longitude, title, TYPE_NORMAL_LABEL, tiGenerator);
    }

    public static Label create(App app, AwesomeGeometry parent, final double latitude, final double longitude, final String title, TextIconGenerator tiGenerator) {
        return create(app, parent, latitude, longitude, title, TYPE_NORMAL_LABEL, tiGenerator);
    }

    public static Label create(App app, AwesomeGeometry parent, final LatLng point,
                                               final String text, final String type, TextIconGenerator tiGenerator) {
        return create(app, parent, point.latitude, point.longitude, text, type, tiGenerator);
    }

    public static Label create(App app, AwesomeGeometry parent, final double latitude, final double longitude,
                                               final String text, final String type, TextIconGenerator tiGenerator) {
        // Starts hidden and not draggable, with alpha taken from the "distance-alpha" preference
        // (default 200) mapped from 0..255 onto 0..1.
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .draggable(false)
                .title(text)
                .alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1))
                .visible(false)
                .snippet(type);

        // The constructor stores the type in the snippet again; the label can be clustered.
        return new Label(app, parent, options, tiGenerator, type, true);
    }

    public Label(App app, AwesomeGeometry parent, MarkerOptions options, TextIconGenerator iconGenerator)
    {
        this(app, parent, options, iconGenerator, TYPE_NORMAL_LABEL, true);
    }

    @Override
    public int getId() {
        return id;
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    public void setDraggable(boolean isDraggable) {
        options.draggable(isDraggable);

        if (marker != null)
            sendMessage(MSG_SET_DRAGGABLE);
    }

    /**
     * Visibility is stored first because create() checks isVisible(). For clustered labels,
     * remove() nulls the marker, so no visibility message follows a hide.
     */
    public void setVisible(boolean isVisible) {
        options.visible(isVisible);
        if (isVisible) {
            create();
        }
        else {
            remove();
        }
        if (marker != null)
            sendMessage(MSG_SET_VISIBILITY);
    }

    public String getTitle() {
        return options.getTitle();
    }

    /**
     * Re-setting the same title forces a new icon, since the cached size no longer matches the
     * generator's size.
     */
    public void setTextSize(int textSize) {
        iconGenerator.setTextSize(textSize);
        setTitle(getTitle());
    }

    /**
     * While hidden, returns the cached icon without rendering. If the title and generator size
     * match the last render, the cached icon is reused. Example: a label shown with "12 m" at size
     * 14 reuses its icon on setTitle("12 m"), but renders again after setTextSize(16). A null
     * bitmap or null title keeps the previous icon.
     */
    @Override
    public BitmapDescriptor makeIcon() {
        if (!isVisible()) return icon;

        if (mCurrentCreatedText != null && mCurrentCreatedText.equals(options.getTitle()) && mCurrentTextSize == iconGenerator.getTextSize()) {
            // reuse old icon.
            options.icon(icon);
            return icon;
        }

        String text = options.getTitle();
        Bitmap bitmap = iconGenerator.makeIcon(text);
        if (bitmap != null && text != null) {
            mCurrentCreatedText = text;
            mCurrentTextSize = iconGenerator.getTextSize();
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
             Logger.d(TAG, "makeIcon - (title=" + text + ";  " + icon + ")");
            options.icon(icon);
        }
        return icon;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Takes 0..255 and maps it onto 0..1, so 255 gives full opacity and 0 gives none.
     */
    public void setAlphaInt(int alpha) {
        setAlpha((float) Utils.map(alpha, 0, 255, 0, 1));
    }

    public void setAlpha(float alpha) {
        if (options != null) options.alpha(alpha);

        if (marker != null)
            sendMessage(MSG_SET_ALPHA);
    }

    public void setTitle(final String text ) {
        setTitle(text, true);
    }

    /**
     * create() passes false and renders the icon itself on the unclustered path.
     */
    public void setTitle(final String text, final boolean regenerateIcon) {
        Logger.d(TAG, "setTitle - (title=" + text + ")");
        options.title(text);
        if (regenerateIcon) updateIcon();
    }

    /**
     * Only runs for visible labels; the update message copies both the title and the icon onto the
     * marker.
     */
    public void updateIcon() {
        if (isVisible()) {
            BitmapDescriptor bd = makeIcon();
            if (bd != null) {
                options.icon(bd);
                if (marker != null)
                    sendMessage(MSG_UPDATE_ICON);
            }
        }
    }

    @Override
    public LatLng getPosition() {
        return options.getPosition();
    }

    /**
     * Set position of this Label. The marker is updated on the main thread if it exists.
     */
    public void setPosition(final LatLng position) {
        options.position(position);
        if (marker == null)
            Logger.w(TAG, "Marker is null - (title=" +  getTitle() + ")");

        sendMessage(MSG_SET_POSITION);
    }

    /**
     * If this label does not have a title, do not add. Also skip if isVisible == false.
     */
    @Override
    public void create() {
        if (getTitle() == null) return;
        options.alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1));
        setTitle(options.getTitle(), false);

        if (isVisible() && !isCreated) {
            if (isClustered) {
                if (marker == null && app.mClusterManager != null) { // nullcheck
                    app.mClusterManager.addItem(this);
                    app.cluster();
                    isCreated = true;
                    Logger.i(TAG, "create - (title=" + options.getTitle() + ")");
                }
            }
            else {
                makeIcon();
                sendMessage(MSG_CREATE_MARKER);
                isCreated = true;
                Logger.i(TAG, "create - (title=" + options.getTitle() + ")");
            }
        }
    }

    /**
     * Removes this Label from the cluster if it is clustered, otherwise removes its marker from the map.
     */
    @Override
    public void remove() {
        if (isClustered) {
            marker = null;
            if (isCreated) {
                Logger.i(TAG, "remove - (title=" + options.getTitle() + ")");
                isCreated = false;
                app.mClusterManager.removeItem(this);
                app.cluster();
            }
        }
        else {
            // Posted unconditionally; the handler checks for a marker. isCreated is cleared at
            // once, so a create() before the handler runs posts a new marker after the removal.
            isCreated = false;
            sendMessage(MSG_REMOVE_MARKER);
            Logger.i(TAG, "remove - (title=" + options.getTitle() + ")");
        }
    }


    @Override
    public AwesomeGeometry deepClone() {
        return null;
    }


    @Override
    public void loadFromDB() {
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
    }

    @Override
    public void enableSaveToDB() {

    }

    @Override
    public void disableSaveToDB() {

    }


    @Override
    public boolean saveToDB() {
        return false;
    }

    @Override
    public boolean saveToDB(boolean addUndoCheckpoint) {
        return false;
    }

    @Override
    public boolean deleteFromDB() {
        return false;
    }


    /**
     * The generator's text is the text it last rendered, which can lag the title while the label
     * is hidden.
     */
    @Override
    public String getName() {
        return iconGenerator != null? iconGenerator.getText() : toString();
    }


    @Override
    public int getType() {
        return TYPE_LABEL;
    }

    public AwesomeGeometry getParent() {
        return parent;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Static form of the 0..255 to 0..1 alpha mapping used by setAlphaInt.
     */
    public static float convertAlpha(int alpha) {
        return (float) Utils.map(alpha, 0, 255, 0, 1);
    }


    /**
     * The handler also moves the camera to the marker at the current zoom.
     */
    @Override
    public void showInfoWindow() {
        if (marker != null) {
            sendMessage(MSG_SHOW_INFO_WINDOW);
        }
    }

    @Override
    public boolean isAnimateMarker() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return options.isVisible();
    }

    @Override
    public MarkerOptions getOptions() {
        return options;
    }

    /**
     * Stores the marker made for this label so later setters can reach it.
     */
    @Override
    public void onMarkerCreated(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onMarkerDestroyed() {
        this.marker = null;
    }



    /**
     * Bound to the main looper so all marker calls run on the UI thread. Values are read from the
     * label when each message runs, so repeated posts apply the latest state.
     */
    static class AwesomeHandler extends Handler {

        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Label label = (Label) msg.obj;
            switch (msg.what) {
                case MSG_CREATE_MARKER:
                    // Skipped when a marker already exists, so repeated create messages add a
                    // single marker.
                    if (label.marker == null) {
                        label.marker = label.app.addMarker(label, label.options);
                        label.isCreated = true;
                    }
                    break;
                case MSG_REMOVE_MARKER:
                    if (label.marker != null) {
                        label.app.removeMarker(label.marker);

                        label.marker = null;
                    }
                    // Cleared even when no marker existed, so the next create() posts again.
                    label.isCreated = false;
                    break;
                case MSG_SET_ALPHA:
                    if (label.marker != null)
                        label.marker.setAlpha(label.options.getAlpha());
                    break;
                case MSG_SET_DRAGGABLE:
                    if (label.marker != null)
                        label.marker.setDraggable(label.options.isDraggable());
                    break;
                case MSG_SET_POSITION:
                    if (label.marker != null)
                        label.marker.setPosition(label.options.getPosition());
                    break;
                case MSG_SET_VISIBILITY:
                    if (label.marker != null)
                        label.marker.setVisible(label.options.isVisible());
                    break;
                case MSG_SHOW_INFO_WINDOW:
                    if (label.marker != null) {
                        label.marker.showInfoWindow();
                        // Keeps the map's current zoom level while centering on the marker.
                        label.app.focusOnPoint(label.marker.getPosition(), label.app.mMap.getCameraPosition().zoom, true);
                    }
                    break;
                case MSG_UPDATE_ICON:
                    if (label.marker != null) {
                    // The geometry is the same, but the icon might have changed
                        label.marker.setTitle(label.options.getTitle());
                        label.marker.setIcon(label.options.getIcon());
                    }
                    break;
            }
        }
    }

    private void sendMessage(int what) {
        // obtainMessage takes a pooled Message with this label as its obj.
        handler.sendMessage(handler.obtainMessage(what, this));
    }
}
