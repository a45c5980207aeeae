/*
 * Wraps a drawn map Polygon together with the ShapeOptions it was described by. Points and holes
 * are written to both, while style, z-index, visibility and geodesic settings reach only the
 * polygon. Every getter reads back from the polygon.
 */
package com.privotec.measuremap.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

public class Shape {
    Polygon polygon;
    public ShapeOptions options;

    /**
     * Type codes stored in ShapeOptions, where polygon is the default.
     */
    public static final int SHAPE_POLYGON = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_RECTANGLE = 2;

    public Shape(Polygon polygon) {
    }

    public Shape(Polygon polygon, ShapeOptions shapeOptions) {
        this.polygon = polygon;
        options = shapeOptions;
    }

    public void remove() {
        // Removes the polygon from the map; the options object is left as it was.
        polygon.remove();
    }

    public String getId() {
        return polygon.getId();
    }

    public void setPoints(List<LatLng> points) {
        // Updating the options too keeps the stored outline in step with what is drawn.
        polygon.setPoints(points);
        options.setPoints(points);
    }

    public List<LatLng> getPoints() {
        return polygon.getPoints();
    }

    public void setHoles(List<List<LatLng>> holes) {
        polygon.setHoles(holes);
        options.setHoles(holes);
    }

    public List<List<LatLng>> getHoles() {
        return polygon.getHoles();
    }

    /**
     * Style changes from here on are not copied into options, so the options keep the values they
     * were created with.
     */
    public void setStrokeWidth(float width) {
        polygon.setStrokeWidth(width);
    }

    public float getStrokeWidth() {
        return polygon.getStrokeWidth();
    }

    public void setStrokeColor(int color) {
        polygon.setStrokeColor(color);
    }

    public int getStrokeColor() {
        return polygon.getStrokeColor();
    }

    public void setFillColor(int color) {
        polygon.setFillColor(color);
    }

    public int getFillColor() {
        return polygon.getFillColor();
    }

    public void setZIndex(float zIndex) {
        polygon.setZIndex(zIndex);
    }

    public float getZIndex() {
        return polygon.getZIndex();
    }

    public void setVisible(boolean visible) {
        polygon.setVisible(visible);
    }

    public boolean isVisible() {
        return polygon.isVisible();
    }

    public void setGeodesic(boolean geodesic) {
        polygon.setGeodesic(geodesic);
    }

    public boolean isGeodesic() {
        return polygon.isGeodesic();
    }

    /**
     * Equality and hashing delegate to the polygon; another Shape is compared by its polygon.
     */
    public boolean equals(Object o) {
        return polygon.equals(o instanceof Shape ? ((Shape) o).polygon : o);
    }

    public int hashCode() {
        return polygon.hashCode();
    }
}
