/*
 * Callbacks from settings to the host when map type, colours, scale bar, toolbar, buffer, split,
 * crosshair, location or measure options change.
 */
package com.privotec.measuremap.listeners;

public interface ActivitySettingsCommunicator {
    void onMapTypeChanged();
    void onColorsChanged();
    void onShowScaleBar(boolean show);
    void onTransparentToolbar(boolean show);
    void onShowBufferDialog(int which);
    void onStartSplitOp();
    void onCrosshairReset();
    void onMyLocationEnabled(boolean enabled);
    void onMeasureChanged();
}
