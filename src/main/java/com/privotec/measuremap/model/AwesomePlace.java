/*
 * Holds a searched place as public fields for Firebase database mapping, where
 * @IgnoreExtraProperties lets stored properties without a matching field be skipped. The empty
 * constructor serves deserialization; the Place constructor copies address, position, id, name and
 * rating, starting searchCount at 1 with createdAt and updatedAt both set to the current time.
 */
package com.privotec.measuremap.model;

import com.google.android.gms.location.places.Place;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class AwesomePlace {

    public LatLng position;
    public String address;
    public String photoReference;
    public String placeId;
    public long searchCount;
    public boolean isFavorite;
    public long createdAt;
    public long updatedAt;
    public String name;
    public float rating;

    public AwesomePlace(){}

    public AwesomePlace(Place place) {
        this.address = place.getAddress().toString();
        this.position = new LatLng(place.getLatLng());
        this.placeId = place.getId();
        this.searchCount = 1;
        this.createdAt = System.currentTimeMillis();
        // Sharing one timestamp makes a freshly built place report identical creation and update
        // times.
        this.updatedAt = createdAt;
        this.name = place.getName().toString();
        this.rating = place.getRating();
    }
}
