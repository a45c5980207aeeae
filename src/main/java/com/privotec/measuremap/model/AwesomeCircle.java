/*
 * Keeps a circular map polygon in two forms: PolygonOptions, which always exist, and a live
 * Polygon, which is set by the caller after the shape is added to a map. Each setter writes the
 * options and, once circle is set, mirrors the change onto the live polygon; getters read only
 * from the options. The ring is regenerated from the stored center by Utils.getCirclePoints
 * whenever the radius is set.
 */
package com.privotec.measuremap.model;

import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class AwesomeCircle {

    /**
     * Null until a caller assigns the polygon added to the map; before then changes only reach
     * options.
     */
    public Polygon circle;
    public PolygonOptions options;
    private com.google.android.gms.maps.model.LatLng center;
    private double radius;

    public AwesomeCircle(){
        this.options = new PolygonOptions();
        // A zIndex of Integer.MAX_VALUE keeps the circle above overlays with a lower zIndex.
        this.options.zIndex(Integer.MAX_VALUE);
    }

    public void setVisible(boolean visible){
        options.visible(visible);
        if(circle != null)
            circle.setVisible(visible);
    }

    public boolean isVisible(){
        return options.isVisible();
    }

    /**
     * Replaces the options wholesale, without touching the live polygon, center or radius, and
     * without copying over the zIndex set in the constructor.
     */
    public void setOptions(PolygonOptions options){
        this.options = options;
    }

    /**
     * Uses the center stored at that moment, so setCenter must come first; changing the center
     * later does not move the ring until setRadius runs again.
     */
    public void setRadius(double radius) {
        this.radius = radius;
        ArrayList<com.google.android.gms.maps.model.LatLng> points = Utils.getCirclePoints(center, radius);
        // Clearing before addAll replaces the old ring instead of appending to it.
        options.getPoints().clear();
        options.addAll(points);
        if(circle != null) {
            circle.setPoints(points);
        }
    }

    public double getRadius() {
        return this.radius;
    }

    public void setCenter(com.google.android.gms.maps.model.LatLng center){
        this.center = center;
    }

    public com.google.android.gms.maps.model.LatLng getCenter() {
        return center;
    }

    public void setFillColor(int color) {
        options.fillColor(color);
        if(circle != null){
            circle.setFillColor(color);
        }
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public void setStrokeColor(int color) {
        options.strokeColor(color);
        if(circle != null){
            circle.setStrokeColor(color);
        }
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        options.strokeWidth(strokeWidth);
        if(circle != null){
            circle.setStrokeWidth(strokeWidth);
        }
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public void setHoles(List<List<com.google.android.gms.maps.model.LatLng>> holes) {
        // A null or empty list is ignored, so existing holes cannot be removed through this
        // method.
        if(holes != null && holes.size() > 0) {
            if(options != null){
                options.getHoles().clear();
                for(List<com.google.android.gms.maps.model.LatLng> h : holes){
                    options.addHole(h);
                }
            }
            if(circle != null) {
                circle.setHoles(holes);
            }
        }
    }

    public List<List<com.google.android.gms.maps.model.LatLng>> getHoles() {
        return options.getHoles();
    }
}
