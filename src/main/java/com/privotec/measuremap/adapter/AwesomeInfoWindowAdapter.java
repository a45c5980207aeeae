/*
 * Adds no behaviour of its own: its single constructor passes the activity and the map wrapper
 * layout straight to BaseInfoWindowAdapter.
 */
package com.privotec.measuremap.adapter;

import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.main.BaseMainActivity;

public class AwesomeInfoWindowAdapter extends BaseInfoWindowAdapter {

    public AwesomeInfoWindowAdapter(BaseMainActivity mainActivity, MapWrapperLayout mapWrapperLayout) {
        super(mainActivity, mapWrapperLayout);
    }

}
