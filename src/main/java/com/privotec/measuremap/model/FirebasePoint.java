/*
 * A Firebase copy of one polygon point: ids, index, position, altitude and description settings.
 * Positions are converted to the package's own LatLng type.
 */
package com.privotec.measuremap.model;

public class FirebasePoint {
    public long index;
    public long id;
    public long parentId;
    public LatLng position;
    public double altitude;
    public String descriptionText;
    public LatLng descriptionLabelPosition;
    public boolean showInReport;
    public boolean showDescriptionLabel;

    public FirebasePoint() {

    }

    public FirebasePoint(AwesomePoint point) {
        com.google.android.gms.maps.model.LatLng descPos;

        // Uses the label's position when there is one, otherwise the point's own position.
        if(point.descriptionLabel != null) {
            descPos = point.descriptionLabel.getPosition();
        }
        else {
            descPos = point.getPosition();
        }

        this.index = point.index;
        this.id = point.getId();
        this.parentId = point.getParentId();
        this.position = new LatLng(point.latitude, point.longitude);
        this.altitude = point.altitude;
        this.descriptionText = point.descriptionText;
        this.descriptionLabelPosition = new LatLng(descPos);
        this.showInReport = point.showInReport;
        this.showDescriptionLabel = point.showDescription;
    }
}
