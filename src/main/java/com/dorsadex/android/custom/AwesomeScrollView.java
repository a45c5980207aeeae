/*
 * Forwards each scroll-position change of a ScrollView to one optional listener, passing the view
 * itself along with the new and old offsets.
 */
package com.dorsadex.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a listener.
 */
public class AwesomeScrollView extends ScrollView {

    private OnAwesomeScrollChangeListener mListener;

    public AwesomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAwesomeScrollChangeListener(OnAwesomeScrollChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // A null listener, the default until the setter is called, means scroll changes go
        // unreported.
        if (mListener != null) {
            mListener.onAwesomeScrollChange(this, x, y, oldx, oldy);
        }
    }

    public interface OnAwesomeScrollChangeListener {
        void onAwesomeScrollChange(AwesomeScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
