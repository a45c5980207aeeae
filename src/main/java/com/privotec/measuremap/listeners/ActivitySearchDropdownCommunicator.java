/*
 * Operations a search dropdown needs from its host: hiding the keyboard and search view, the
 * Google API client and search field, place-detail lookup, moving the map to a location, and
 * crosshair-based point adding.
 */
package com.privotec.measuremap.listeners;

import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

public interface ActivitySearchDropdownCommunicator {
    void hideSoftKeyboard();
    void hideSearchView();
    GoogleApiClient getGoogleApiClient();
    EditText getSearchEditText();
    void queryPlacesDetails(String placeId);
    void showLocation(LatLng latLng, String mainPlaceName);
    void showLocation(LatLng latLng);
    void resetCrosshair();
    void addPolygonPoint(LatLng latLng);
    void showSearchSoftKeyboard();
    LatLng getCrosshairCenter();
}
