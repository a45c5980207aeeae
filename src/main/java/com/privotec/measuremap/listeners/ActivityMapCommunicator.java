/*
 * Callbacks for when the Google map is ready or an error message must be shown.
 */
package com.privotec.measuremap.listeners;

import com.google.android.gms.maps.GoogleMap;

public interface ActivityMapCommunicator {
    void onMapInitialized(GoogleMap map);
    void showErrorMessage(CharSequence errorMessage);
}
