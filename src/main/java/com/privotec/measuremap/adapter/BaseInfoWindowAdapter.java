/*
 * Builds the custom Google Maps info windows for three kinds of map items: pins that belong to a
 * polygon, polygon labels and spots. It wires each window's buttons to dialogs, activities and
 * local broadcasts. getInfoWindow resolves the tapped marker to its item, clears the current point
 * and polygon, and hands off to one of three initializers. Each initializer inflates its layout
 * once, reuses it while the same kind is shown again, and drops every cached window when the kind
 * changes. Addresses come from a cache or from a background task, which writes the result into the
 * window and calls showInfoWindow to redraw it; doNextAddressGetter stops that redraw from
 * starting another lookup.
 */
package com.privotec.measuremap.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AddressGetter;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.fragments.PolygonSetupDialogFragment;
import com.privotec.measuremap.fragments.SpotIconPicker;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.main.ElevationProfileActivity;
import com.privotec.measuremap.main.PolygonInfoActivity;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.rey.material.widget.Switch;
import com.dorsadex.android.custom.OnInfoWindowElemTouchListener;

import java.text.NumberFormat;
import java.util.Locale;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * Subclasses get the three initializers and the shared view, listener and state fields. Only one
 * info window kind is live at a time, and many fields are rebound to whichever layout was inflated
 * last.
 */
public abstract class BaseInfoWindowAdapter implements GoogleMap.InfoWindowAdapter,
        View.OnClickListener  {

    /**
     * Log tag; getInfoContents uses it.
     */
    protected static final String TAG = "AwesomeInfoWindowAdapter";

    /**
     * At most one of these three is non-null after an initializer runs, because switching kind
     * nulls all three before the new layout is inflated.
     */
    protected View polyInfoWindow;
    protected View pinInfoWindow;
    protected View spotInfoWindow;
    /**
     * These polygon views are looked up only when the poly layout is inflated, so they point into
     * the current polyInfoWindow.
     */
    protected TextView polyTitle;
    protected TextView polyArea;
    protected TextView polyPerimeter;
    private ImageButton polyInfoBtn;
    protected ImageButton polyElevation;
    protected ImageButton polySettings;
    protected ImageButton btnEdit;
    protected ImageButton polyLock;
    protected ImageButton btnRemove;
    protected ImageButton btnSpotIcon;

    /**
     * Pin and spot layouts share view ids, so pinLat, pinLon, pinAlt, pinAddress, pinSystem and
     * pinDescription point into whichever of the two was inflated last. pinNumber and pinAngle are
     * looked up only in the pin layout.
     */
    protected TextView pinNumber;
    protected TextView pinLat;
    protected TextView pinLon;
    protected TextView pinAlt;
    protected TextView pinAngle;
    protected TextView pinDescription;
    protected TextView pinAddress;

    protected ImageButton pinShowDirections;
    protected ImageButton pinStreetView;

    protected TextView pinSystem;

    /**
     * The same activity is stored twice, once as the activity and once as the settings
     * communicator.
     */
    protected BaseMainActivity activity;
    protected App app;
    protected ActivitySettingsCommunicator ac;
    /**
     * Marker whose window was last requested. getInfoWindow compares its id to decide whether a
     * fresh address lookup is allowed, and the dialogs and the address task call showInfoWindow on
     * it to redraw.
     */
    protected Marker currentMarker = null;
    /**
     * currentPolygon and currentPoint are cleared in getInfoWindow and then set by the matching
     * initializer. Button actions and dialogs read them when they fire, not when they are created.
     */
    protected AwesomePolygon currentPolygon;
    protected BasePoint currentPoint = null;
    /**
     * Becomes true when a different marker (or the first one) is shown. It becomes false on a
     * cache hit or after a lookup finishes, so the redraw that follows a lookup does not start a
     * new one.
     */
    protected boolean doNextAddressGetter;
    /**
     * At most one lookup is kept here; a new lookup cancels the previous one with interruption
     * first.
     */
    protected AddressGetterTask mAddressGetter;
    protected MapWrapperLayout mapWrapperLayout;
    protected Locale mLocale;

    /**
     * One shared formatter. Its maximum fraction digits are changed by the coordinate display and
     * stay changed for the next window that uses it.
     */
    protected NumberFormat nf;

    /**
     * The listener fields are reassigned each time a layout is inflated. After a kind switch,
     * editListener, removeListener, streetViewListener and pinAddressListener belong to the new
     * layout's buttons.
     */
    protected OnInfoWindowElemTouchListener pinAddressListener;
    protected OnInfoWindowElemTouchListener streetViewListener;
    protected OnInfoWindowElemTouchListener polyInfoListener;
    protected OnInfoWindowElemTouchListener polyElevationListener;
    protected OnInfoWindowElemTouchListener polySettingsListener;
    protected OnInfoWindowElemTouchListener editListener;
    protected OnInfoWindowElemTouchListener polyLockListener;
    protected OnInfoWindowElemTouchListener removeListener;
    protected OnInfoWindowElemTouchListener spotIconListener;

    /**
     * Windows start uninflated, so the first getInfoWindow call inflates whichever layout it
     * needs.
     */
    public BaseInfoWindowAdapter(BaseMainActivity mainActivity, MapWrapperLayout mapWrapperLayout) {
        this.app = App.getInstance();
        this.activity = mainActivity;
        this.ac = mainActivity;
        this.mapWrapperLayout = mapWrapperLayout;
        this.pinInfoWindow = null;
        this.polyInfoWindow = null;
        // The formatter follows App.currentLocale for digits and grouping. The geocoder locale
        // below comes from the activity's resource configuration instead.
        nf =  NumberFormat.getNumberInstance(App.currentLocale);
        nf.setMaximumFractionDigits(4);
        // Passed to AddressGetter.getAddress by the address task.
        mLocale = mainActivity.getResources().getConfiguration().locale;
    }

    /**
     * Returns the polygon window for a label marker, or null when poly is null. Returning null
     * lets Google Maps fall back to getInfoContents and then to its default window.
     */
    protected View initializePolyWindow(AwesomePolygon poly, Marker marker) {

        // A pin or spot window is cached, so all caches are dropped and the poly layout is
        // inflated fresh below. If only a poly window is cached, it is kept and reused.
        if (this.spotInfoWindow != null  || this.pinInfoWindow != null) {
            this.spotInfoWindow = null;
            this.pinInfoWindow = null;
            this.polyInfoWindow = null;
        }
        // This is set before the inflate block because the button listeners read currentPolygon at
        // click time.
        this.currentPolygon = poly;

        // Views and listeners are created only on first inflation. Later calls for another polygon
        // only rebind text and the marker below.
        if (this.polyInfoWindow == null) {

            this.polyInfoWindow =
                    activity.getLayoutInflater().inflate(R.layout.marker_info_window_poly,
                            null);

            this.polyTitle = (TextView) this.polyInfoWindow.findViewById(R.id.info_poly_title);
            this.polyArea = (TextView) this.polyInfoWindow.findViewById(R.id.info_poly_area);
            this.polyPerimeter = (TextView) this.polyInfoWindow.findViewById(R.id.info_poly_perimeter);
            this.polyInfoBtn = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_info);
            this.polyElevation = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_elevation);
            this.polySettings = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_settings);
            this.btnEdit = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_edit);
            this.polyLock = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_lock);
            this.btnRemove = (ImageButton) this.polyInfoWindow.findViewById(R.id.info_poly_remove);

            // Each listener gets the app, its button and two drawables (light and blue).
            // onClickConfirmed receives the marker passed through setMarker.
            polySettingsListener = new OnInfoWindowElemTouchListener(app, polySettings,
                    R.drawable.ic_settings_light,
                    R.drawable.ic_settings_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showPolygonSetup();
                }
            };

            polyElevationListener = new OnInfoWindowElemTouchListener(app, polyElevation,
                    R.drawable.ic_elevation_light,
                    R.drawable.ic_elevation_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    // Without a polygon nothing happens. Free versions get the upgrade dialog with
                    // the elevation description instead of the profile.
                    if (currentPolygon != null) {
                        if (Utils.hasProVersion()) {
                            ElevationProfileActivity.showElevationProfile(app, currentPolygon.getId());
                        } else {
                            Utils.showUpgradeToProDialog(activity, app.getString(R.string.elevation_profile_desc));
                        }
                    }
                }
            };

            polyInfoListener = new OnInfoWindowElemTouchListener(app, polyInfoBtn,
                    R.drawable.ic_about_light,
                    R.drawable.ic_about_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    PolygonInfoActivity.showPolygonInfo(app, currentPolygon.getId());
                }
            };

            editListener = new OnInfoWindowElemTouchListener(app, btnEdit,
                    R.drawable.ic_edit_light,
                    R.drawable.ic_edit_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showPolygonDescriptionDialog();
                }
            };

            // The icon shows an unlocked padlock. Tapping it unlocks and reopens the current
            // polygon and switches the crosshair to a mode that fits its shape.
            polyLockListener = new OnInfoWindowElemTouchListener(app, polyLock,
                    R.drawable.ic_unlocked_light,
                    R.drawable.ic_unlocked_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    if (currentPolygon != null) {
                        currentPolygon.setLocked(false, false);
                        currentPolygon.setClosed(false);
                        // The crosshair request and the sound request both go through
                        // LocalBroadcastManager, so only receivers registered in this process get
                        // them.
                        Intent i = new Intent("com.privotec.measuremappro.action.CHANGE_CROSSHAIR_MODE");
                        // pick the crosshair mode that matches the polygon's shape
                        if (currentPolygon.getShape() == AwesomePolygon.SHAPE_RECTANGLE) {
                            // Rectangles and circles get their own shape modes. Any other shape
                            // falls back to OP_ADD.
                            i.putExtra("/crosshairMode", Constants.CrosshairOp.OP_SHAPE_RECTANGLE);
                        } else if (currentPolygon.getShape() == AwesomePolygon.SHAPE_CIRCLE) {
                            i.putExtra("/crosshairMode", Constants.CrosshairOp.OP_SHAPE_CIRCLE);
                        } else {
                            i.putExtra("/crosshairMode", Constants.CrosshairOp.OP_ADD);
                        }
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                        Intent iSound = new Intent("com.privotec.measuremappro.action.PLAY_SOUND");
                        // The sound is passed as a raw resource id.
                        iSound.putExtra("/soundType", R.raw.doorlock);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(iSound);
                    }
                }
            };

            removeListener = new OnInfoWindowElemTouchListener(app, btnRemove,
                    R.drawable.ic_trash_light,
                    R.drawable.ic_trash_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showDeletePolygonDialog();
                }
            };

            // Every button also gets this adapter as its click listener, but onClick is empty. The
            // actions run from the touch listeners' onClickConfirmed.
            this.polyElevation.setOnClickListener(this);
            this.polySettings.setOnClickListener(this);
            this.btnEdit.setOnClickListener(this);
            this.polyLock.setOnClickListener(this);
            this.btnRemove.setOnClickListener(this);

            // polyInfoBtn gets only a touch listener, with no click listener.
            this.polyInfoBtn.setOnTouchListener(this.polyInfoListener);
            this.polyElevation.setOnTouchListener(this.polyElevationListener);
            this.polySettings.setOnTouchListener(this.polySettingsListener);
            this.btnEdit.setOnTouchListener(this.editListener);
            this.polyLock.setOnTouchListener(this.polyLockListener);
            this.btnRemove.setOnTouchListener(this.removeListener);
        }

        View rv = null;
        // When poly is null the view stays inflated but unbound, and null is returned.
        if (currentPolygon != null) {

            // Registers this marker and view with the wrapper layout, so touches on the drawn
            // window can reach the button listeners.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, this.polyInfoWindow);

            this.polyTitle.setText(currentPolygon.title);
            this.polyArea.setText(this.app.getAreaString(currentPolygon.area));
            this.polyPerimeter.setText(this.app.getIntermediateDistanceString((float) currentPolygon.getPerimeter()));

            //setup listeners
            this.polyLockListener.setMarker(marker);
            // Each listener needs the marker each time, because the listeners outlive a single
            // marker when the window is reused.
            this.editListener.setMarker(marker);
            this.polyInfoListener.setMarker(marker);
            this.polyElevationListener.setMarker(marker);
            this.polySettingsListener.setMarker(marker);
            this.removeListener.setMarker(marker);

            rv = this.polyInfoWindow;
        }
        return rv;
    }

    /**
     * Initialize pin info window
     */
    protected View initializePinWindow(Marker marker, AwesomePoint aPoint, final AwesomePolygon polygon) {
        // Returns the pin window filled for aPoint. polygon must be non-null because its point
        // count is read below. getInfoWindow only calls this when the parent has at least two
        // points.
        if (this.spotInfoWindow != null  || this.polyInfoWindow != null) {
            this.spotInfoWindow = null;
            this.pinInfoWindow = null;
            this.polyInfoWindow = null;
        }
        // Three of the pin buttons get actions, and the pin layout has no remove button.
        if (this.pinInfoWindow == null) {

            this.pinInfoWindow = activity.getLayoutInflater().inflate(R.layout.marker_info_window_pin, null);

            this.pinNumber = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_number);
            this.pinLat = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_lat_value);
            this.pinLon = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_lon_value);
            this.pinAlt = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_alt_value);
            this.pinAngle = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_angle_value);
            this.pinAddress = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_address_tv);
            this.pinSystem = (TextView) this.pinInfoWindow.findViewById(R.id.pin_info_system_tv);
            this.pinDescription = (TextView) this.pinInfoWindow.findViewById(R.id.info_pin_desc);
            this.btnEdit = (ImageButton) this.pinInfoWindow.findViewById(R.id.info_pin_edit_ib);
            this.pinStreetView = (ImageButton) this.pinInfoWindow.findViewById(R.id.info_pin_street_view);
            this.pinShowDirections = (ImageButton) this.pinInfoWindow.findViewById(R.id.info_pin_directions);

            streetViewListener = new OnInfoWindowElemTouchListener(app, pinStreetView,
                    R.drawable.ic_streetview_light,
                    R.drawable.ic_streetview_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    Utils.showStreetView(activity, marker.getPosition());
                }
            };

            editListener = new OnInfoWindowElemTouchListener(app, btnEdit,
                    R.drawable.ic_edit_light,
                    R.drawable.ic_edit_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showPinEditDescription();
                }
            };

            // Attached to the directions button. It opens Google Maps with the point's stored
            // address and the marker position, and does nothing when no point is current.
            pinAddressListener = new OnInfoWindowElemTouchListener(app, pinShowDirections,
                    R.drawable.ic_location_directions_light,
                    R.drawable.ic_location_directions_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    if (currentPoint != null) {
                        Utils.showInGoogleMaps(activity, currentPoint.address, marker.getPosition());
                    }
                }
            };
            //listeners
            this.pinStreetView.setOnClickListener(this);
            this.btnEdit.setOnClickListener(this);
            this.pinShowDirections.setOnClickListener(this);

            this.pinStreetView.setOnTouchListener(streetViewListener);
            this.btnEdit.setOnTouchListener(editListener);
            this.pinShowDirections.setOnTouchListener(pinAddressListener);
        }
        // This is set after the inflate block and before any binding, so the edit and directions
        // actions refer to this pin.
        currentPoint = aPoint;
        mapWrapperLayout.setMarkerWithInfoWindow(marker, this.pinInfoWindow);

        this.streetViewListener.setMarker(marker);
        this.pinAddressListener.setMarker(marker);
        this.editListener.setMarker(marker);

        // The index is shown as plain string concatenation, without the formatter.
        this.pinNumber.setText(""+aPoint.getIndex());
        // The altitude is passed as a float with a precision argument of 4.
        this.pinAlt.setText(""+app.getIntermediateDistanceString((float)aPoint.altitude, 4));

        // The display unit is read from private preferences on every call, with 0 as the default.
        // If the stored value matches no case, the coordinate and system fields keep their
        // previous text.
        switch (app.privatePrefs.getInt("coordinate-unit", 0)) {
            case Constants.CoordinateUnit.UNIT_DECIMAL: //degrees decimal
                // Decimal degrees allow up to 8 fractional digits. With an English locale,
                // 48.1234567891 is rounded half-even to "48.12345679".
                nf.setMaximumFractionDigits(8);
                pinLat.setText("" + nf.format(aPoint.latitude));
                pinLon.setText("" + nf.format(aPoint.longitude));
                pinSystem.setText("DEC");
                break;
            // DMS and DM text comes from Utils and does not touch nf.
            case Constants.CoordinateUnit.UNIT_DMS: //degrees. minutes. seconds.
                pinLat.setText(Utils.decimalToDMS(aPoint.latitude));
                pinLon.setText(Utils.decimalToDMS(aPoint.longitude));
                pinSystem.setText("DMS");
                break;
            case Constants.CoordinateUnit.UNIT_DM: //degrees. minutes.
                pinLat.setText(Utils.decimalToDM(aPoint.latitude));
                pinLon.setText(Utils.decimalToDM(aPoint.longitude));
                pinSystem.setText("DM");
                break;
            case Constants.CoordinateUnit.UNIT_UTM: //UTM
                // The datum index picks matching entries from two parallel ellipsoid arrays:
                // equatorial radius and eccentricity squared. A stored index past their length
                // would throw.
                nf.setMaximumFractionDigits(4);
                int dIndex = app.privatePrefs.getInt("utm-datum-index", 0);
                UTMRef utm = Utils.toUTMRef(aPoint.getPosition(), Constants.Ellipsoide.EQUATORIAL_RADIUS[dIndex],
                        Constants.Ellipsoide.ECCENTRICITY_SQUARED[dIndex]);
                // In UTM the lat field shows easting and the lon field shows northing, followed by
                // two spaces and the zone number and letter. For example, an easting of 500000.5
                // shows as "500,000.5" with an English locale.
                pinLat.setText("" + nf.format(utm.getEasting()));
                pinLon.setText(nf.format(utm.getNorthing()) + "  " + utm.getLngZone() + utm.getLatZone());
                pinSystem.setText("UTM");
                break;
            // Converts through jcoord's LatLng to an Ordnance Survey grid reference and shows
            // easting and northing, each with up to 4 fractional digits.
            case Constants.CoordinateUnit.UNIT_OS: //OS
                nf.setMaximumFractionDigits(4);
                LatLng pOs = new LatLng(aPoint.latitude, aPoint.longitude);
                OSRef osRef = pOs.toOSRef();
                pinLat.setText("" + nf.format(osRef.getEasting()));
                pinLon.setText("" + nf.format(osRef.getNorthing()));
                pinSystem.setText("OS");
                break;
        }

        // With fewer than two points the angle has no meaning, so dashes are shown.
        if (polygon.points.size() > 1) {
            this.pinAngle.setText(aPoint.getAngle() + "\u00b0");
        } else {
            this.pinAngle.setText("---");
        }

        // get address if needed
        this.pinDescription.setText(aPoint.getDescription());
        // A cached address is shown at once and also copied onto the point. Clearing
        // doNextAddressGetter stops the background lookup on later redraws of this marker.
        String address = AddressGetter.getAddressFromCache(aPoint.latitude, aPoint.longitude);
        if (address != null) {
            aPoint.address = address;
            doNextAddressGetter = false;
            this.pinAddress.setTextColor(app.themeColor);
            this.pinAddress.setText(aPoint.address);
        } else {
            // On a cache miss a lookup starts only if this marker was newly selected. On the
            // redraw that follows a finished lookup, the reused view keeps whatever text the task
            // wrote, such as the red no-address text.
            if (doNextAddressGetter) {

                // Cancels with interruption so an older lookup cannot race the new one for the
                // shared pinAddress view.
                if (mAddressGetter != null) {
                    mAddressGetter.cancel(true);
                    mAddressGetter = null;
                }

                mAddressGetter = new AddressGetterTask();
                mAddressGetter.execute(aPoint);
            }
        }
        return this.pinInfoWindow;
    }

    /**
     * Same pattern as the pin window, but with a spot layout that adds an icon and a remove
     * button. Spots show no index and no angle.
     */
    private View initializeSpotWindow(Marker marker, Spot spot) {
        // A poly or pin window is cached, so all caches are dropped and the spot layout is
        // inflated fresh.
        if (this.polyInfoWindow != null || this.pinInfoWindow != null) {
            this.spotInfoWindow = null;
            this.pinInfoWindow = null;
            this.polyInfoWindow = null;
        }
        if (this.spotInfoWindow == null) {

            this.spotInfoWindow = activity.getLayoutInflater().inflate(R.layout.marker_info_window_spot, null);

            this.pinLat = (TextView) this.spotInfoWindow.findViewById(R.id.info_pin_lat_value);
            this.pinLon = (TextView) this.spotInfoWindow.findViewById(R.id.info_pin_lon_value);
            this.pinAlt = (TextView) this.spotInfoWindow.findViewById(R.id.info_pin_alt_value);
            this.pinAddress = (TextView) this.spotInfoWindow.findViewById(R.id.info_pin_address_tv);
            this.pinSystem = (TextView) this.spotInfoWindow.findViewById(R.id.pin_info_system_tv);
            this.pinDescription = (TextView) this.spotInfoWindow.findViewById(R.id.info_pin_desc);
            this.btnEdit = (ImageButton) this.spotInfoWindow.findViewById(R.id.info_pin_edit_ib);
            this.pinStreetView = (ImageButton) this.spotInfoWindow.findViewById(R.id.info_pin_street_view);
            this.pinShowDirections = (ImageButton) this.spotInfoWindow.findViewById(R.id.info_pin_directions);
            this.btnSpotIcon = (ImageButton) this.spotInfoWindow.findViewById(R.id.info_spot_icon);
            this.btnRemove = (ImageButton) this.spotInfoWindow.findViewById(R.id.info_spot_remove);

            // On this layout the remove button deletes the spot, not a polygon.
            this.removeListener = new OnInfoWindowElemTouchListener(app, btnRemove,
                    R.drawable.ic_trash_light,
                    R.drawable.ic_trash_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showDeleteSpotDialog();
                }
            };

            this.streetViewListener = new OnInfoWindowElemTouchListener(app, pinStreetView,
                    R.drawable.ic_streetview_light,
                    R.drawable.ic_streetview_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    Utils.showStreetView(activity, marker.getPosition());
                }
            };

            this.editListener = new OnInfoWindowElemTouchListener(app, btnEdit,
                    R.drawable.ic_edit_light,
                    R.drawable.ic_edit_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    showPinEditDescription();
                }
            };

            this.pinAddressListener = new OnInfoWindowElemTouchListener(app, pinShowDirections,
                    R.drawable.ic_location_directions_light,
                    R.drawable.ic_location_directions_blue) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    if (currentPoint != null) {
                        Utils.showInGoogleMaps(activity, currentPoint.address, marker.getPosition());
                    }
                }
            };
            //listeners
            this.pinStreetView.setOnClickListener(this);
            this.btnEdit.setOnClickListener(this);
            this.pinShowDirections.setOnClickListener(this);
            this.btnRemove.setOnClickListener(this);

            this.pinStreetView.setOnTouchListener(streetViewListener);
            this.btnEdit.setOnTouchListener(editListener);
            this.pinShowDirections.setOnTouchListener(pinAddressListener);
            this.btnRemove.setOnTouchListener(removeListener);
        }

        // The spot's icon id is mapped to a drawable resource. The same resource is given for both
        // image arguments, plus a trailing false.
        int spotResId = SpotIconFetcher.getResourceById(spot.getSpotIconId());
        // This listener is built on every call, even when the layout is reused, because the icon
        // drawable depends on the spot being shown.
        this.spotIconListener = new OnInfoWindowElemTouchListener(app, btnSpotIcon,
                spotResId, spotResId, false) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                showSpotIconsPicker();
            }
        };

        this.btnSpotIcon.setOnClickListener(this);
        this.btnSpotIcon.setOnTouchListener(spotIconListener);
        this.btnSpotIcon.setImageResource(spotResId);

        // This is set before binding, so the remove, icon, edit and directions actions act on this
        // spot.
        currentPoint = spot;
        mapWrapperLayout.setMarkerWithInfoWindow(marker, this.spotInfoWindow);

        this.streetViewListener.setMarker(marker);
        this.pinAddressListener.setMarker(marker);
        this.editListener.setMarker(marker);

        // Same coordinate and address logic as the pin window, applied to the spot's fields.
        this.pinAlt.setText(""+app.getIntermediateDistanceString((float)spot.altitude, 4));

        switch (app.privatePrefs.getInt("coordinate-unit", 0)) {
            case Constants.CoordinateUnit.UNIT_DECIMAL: //degrees decimal
                nf.setMaximumFractionDigits(8);
                pinLat.setText("" + nf.format(spot.latitude));
                pinLon.setText("" + nf.format(spot.longitude));
                pinSystem.setText("DEC");
                break;
            case Constants.CoordinateUnit.UNIT_DMS: //degrees. minutes. seconds.
                pinLat.setText(Utils.decimalToDMS(spot.latitude));
                pinLon.setText(Utils.decimalToDMS(spot.longitude));
                pinSystem.setText("DMS");
                break;
            case Constants.CoordinateUnit.UNIT_DM: //degrees. minutes.
                pinLat.setText(Utils.decimalToDM(spot.latitude));
                pinLon.setText(Utils.decimalToDM(spot.longitude));
                pinSystem.setText("DM");
                break;
            case Constants.CoordinateUnit.UNIT_UTM: //UTM
                nf.setMaximumFractionDigits(4);
                int dIndex = app.privatePrefs.getInt("utm-datum-index", 0);
                UTMRef utm = Utils.toUTMRef(spot.getPosition(), Constants.Ellipsoide.EQUATORIAL_RADIUS[dIndex],
                        Constants.Ellipsoide.ECCENTRICITY_SQUARED[dIndex]);
                pinLat.setText("" + nf.format(utm.getEasting()));
                pinLon.setText(nf.format(utm.getNorthing()) + "  " + utm.getLngZone() + utm.getLatZone());
                pinSystem.setText("UTM");
                break;
            case Constants.CoordinateUnit.UNIT_OS: //OS
                nf.setMaximumFractionDigits(4);
                LatLng pOs = new LatLng(spot.latitude, spot.longitude);
                OSRef osRef = pOs.toOSRef();
                pinLat.setText("" + nf.format(osRef.getEasting()));
                pinLon.setText("" + nf.format(osRef.getNorthing()));
                pinSystem.setText("OS");
                break;
        }

        // get address if needed
        this.pinDescription.setVisibility(TextView.VISIBLE);
        // For spots the description line shows the spot's name, and it is made visible first.
        this.pinDescription.setText(spot.name);
        // The cached address is copied onto the spot, and the lookup rules are the same as for
        // pins.
        String address = AddressGetter.getAddressFromCache(spot.latitude, spot.longitude);
        if (address != null) {
            spot.address = address;
            doNextAddressGetter = false;
            this.pinAddress.setTextColor(app.themeColor);
            this.pinAddress.setText(spot.address);
        } else {
            if (doNextAddressGetter) {

                if (mAddressGetter != null) {
                    mAddressGetter.cancel(true);
                    mAddressGetter = null;
                }

                mAddressGetter = new AddressGetterTask();
                mAddressGetter.execute(spot);
            }
        }
        return this.spotInfoWindow;
    }

    /**
     * Google Maps calls this for each marker whose window is shown. Returning null lets it try
     * getInfoContents and then its default window.
     */
    @Override
    public View getInfoWindow(Marker marker) {

        View rv = null;
        // Compares marker ids, so calling showInfoWindow again on the same marker keeps
        // doNextAddressGetter as it is.
        if (currentMarker == null || (currentMarker != null && !currentMarker.getId().equals(marker.getId()))) {
            doNextAddressGetter = true;
        }
        // Clears both before dispatch, so actions from a previous marker cannot act on a stale
        // item when this marker maps to nothing.
        currentPoint = null;
        currentPolygon = null;
        currentMarker = marker;
        // Resolves the marker to its model item. When there is none, or the type matches no case,
        // null is returned.
        ClusterItem item = app.getMarkerWrapper(marker);
        if (item != null) {
            // item types: 0 = pin, 1 = polygon label, 2 = spot
            switch (item.getType()) {
                // A pin only gets a custom window when its parent polygon has two or more points.
                // Otherwise null is returned.
                case AwesomeGeometry.TYPE_POINT:
                    AwesomePoint aPoint = (AwesomePoint) item;
                    if (aPoint != null) {
                        AwesomePolygon polygon = aPoint.getParent();
                        if (polygon != null && polygon.points != null && polygon.points.size() > 1) {
                            rv = initializePinWindow(marker, aPoint, polygon);
                        }
                    }
                    break;
                // The label's parent is cast to a polygon. A null parent makes the poly
                // initializer return null.
                case AwesomeGeometry.TYPE_LABEL:
                    Label label = (Label) item;
                    rv = initializePolyWindow((AwesomePolygon) label.getParent(), marker);
                    break;
                case AwesomeGeometry.TYPE_SPOT:
                    Spot spot = (Spot) item;
                    if (spot != null) {
                        rv = initializeSpotWindow(marker, spot);
                    }
                    break;
            }
        }
        return rv;
    }

    /**
     * Logs each call and returns null, so the default info window is used whenever getInfoWindow
     * returned null.
     */
    @Override
    public View getInfoContents(Marker marker) {
        Logger.i(TAG, "getInfoContents");
        return null;
    }

    /**
     * Clicks are handled by the OnInfoWindowElemTouchListener instances, so there is nothing to do
     * here.
     */
    @Override
    public void onClick(View view) {
    //EMPTY
    }

    /**
     * Asks for confirmation before removing the current spot from the app.
     */
    private void showDeleteSpotDialog() {
        // Captured before the dialog opens, so Yes removes this spot even if currentPoint changes
        // while the dialog is up. currentPoint must hold a Spot here.
        final Spot spot = (Spot) currentPoint;
        new MaterialDialog.Builder(activity)
                .setTitle(activity.getString(R.string.remove_spot))
                .setMessage(activity.getString(R.string.msg_remove_spot) + " '"+ spot.name +"'?")
                .setCancelOnTouchOutside(true)
                .setPositiveButton(activity.getString(R.string.yes), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        app.removeGeometry(spot);
                        return true;
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                }).create().show();
    }

    /**
     * Opens the icon picker anchored on the spot icon button.
     */
    private void showSpotIconsPicker() {
        new SpotIconPicker(activity, btnSpotIcon, new SpotIconPicker.OnIconPickedListener() {
            @Override
            public void onIconPicked(int iconId, int resId) {
                btnSpotIcon.setImageResource(resId);
                // The pick is also saved as the default spot icon. commit writes the preference
                // synchronously on the calling thread.
                app.privatePrefs.edit().putInt("default-spot-icon", iconId).commit();

                // currentPoint is read when the icon is picked, not when the picker opened.
                Spot spot = (Spot) currentPoint;
                spot.setSpotIcon(iconId);
            }
        }).show();
    }

    /**
     * Inner task that geocodes one point off the UI thread. It reads currentMarker and writes into
     * the adapter's pinAddress, so it updates whichever address view that field points to when
     * each step runs.
     */
    class AddressGetterTask extends AsyncTask<BasePoint, Integer, String> {

        /**
         * The marker position is captured on the UI thread and used in the background to check
         * that the point still matches the marker.
         */
        private com.google.android.gms.maps.model.LatLng markerPos;
        private BasePoint data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a searching message in theme color until the result arrives. currentMarker
            // must be non-null here.
            markerPos = currentMarker.getPosition();
            pinAddress.setTextColor(app.themeColor);
            pinAddress.setText(activity.getString(R.string.searching_address));
        }

        /**
         * Returns the address, or null when cancelled, when no marker or point is present, when
         * positions differ, or when the lookup throws.
         */
        @Override
        protected String doInBackground(BasePoint... points) {

            String address = null;
            if (!isCancelled() && currentMarker != null) {
                data = points[0];
                if (data != null) {
                    // Exact double comparison: the point must sit exactly at the captured marker
                    // position, or no lookup happens.
                    if (markerPos.latitude ==  data.latitude && markerPos.longitude == data.longitude) {
                        try {
                            address = AddressGetter.getAddress(data.latitude, data.longitude, mLocale);
                            // The result is stored on the point as well as returned, so the
                            // directions action can use it.
                            data.address = address;
                        } catch (Exception e) {
                            // Lookup failures are only printed. The null result then shows the
                            // no-address text.
                            e.printStackTrace();
                        }
                    }
                }
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            // Success shows the address in theme color. Any other outcome shows the no-address
            // string in red.
            if (!isCancelled() && address != null) {
                pinAddress.setTextColor(app.themeColor);
                pinAddress.setText(address);
            } else {
                pinAddress.setTextColor(activity.getResources().getColor(R.color.red_flamingo_l));
                pinAddress.setText(activity.getString(R.string.no_address));
            }
            // Clears the lookup flag before redrawing. The redraw re-enters getInfoWindow for the
            // same marker and would otherwise start another lookup on a cache miss.
            if (currentMarker != null) {
                doNextAddressGetter = false;
                currentMarker.showInfoWindow();
            }
        }
    }

    /**
     * Lets the user edit the current polygon's title and description in a dialog. currentPolygon
     * must be non-null.
     */
    private void showPolygonDescriptionDialog() {
        View rootView = activity.getLayoutInflater().inflate(R.layout.polygon_desc_edit_dialog, null, false);
        final EditText etTitle = (EditText) rootView.findViewById(R.id.poly_edit_title_et);
        final EditText etDescription = (EditText) rootView.findViewById(R.id.poly_edit_desc_et);

        etTitle.setText(currentPolygon.title != null ? currentPolygon.title : "");
        // The description is stored as HTML and shown rendered. Saving uses the field's toString,
        // so the saved text is the rendered text without tags.
        etDescription.setText(currentPolygon.description != null ? Html.fromHtml(currentPolygon.description) : "");

        Dialog d = new MaterialDialog.Builder(activity)
                .setCustomView(rootView)
                .setCancelOnTouchOutside(true)
                .setPositiveButton(R.string.save, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {

                        if (etTitle.getText() != null) {
                            // The title goes through setLabelTitle with null and true as the extra
                            // arguments.
                            currentPolygon.setLabelTitle(etTitle.getText().toString(), null, true);
                        }

                        if (etDescription.getText() != null) {
                            currentPolygon.setDescriptionText(etDescription.getText().toString());
                        }
                        // Redraws the window so the new title appears at once.
                        currentMarker.showInfoWindow();
                        return true;
                    }
                })
                .setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {
                        return true;
                    }
                })
                .create();

        // Keeps the soft keyboard hidden when the dialog opens.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Asks for confirmation before removing the polygon. The title is read now, but the polygon to
     * remove is read from currentPolygon when Yes is tapped.
     */
    private void showDeletePolygonDialog() {
        new MaterialDialog.Builder(activity)
                .setTitle(activity.getString(R.string.remove_polygon))
                .setMessage(activity.getString(R.string.msg_remove_polygon) + " '"+ currentPolygon.title +"'?")
                .setCancelOnTouchOutside(true)
                .setPositiveButton(activity.getString(R.string.yes), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        app.removeGeometry(currentPolygon);
                        return true;
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                }).create().show();
    }

    /**
     * Edits the description and the two visibility switches for the current pin or spot. Nothing
     * opens when no point is current.
     */
    private void showPinEditDescription() {
        if (currentPoint != null) {
            View view = activity.getLayoutInflater().inflate(R.layout.pin_description_dialog, null);
            final EditText descEt = (EditText) view.findViewById(R.id.info_pin_desc_et);
            final Switch swMap = (Switch) view.findViewById(R.id.info_pin_desc_show_map);
            final Switch swReport = (Switch) view.findViewById(R.id.info_pin_desc_show_report);

            String desc = currentPoint.getDescription();
            if (desc != null) {
                descEt.setText(desc);
            }
            // The switches start from the point's current flags.
            swMap.setChecked(currentPoint.showDescription);
            swReport.setChecked(currentPoint.showInReport);

            Dialog d = new MaterialDialog.Builder(activity)
                    .setCancelOnTouchOutside(true)
                    .setCustomView(view)
                    .setPositiveButton(R.string.save, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialogInterface, int i) {

                                // The report flag is written for both pins and spots.
                                currentPoint.showInReport = swReport.isChecked();

                                // type 2 is a spot
                                if (currentPoint.getType() != AwesomeGeometry.TYPE_SPOT) {
                                    // Pins store the text through setDescription, and the map
                                    // switch controls description visibility.
                                    currentPoint.setDescription(descEt.getText().toString());
                                    currentPoint.setDescriptionVisible(swMap.isChecked());
                                } else {
                                    // Spots store the text in descriptionText, and the map switch
                                    // controls the name label instead.
                                    Spot spot = (Spot) currentPoint;
                                    spot.descriptionText = descEt.getText().toString();
                                    spot.setNameLabelVisible(swMap.isChecked());
                                }
                                // Redraws the window so the edited text appears.
                                currentMarker.showInfoWindow();
                                return true;
                            }
                        })
                        .setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialogInterface, int i) {
                                return true;
                            }
                        })
                        .create();

            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            d.setCanceledOnTouchOutside(true);
            d.show();
        }
    }

    /**
     * Opens the setup fragment for the current polygon. The fragment tag is built from the
     * polygon's string form.
     */
    private void showPolygonSetup() {
        PolygonSetupDialogFragment.newInstance(currentPolygon)
                .show(activity.getSupportFragmentManager(), "fragment-" + currentPolygon);
    }
}
