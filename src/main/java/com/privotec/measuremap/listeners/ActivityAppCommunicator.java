/*
 * Callbacks that report the start and end of saving, a single removed polygon, and a cleared map
 * to the host.
 */
package com.privotec.measuremap.listeners;

import com.privotec.measuremap.model.AwesomePolygon;

public interface ActivityAppCommunicator {
    void onSavingChanges();
    void onChangesSaved();
    void onPolygonRemoved(AwesomePolygon polygon);
    void onMapCleared();
}
