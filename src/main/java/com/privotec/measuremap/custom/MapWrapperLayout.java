/*
 * Wraps a map view so that touches can reach a marker's custom info window and so that a listener
 * hears about scroll, click, zoom and rotation gestures. dispatchTouchEvent first offers each
 * event to the info window, shifted into that window's coordinates, and otherwise passes it on
 * normally. onInterceptTouchEvent turns raw pointer movement into listener callbacks and, when
 * extra zoom is on, feeds three gesture detectors. Those detectors share mScaleFactor, isScaling
 * and the span fields, which track a scale factor beyond the map's maximum zoom. init must run
 * before extra zoom is enabled, because the detectors are created there.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {
	private static final String TAG = "MapWrapperLayout";

    private OnMapInteractionListener onMapInteractionListener;

    private GoogleMap map;
    private Marker marker;
    private View infoWindow;
    /**
     * Added to the vertical shift in dispatchTouchEvent, so the info window is taken to sit this
     * many pixels above the marker's screen point.
     */
    private int bottomOffsetPixels;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private RotationGestureDetector rotationGestureDetector;

    private boolean mExtraZoomEnabled = false;
    /**
     * Extra scale beyond the map's maximum zoom; onScale and onDoubleTap keep it between 1 and 10.
     */
    private float mScaleFactor = 1.f;
    /**
     * Returned by onInterceptTouchEvent, so while true the rest of the gesture is taken from the
     * child map view.
     */
    private boolean isScaling = false;

    /**
     * -8 marks "not measured yet", so only the first onSizeChanged records the original size.
     */
    private float mOriginalHeight = -8;
    private float mOriginalWidth = -8;

    private int mCurrentWidth = 0;
    private int mCurrentHeight = 0;

    /**
     * When false, both dispatchTouchEvent and onInterceptTouchEvent return true, which swallows
     * every touch before any child sees it.
     */
    private boolean mTouchEnabled = true;

    private boolean isMoving = false;
    private boolean wasZooming = false;
    private float initX;
    private float initY;

    private Context mContext;

    public MapWrapperLayout(Context context) {
        super(context);
        mContext = context;
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Creates the detectors that onInterceptTouchEvent uses when extra zoom is on; calling it
     * again replaces them and resets their gesture state.
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;

        scaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleListener());
        gestureDetector = new GestureDetector(mContext, new GestureListener());
        rotationGestureDetector = new RotationGestureDetector(new RotationListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOriginalHeight == -8) {
            mOriginalHeight = h;
        }
        if (mOriginalWidth == -8) {
            mOriginalWidth = w;
        }
    }

    /**
     * Sets the marker whose shown info window receives the touch events.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return true;
        }
        boolean ret = false;
        // Make sure that the infoWindow is shown and we have all the needed references
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // Get the marker position on the screen
            Point point = map.getProjection().toScreenLocation(marker.getPosition());

            // Make a copy of the MotionEvent and adjust it's location
            // so it is relative to the infoWindow left top corner
            MotionEvent copyEv = MotionEvent.obtain(event);
            // The window is centred horizontally on the marker and its bottom edge sits
            // bottomOffsetPixels above it. Example: marker at (300,500), window 200x100, offset 20
            // gives a shift of (-200,-380), so a touch at (310,430) arrives at (110,50). The copy
            // is shifted so the original event keeps its coordinates for super.dispatchTouchEvent.
            copyEv.offsetLocation(
                    -point.x + (infoWindow.getWidth() / 2),
                    -point.y + infoWindow.getHeight() + bottomOffsetPixels
            );
            // Dispatch the adjusted MotionEvent to the infoWindow
            ret = infoWindow.dispatchTouchEvent(copyEv);
        }
        // If the infoWindow consumed the touch event, then just return true.
        // Otherwise pass this event to the super class and return it's result
        return ret || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled) {
            return true;
        }

        // Detectors are fed before the action switch, so their callbacks can change isScaling for
        // this same event's return value.
        if (mExtraZoomEnabled) {
            // feed the scale, gesture and rotation detectors
            scaleGestureDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
            rotationGestureDetector.onTouchEvent(ev);
        }

        float zoomLevel;

        if (map != null) {
            zoomLevel = map.getCameraPosition().zoom;
        }
        else {
            zoomLevel = -1;
        }

        // Once the camera is below its maximum zoom, any leftover extra scale is reset to 1 and
        // interception stops, handing gestures back to the map.
        if (map != null && zoomLevel < map.getMaxZoomLevel()) {
            if (getScaleX() != 1.f) {
                mScaleFactor = 1.f;
                animateScaleTo(mScaleFactor);
                isScaling = false;
            }
        }

        // Raw screen coordinates keep the movement threshold independent of where this layout sits
        // or how it is scaled.
        float x  =  ev.getRawX();
        float y  =  ev.getRawY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts as a possible tap with no zoom.
                isMoving = false;
                wasZooming = false;

                initX = x;
                initY = y;

                break;
            case MotionEvent.ACTION_UP:
                // An up event with no movement past the threshold counts as a click. A zoom
                // gesture also ends here, which can be in addition to onScaleEnd reporting the
                // same end.
                if (!isMoving) {
                    dispatchClickEvent();
                }

                if (wasZooming) {
                    dispatchZoomFinishedEvent();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // a minimum distance must be passed so that
                // small gestures are not handled as move gestures
                boolean isFirstMove = !isMoving;

                // A move counts once either axis has moved more than 5 pixels from the down point,
                // for example (100,100) to (104,106), where dy is 6. After that, isMoving stays
                // true until the next down event.
                if (Math.abs(initX - x) > 5 || Math.abs(initY - y) > 5) {
                    isMoving = true;
                }
                if (isMoving) {
                    dispatchMovingEvent(x, y);
                    // Zoom start is reported only on the move that first crosses the threshold
                    // with two or more pointers. Every later multi-pointer move reports rotation
                    // and the current camera zoom.
                    if (ev.getPointerCount() > 1) {
                        if (isFirstMove) {
                            dispatchZoomStartedEvent();
                        }
                        dispatchRotatingEvent();
                        if (map != null) {
                            wasZooming = true;
                            float currentZoom = map.getCameraPosition().zoom;
                            dispatchZoomEvent(currentZoom);
                        }
                    }
                }

                break;
        }

        return isScaling;
    }

    private void dispatchMovingEvent(float x, float y) {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onMapScrolling(x, y);
        }
    }

    private void dispatchZoomEvent(float zoom) {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onMapZoom(zoom);
        }
    }

    private void dispatchZoomStartedEvent() {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onZoomStarted();
        }
    }

    private void dispatchZoomFinishedEvent() {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onZoomFinished();
        }
    }


    private void dispatchClickEvent() {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onMapClick();
        }
    }

    private void dispatchRotatingEvent() {
        if (onMapInteractionListener != null) {
            onMapInteractionListener.onMapRotating();
        }
    }

    public void setOnMapInteractionListener(OnMapInteractionListener onMapInteractionListener) {
        this.onMapInteractionListener = onMapInteractionListener;
    }

    public void setExtraZoomEnabled(boolean mExtraZoomEnabled) {
        this.mExtraZoomEnabled = mExtraZoomEnabled;
    }

    public void setTouchGestureEnabled(boolean enabled) {
        this.mTouchEnabled = enabled;
    }

    private void animateScaleTo(float scale) {
    }

    private void setSize(float scale) {
    }

    /**
     * A lastSpan of -1 means no span has been seen yet in this gesture, and that case is treated
     * as a zoom-out.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float firstSpan = -1;
        private float lastSpan = -1;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean ret = false;
            float currentZoom = 0;
            if (map != null) {
                currentZoom = map.getCameraPosition().zoom;
                dispatchZoomEvent(currentZoom);
                if (mExtraZoomEnabled) {
                    // The factor grows multiplicatively and is clamped: 8 × 1.5 = 12 becomes 10,
                    // and 1 × 0.8 becomes 1.
                    mScaleFactor *= detector.getScaleFactor();

                    mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 10.0f));

                    boolean zoomOutGesture = false;
                    // The gesture counts as zoom-out when the finger span has not grown since the
                    // previous scale event.
                    if (lastSpan != -1) {
                        if ((detector.getCurrentSpan() - lastSpan) <= 0) {
                            zoomOutGesture = true;
                        }
                    }
                    else {
                        zoomOutGesture = true;
                    }
                    lastSpan = detector.getCurrentSpan();
                    Logger.i(TAG, "here scaling: factor=" + mScaleFactor + "  -  zoom=" + currentZoom + " - span="+ detector.getCurrentSpan());
                    // Extra scaling engages only at the map's maximum zoom, and only if already
                    // scaled or the fingers are spreading. A pinch-in at factor 1 is therefore
                    // left to the map.
                    if (currentZoom >= map.getMaxZoomLevel() && (mScaleFactor != 1.f || !zoomOutGesture)) {
                        // already in max zoom. so start scaling
                        isScaling = true;
                        setSize(mScaleFactor);
                        ret = true;
                    }
                    else {
                        isScaling = false;
                        setSize(1.0f);
                    }
                }
            }
            return ret;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean ret = false;
            float currentZoom = 0;
            if (map != null) {
                currentZoom = map.getCameraPosition().zoom;
                Logger.i(TAG, "here scaling BEGIN: zoom=" + currentZoom + " : offset=" + (detector.getCurrentSpan() - lastSpan));
                boolean zoomOutGesture = false;
                if (lastSpan != -1) {
                    if ((detector.getCurrentSpan() - lastSpan) <= 0) {
                        zoomOutGesture = true;
                    }
                }
                else {
                    zoomOutGesture = true;
                }

                // Returning false here makes ScaleGestureDetector skip onScale for the whole
                // gesture. Below maximum zoom, the extra factor is reset and the starting span
                // recorded instead.
                if (currentZoom >= map.getMaxZoomLevel() && (mScaleFactor != 1.f || !zoomOutGesture)) {
                    ret = true;
                }
                else {
                    mScaleFactor = 1.f;
                    animateScaleTo(mScaleFactor);
                    isScaling = false;

                    lastSpan = detector.getCurrentSpan();
                }
            }
            return ret;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (map != null) {
                float currentZoom = map.getCameraPosition().zoom;
                float currentSpan = detector.getCurrentSpan();
                float previousSpan = detector.getPreviousSpan();
                float factor = detector.getScaleFactor();
                // Span sentinels and isScaling are cleared so the next pinch starts fresh. Zoom
                // finished is reported only when a map is set.
                lastSpan = -1;
                firstSpan = -1;
                isScaling = false;
                Logger.i(TAG, "here scaling END = " + currentSpan + ":" + previousSpan + ":" + factor + "  -  zoom=" + currentZoom);
                dispatchZoomFinishedEvent();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        public GestureListener()
        {
            super();
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if (map == null) {
                return false;
            }
            float currentZoom = map.getCameraPosition().zoom;
            // At maximum map zoom each double tap doubles the factor up to 10: 1, 2, 4, 8, then
            // 10.
            if (currentZoom >= map.getMaxZoomLevel() && mScaleFactor < 10.f) {
                mScaleFactor = Math.min(mScaleFactor * 2, 10.f);
                animateScaleTo(mScaleFactor);
            }
            Logger.i(TAG, "double tapped here... " + currentZoom);
            return super.onDoubleTap(event);
        }
    }

    private class RotationListener implements RotationGestureDetector.OnRotationGestureListener {
        @Override
        public void OnRotation(RotationGestureDetector rotationDetector) {
            // Rotation is only logged; map rotation reaches the listener through onMapRotating
            // from the move handling instead.
            Logger.i(TAG, "here rotating: " + rotationDetector.getAngle());
        }
    }

    /**
     * Each callback is optional in practice, since every dispatch method checks for a null
     * listener. All are called from touch interception or the scale detector.
     */
    public interface OnMapInteractionListener {
        public void onMapScrolling(float x, float y);

        public void onMapZoom(float zoom);

        public void onMapRotating();

        public void onZoomStarted();

        public void onZoomFinished();

        public void onMapClick();
    }
}
