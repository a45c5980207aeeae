package com.privotec.measuremap.model;

/** Address of one map tile in the x/y/zoom tile grid. */
public class TileCoordinates {

    /**
     * All fields are final, so an address never changes once made.
     */
    public final int x;
    public final int y;
    public final int zoom;

    public TileCoordinates(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
