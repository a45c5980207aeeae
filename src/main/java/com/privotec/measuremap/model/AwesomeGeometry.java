/*
 * Abstract base for map geometries, declaring their lifecycle: creation, database load, save and
 * delete (with saving switchable on and off), selection, removal from the map, and deep cloning.
 * The TYPE_ constants are numeric codes for point, label, spot and polygon. Equality rests solely
 * on the id.
 */
package com.privotec.measuremap.model;

import android.database.Cursor;

public abstract class AwesomeGeometry {
    public static final int TYPE_POINT   = 0;
    public static final int TYPE_LABEL   = 1;
    public static final int TYPE_SPOT    = 2;
    public static final int TYPE_POLYGON = 3;

    public abstract void create();
    public abstract void showInfoWindow();
    public abstract void loadFromDB();
    public abstract void loadFromCursor(Cursor cursor);
    public abstract boolean saveToDB();
    public abstract boolean saveToDB(boolean force);
    public abstract void enableSaveToDB();
    public abstract void disableSaveToDB();
    public abstract boolean deleteFromDB();
    public abstract String getName();
    public abstract int getType();
    public abstract int getId();
    public abstract void setSelected(boolean selected);
    public abstract void remove();
    public abstract AwesomeGeometry deepClone();

    /**
     * Two geometries compare equal when getId matches, whatever their type or shape.
     */
    @Override
    public boolean equals(Object obj) {
        AwesomeGeometry geom = (AwesomeGeometry) obj;
        return getId() == geom.getId();
    }
}
