// Stand-in for Google Play services places: the predictions for one query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> {
    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(items);
    }
}
