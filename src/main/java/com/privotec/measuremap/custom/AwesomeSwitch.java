/*
 * A thin subclass of the material library Switch that only forwards the three standard view
 * constructors, so it can be inflated from layout XML.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.rey.material.widget.Switch;

public class AwesomeSwitch extends Switch {
    public AwesomeSwitch(Context context) {
        super(context);
    }
    public AwesomeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AwesomeSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
