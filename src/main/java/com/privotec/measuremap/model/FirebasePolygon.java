/*
 * A Firebase copy of a polygon: its styling, measurements, flags and title position, with its
 * points nested as FirebasePoint entries keyed by point id. Colors become hex strings, and the
 * empty constructor serves reading.
 */
package com.privotec.measuremap.model;

import com.privotec.measuremap.utils.Utils;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class FirebasePolygon {
    public int id;
    public String title;
    public String description;
    public int shape;
    public int pointsCount;
    public String strokeColor;
    public float strokeWidth;
    public String fillColor;
    public double totalArea;
    public double totalPerimeter;
    public int descriptionTextSize;
    public int distancesTextSize;
    public int descriptionLabelAlpha;
    public int distanceLabelAlpha;
    public boolean isLocked;
    public boolean showPins;
    public boolean showPinsWhenUnlocked;
    public boolean isHole;
    public boolean noSurface;
    public boolean showDistances;
    public boolean showAreaMeasure;
    public boolean showPerimeterMeasure;
    public boolean isBuffer;
    public int parentId;
    public LatLng titlePosition;
    public HashMap<String, FirebasePoint> points;

    public FirebasePolygon() {
    }

    public FirebasePolygon(AwesomePolygon polygon) {
        this.id = polygon.getId();
        this.title = polygon.title;
        // A null description is stored as an empty string.
        this.description = polygon.description == null ? "" : polygon.description;
        this.shape = polygon.getShape();
        this.pointsCount = polygon.getPointsCount();
        // Colors are written as hex strings by Utils.getHexFromColor.
        this.strokeColor = Utils.getHexFromColor(polygon.getStrokeColor());
        this.strokeWidth = polygon.getStrokeWidth();
        this.fillColor = Utils.getHexFromColor(polygon.getFillColor());
        this.totalArea = polygon.area;
        this.totalPerimeter = polygon.getPerimeter();
        this.isLocked = polygon.isLocked;
        this.isHole = polygon.isHole;
        this.showPins = polygon.showPins;
        this.showPinsWhenUnlocked = polygon.showPinsWhenUnlocked;
        this.noSurface = polygon.noSurface;
        this.showDistances = polygon.showDistances;
        this.showAreaMeasure = polygon.showAreaMeasure;
        this.showPerimeterMeasure = polygon.showPerimeterMeasure;
        this.descriptionTextSize = polygon.getDescriptionTextSize();
        this.distancesTextSize = polygon.getDistancesTextSize();
        this.descriptionLabelAlpha = polygon.getDescLabelAlpha();
        this.distanceLabelAlpha = polygon.getDistanceLabelAlpha();
        this.isBuffer = polygon.isBuffer;
        this.parentId = polygon.parentId;
        com.google.android.gms.maps.model.LatLng pos;

        // Takes the live title label's position, otherwise the computed title position.
        if(polygon.titleLabel != null) {
            pos = polygon.titleLabel.getPosition();
        }
        else {
            pos = polygon.getLabelTitlePosition();
        }
            this.titlePosition = new LatLng(pos.latitude, pos.longitude);

        this.points = new HashMap<>();
        for (AwesomePoint point : polygon.points) {
            FirebasePoint fPoint = new FirebasePoint(point);
            // The key is the point id as a string, for example id 7 becomes "7". Points with the
            // same id keep only the last one.
            this.points.put("" + point.getId(), fPoint);
        }
    }

}
