package com.privotec.measuremap.tiles;

import android.graphics.Point;

import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.TileCoordinates;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class TileUtils {

    /**
     * Number of tiles in a quadtree spanning the zoom range, counting both end levels. This is 4^d
     * + 4^d/3. For example, d = 2 gives 16 + 5 = 21 = 1 + 4 + 16. Integer division is exact here
     * because 4^d mod 3 is 1.
     */
    public static int getTilesCount(int minZoom, int maxZoom) {
        int zoomDiff = maxZoom - minZoom;
        zoomDiff = (int)Math.pow(4, zoomDiff);
        int divisions = zoomDiff/3;
        return zoomDiff + divisions;
    }

    public static Point toTileCoordinate(LatLng point, int zoom) {
        return toTileCoordinate(point.latitude, point.longitude, zoom);
    }

    public static Point toTileCoordinate(double lat, double lon, int zoom) {
        com.google.maps.android.geometry.Point pixel = SphericalUtil.latLongToPixelXY(lat, lon, zoom);
        // Pixel coordinates are converted to tile indices by dividing by the 256 px tile size and
        // truncating.
        return new Point((int) (pixel.x / 256), (int) (pixel.y / 256));
    }

    /**
     * There are 2^z tiles per axis. Latitude is first computed on a linear -180 to 180 scale,
     * 360/2^z per row, and then converted. For example, at z = 1 with y = 0, the range is 180 down
     * to 0 before toLatitude.
     */
    public static LatLngBounds boundsOfTile(int x, int y, int z) {
        int noTiles = 1 << z;
        double longitudeSize = 360.0 / (double) noTiles;
        double minlng = -180.0 + (x * longitudeSize);
        // Tile rows are numbered from the top, so maxlat comes from row y and minlat from row y +
        // 1.
        double maxlat = 180.0 - ((double)y / (double)noTiles * 360.0);
        double minlat = 180.0 - (((double)y + 1) / (double)noTiles * 360.0);
        maxlat = SphericalUtil.toLatitude(maxlat);
        minlat = SphericalUtil.toLatitude(minlat);
        return new LatLngBounds(new LatLng(minlat, minlng), new LatLng(maxlat, minlng+longitudeSize));
    }

    public static LatLng getTopLeft(LatLngBounds bnds) {
        return new LatLng(bnds.northeast.latitude, bnds.southwest.longitude);
    }

    /**
     * Checks to see if one tile lies under another tile on the map, at any
     * lower zoom level
     * @param t1 First tile
     * @param t2 Second tile
     * @return true if t1 is an ancestor of t2, false otherwise
     */
    public static boolean isParentOf(AwesomeTile t1, AwesomeTile t2) {
        int testX = t2.x;
        int testY = t2.y;
        // Walks up one zoom level at a time, halving the coordinates by rounding down. Level 0 is
        // never compared.
        for(int i = t2.zoom-1; i > 0; i--) {
            boolean evenX = testX % 2 == 0;
            boolean evenY = testY % 2 == 0;

            if(evenX) testX = testX / 2;
            else testX = (testX - 1) / 2;

            if(evenY) testY = testY / 2;
            else testY = (testY - 1) / 2;

            if(t1.x == testX && t1.y == testY && t1.zoom == i) return true;
        }
        return false;
    }

    /**
     * Gets tiles for a LatLngBounds on a map
     * @param bnds LatLngBounds to retrieve tiles for
     * @return Tiles for bounds
     */
    public static ArrayList<TileCoordinates> getTilesForBounds(LatLngBounds bnds) {
        // The zoom is chosen so that the bounds fit a 256x256 pixel view.
        int minZoom = SphericalUtil.getBoundsZoomLevel(bnds.northeast, bnds.southwest, 256, 256);
        return getTilesForBounds(bnds, minZoom);
    }

    /**
     * Gets tiles for a LatLngBounds on a map
     * @param bnds LatLngBounds to retrieve tiles for
     * @param minZoom Zoom of desired tiles
     * @return Tiles for bounds
     */
    public static ArrayList<TileCoordinates> getTilesForBounds(LatLngBounds bnds, int minZoom) {
        LatLng latLng = getTopLeft(bnds);
        Point startTileCoords = SphericalUtil.toTileCoordinate(latLng, minZoom);

        // Walk the tiles starting with the top-left tile
        int sx = startTileCoords.x;
        int sy = startTileCoords.y;

        int x = sx;
        int y = sy;
        LatLngBounds tileBounds = SphericalUtil.boundsOfTile(x, y, minZoom);

        ArrayList<TileCoordinates> mainTiles = new ArrayList<TileCoordinates>();
        // Columns advance from the top-left tile until a column's top tile misses the bounds.
        // Within each column, rows advance until a tile misses the bounds.
        while(SphericalUtil.intersects(bnds, tileBounds)) {
            while(SphericalUtil.intersects(bnds, tileBounds)) {
                mainTiles.add(new TileCoordinates(x, y, minZoom));

                y++;
                tileBounds = SphericalUtil.boundsOfTile(x, y, minZoom);
            }

            x++;
            // Each column starts again at the top row.
            y = sy;
            tileBounds = SphericalUtil.boundsOfTile(x, y, minZoom);
        }

        return mainTiles;
    }

    /**
     * getParentTile Calculates the tile coordinates of the common parent of
     * the corner tiles of the bounds
     * @param bnds Bounds whose corner tiles are used
     * @param maxZoom Max zoom level, limits how far up the parent is searched
     * @return Parent tile that includes all the tiles fully
     */
    public static TileCoordinates getParentTile(LatLngBounds bnds, int maxZoom) {
        // Starts at the zoom where the bounds fit one 256 px view and moves up until both corners
        // fall in the same tile.
        int zoom = SphericalUtil.getBoundsZoomLevel(bnds.northeast, bnds.southwest, 256, 256);

        Point ne = SphericalUtil.toTileCoordinate(bnds.northeast, zoom);
        Point sw = SphericalUtil.toTileCoordinate(bnds.southwest, zoom);

        int neX = ne.x;
        int neY = ne.y;

        int swX = sw.x;
        int swY = sw.y;

        // Get parent tile of these tiles
        while ((neX != swX || neY != swY) && zoom > 1 && ((maxZoom - zoom) < 9)) {
            zoom--;
            boolean swEvenX = swX % 2 == 0;
            boolean swEvenY = swY % 2 == 0;
            boolean neEvenX = neX % 2 == 0;
            boolean neEvenY = neY % 2 == 0;

            if(neEvenX) neX = neX / 2;
            else neX = (neX - 1) / 2;

            if(neEvenY) neY = neY / 2;
            else neY = (neY - 1) / 2;

            if(swEvenX) swX = swX / 2;
            else swX = (swX - 1) / 2;

            if(swEvenY) swY = swY / 2;
            else swY = (swY - 1) / 2;
        }

        // All done, return tile
        return new TileCoordinates(swX, swY, zoom);
    }

}
