/*
 * Keeps the settings of one map ground overlay in a GroundOverlayOptions and applies them to the
 * map through a single static Handler shared by every instance. Setters update the options first
 * and, once a live overlay exists, post a message so the handler copies the new value onto it;
 * create and remove post their messages unconditionally. Because all map calls go through the
 * handler, they run on the looper of the thread where the class was first initialized, in the
 * order the messages were sent.
 */
package com.privotec.measuremap.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.InputStream;

public class AwesomeGroundOverlay {
    static final int MSG_CREATE = 0;
    static final int MSG_SET_POSITION = 1;
    static final int MSG_SET_IMAGE = 2;
    static final int MSG_SET_TRANSPARENCY = 3;
    static final int MSG_REMOVE = 4;

    /**
     * Handler's no-argument constructor binds to the current thread's looper, so the class has to
     * be first loaded on a thread that has one.
     */
    static AwesomeHandler handler = new AwesomeHandler();
    private App app = App.getInstance();

    private GroundOverlayOptions options;
    private GroundOverlay groundOverlay;

    public AwesomeGroundOverlay(double southWestLat, double southWestLon, double northEastLat, double northEastLon) {
        this(new LatLng(southWestLat, southWestLon), new LatLng(northEastLat, northEastLon));
    }

    public AwesomeGroundOverlay(LatLng southWest, LatLng northEast) {
        this(new LatLngBounds(southWest, northEast));
    }

    public AwesomeGroundOverlay(LatLngBounds bounds) {
        this(bounds, null);
    }

    public AwesomeGroundOverlay(LatLngBounds bounds, BitmapDescriptor bd) {
        // A transparency of 1.0 starts the overlay fully invisible until setTransparency lowers
        // it; the maximum z-index draws it above overlays with lower values.
        options = new GroundOverlayOptions()
                .transparency(1.0f)
                .visible(true)
                .zIndex(Integer.MAX_VALUE)
                .positionFromBounds(bounds);

        // Without a descriptor the options carry no image; setImage supplies one later.
        if (bd != null) {
            options.image(bd);
        }
    }

    public void setBounds(LatLng southWest, LatLng northEast) {
        setBounds(new LatLngBounds(southWest, northEast));
    }

    public void setBounds(LatLngBounds bounds) {
        if (bounds != null) {
            this.options.positionFromBounds(bounds);

            // Before MSG_CREATE has been handled only the options change, and the overlay is later
            // added with the stored bounds.
            if (groundOverlay != null) {
                sendMessage(MSG_SET_POSITION);
            }
        }
    }

    public LatLngBounds getBounds() {
        return options.getBounds();
    }

    public void setImage(String imagePath) {
        if (imagePath != null) {
            setImage(BitmapDescriptorFactory.fromPath(imagePath));
        }
    }

    public void setImage(InputStream imageStream) {
        if (imageStream != null) {
            // decodeStream returns null for data it cannot decode; such an image is ignored.
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            if (bitmap != null) {
                setImage(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    public void setImage(BitmapDescriptor bitmapDescriptor) {
        if (bitmapDescriptor != null) {
            options.image(bitmapDescriptor);

            if (groundOverlay != null) {
                sendMessage(MSG_SET_IMAGE);
            }
        }
    }

    public void setTransparency(float transparency) {
        options.transparency(transparency);

        if (groundOverlay != null) {
            sendMessage(MSG_SET_TRANSPARENCY);
        }
    }

    public float getTransparency() {
        return options.getTransparency();
    }

    public void create() {
        sendMessage(MSG_CREATE);
    }

    public void remove() {
        sendMessage(MSG_REMOVE);
    }

    private void sendMessage(int what) {
        // The overlay itself travels as msg.obj, so one handler serves every instance.
        handler.sendMessage(handler.obtainMessage(what, this));
    }

    static class AwesomeHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AwesomeGroundOverlay overlay = (AwesomeGroundOverlay) msg.obj;

            switch (msg.what) {
                case MSG_CREATE:
                    // A repeated create is ignored while an overlay is already on the map.
                    if (overlay.groundOverlay == null) {
                        overlay.groundOverlay = overlay.app.mMap.addGroundOverlay(overlay.options);
                    }
                    break;

                case MSG_REMOVE:
                    if(overlay.groundOverlay != null) {
                        overlay.groundOverlay.remove();
                        // Clearing the reference lets a later create add a fresh overlay.
                        overlay.groundOverlay = null;
                    }
                    break;

                case MSG_SET_IMAGE:
                    if(overlay.groundOverlay != null) {
                        overlay.groundOverlay.setImage(overlay.options.getImage());
                    }
                    break;

                case MSG_SET_POSITION:
                    // Unlike the other updates, a position change adds the overlay when none
                    // exists, e.g. when a queued remove was handled after setBounds saw a live
                    // overlay.
                    if (overlay.groundOverlay == null) {
                        overlay.groundOverlay = overlay.app.mMap.addGroundOverlay(overlay.options);
                    }

                    overlay.groundOverlay.setPositionFromBounds(overlay.options.getBounds());
                    break;

                case MSG_SET_TRANSPARENCY:
                    if(overlay.groundOverlay != null) {
                        overlay.groundOverlay.setTransparency(overlay.options.getTransparency());
                    }
                    break;
            }
        }
    }
}
