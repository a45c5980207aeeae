// Stand-in for Google Play services places: the places found for some place ids.
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceBuffer extends AbstractDataBuffer<Place> {
    PlaceBuffer(List<Place> items) {
        super(items);
    }
}
