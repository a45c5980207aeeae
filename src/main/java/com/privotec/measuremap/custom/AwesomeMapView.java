/*
 * MapView subclass whose four constructors pass their arguments straight to MapView and add
 * nothing else. It can stand in for MapView in layouts or code.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class AwesomeMapView extends MapView {

    public AwesomeMapView(Context context) {
        super(context);
    }

    public AwesomeMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AwesomeMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Builds the view in code with GoogleMapOptions chosen up front instead of from layout
     * attributes.
     */
    public AwesomeMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }
}
