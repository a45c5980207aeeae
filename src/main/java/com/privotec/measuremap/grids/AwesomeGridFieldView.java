/*
 * Draws an evenly spaced grid over a view that the user can drag, pinch-resize and rotate. The
 * grid is projected onto a Google map, and the parts that fall inside a polygon are kept. Touch
 * events feed three detectors: a scroll moves the view, scaling changes its layout size relative
 * to the first size seen, and rotation turns it. A confirmed single tap maps the interior grid
 * lines from screen to map coordinates and intersects them with the polygon's edges. Stretches
 * between crossings whose midpoint lies inside the polygon are drawn as green polylines, handed to
 * the polygon and returned as point lists.
 */
package com.privotec.measuremap.grids;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.almeros.android.multitouch.RotateGestureDetector;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.itextpdf.awt.geom.Line2D;

import java.util.ArrayList;
import java.util.List;

public class AwesomeGridFieldView extends View {

    private static final String TAG = "AwesomeGridFieldView";
    private Paint mLinesPaint;
    /**
     * mColumns and mRows must be at least 1, because onDraw divides the view size by them. A value
     * of n yields n - 1 interior lines.
     */
    private int mColumns = 5;
    private int mRows = 5;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Cumulative pinch factor, clamped to the range 0.1 to 5.0 in onScale.
     */
    private float mScaleFactor = 1.f;
    /**
     * Absolute rotation in degrees, passed to setRotation after each rotate gesture.
     */
    private float mRotationDegrees = 0.f;
    /**
     * Stays -1 until the first scale gesture. That gesture records the view's size, and every
     * later scale multiplies this stored size rather than the current one.
     */
    private int mOriginalWidth = -1;
    private int mOriginalHeight = -1;
    private App app;
    private GestureDetector gestureDetector;
    private RotateGestureDetector rotationGestureDetector;

    private float mLastTouchX;
    private float mLastTouchY;



    public AwesomeGridFieldView(Context context) {
        super(context);
        init(context);

    }

    public AwesomeGridFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AwesomeGridFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx) {
        mLinesPaint = new Paint();
        mLinesPaint.setColor(Color.GRAY);
        mLinesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinesPaint.setStrokeWidth(10);
        // The application context must be an App, because a single tap later reads its map and
        // current polygon.
        app = (App) ctx.getApplicationContext();
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        rotationGestureDetector = new RotateGestureDetector(ctx, new RotateListener());
    }


    public void setTable(int columns, int rows) {
        this.mColumns = columns;
        this.mRows = rows;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every detector must see each event. Placing the call left of || keeps short-circuiting
        // from skipping the later detectors once one returns true.
        boolean retVal = scaleGestureDetector.onTouchEvent(ev);
        retVal = rotationGestureDetector.onTouchEvent(ev) || retVal;
        retVal = gestureDetector.onTouchEvent(ev) || retVal;
        return retVal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        int w = this.getWidth();
        int h = this.getHeight();

        int dX = w / mColumns;
        int dY = h / mRows;

        for (int i = 1; i < this.mColumns; i++) {
            canvas.drawLine(i * dX, 0, i * dX, h, mLinesPaint);
        }

        for (int i = 1; i < this.mRows; i++) {
            canvas.drawLine(0, i * dY, w, i * dY, mLinesPaint);
        }
        canvas.restore();
    }

    /**
     * Grid lines are built in screen space first, then converted to LatLng with the map's
     * projection. After that they are intersected with the polygon edges in latitude/longitude
     * space. The map polylines are created even when the return value is ignored.
     */
    public List<List<LatLng>> drawIntersectionGrid(GoogleMap map, AwesomePolygon poly) {

        Projection proj = map.getProjection();

        ArrayList<LatLng[]> pointsArray = new ArrayList<>();
        ViewVertex viewVertices = new ViewVertex(this);

        PointF topLeft = viewVertices.topLeft;
        PointF topRight = viewVertices.topRight;
        PointF bottomLeft = viewVertices.bottomLeft;
        PointF bottomRight = viewVertices.bottomRight;

        int[] coor = new int[2];
        this.getLocationOnScreen(coor);
        // Only the top-left corner comes from the screen. The other corners are offset from it by
        // the differences between ViewVertex's corners, so the projected lines follow the view's
        // rotated frame.
        int sTopLeftX = coor[0];
        int sTopLeftY = coor[1];
        int sBottomLeftX = (int) (sTopLeftX + (bottomLeft.x - topLeft.x));
        int sBottomLeftY = (int) (sTopLeftY + (bottomLeft.y - topLeft.y));
        int sTopRightX = (int) (sTopLeftX + (topRight.x - topLeft.x));
        int sTopRightY = (int) (sTopLeftY + (topRight.y - topLeft.y));

        // The top edge is split into mColumns steps, and each column line runs parallel to the
        // left edge. For example, a top edge from (0,0) to (300,0) with 3 columns gives step 100
        // and lines at offsets 100 and 200.
        int stepX = (int) ((topRight.x - topLeft.x) / mColumns);
        int stepY = (int) ((topRight.y - topLeft.y) / mColumns);

        for (int i = 1; i < this.mColumns; i++) {
            LatLng[] polyLine = new LatLng[2];
            int dx = i * stepX;
            int dy = i * stepY;
            LatLng gStart = proj.fromScreenLocation(new Point(sTopLeftX+dx, sTopLeftY+dy));
            LatLng gEnd = proj.fromScreenLocation(new Point(sBottomLeftX+dx, sBottomLeftY+dy));
            polyLine[0] = gStart;
            polyLine[1] = gEnd;
            pointsArray.add(polyLine);
        }

        // The left edge is split into mRows steps, and each row line runs parallel to the top
        // edge.
        stepX = (int) ((bottomLeft.x - topLeft.x) / mRows);
        stepY = (int) ((bottomLeft.y - topLeft.y) / mRows);
        for (int i = 1; i < this.mRows; i++) {
            LatLng[] polyLine = new LatLng[2];

            int dx = i * stepX;
            int dy = i * stepY;
            LatLng gStart = proj.fromScreenLocation(new Point(sTopLeftX+dx, sTopLeftY+dy));
            LatLng gEnd = proj.fromScreenLocation(new Point(sTopRightX+dx, sTopRightY+dy));
            polyLine[0] = gStart;
            polyLine[1] = gEnd;
            pointsArray.add(polyLine);
        }

        ArrayList<List<LatLng>> result = new ArrayList<>();

        // With no polygon or no polygon points, an empty list is returned and nothing is drawn on
        // the map.
        if (poly == null) {
            return result;
        }
        List<LatLng> polyPoints = poly.getPolygonPointsUi();
        if (polyPoints == null) {
            return result;
        }
        ArrayList<Polyline> gridPolyLines = new ArrayList<>();

        int polySize = polyPoints.size();
        int lineCount = 0;
        for (LatLng[] line : pointsArray) {
            lineCount++;
            int hits =0;

            // Latitude is used as x and longitude as y, so the intersections are computed on a
            // flat plane of degrees.
            Line2D.Double gridLine = new Line2D.Double(line[0].latitude, line[0].longitude, line[1].latitude, line[1].longitude);
            List<LatLng> intersectionPoints = new ArrayList<>();
            // Only consecutive point pairs form edges. An edge from the last point back to the
            // first is tested only if the list repeats its first point.
            for (int i = 1; i < polySize; i++) {
                LatLng polyStart = polyPoints.get(i-1);
                LatLng polyEnd = polyPoints.get(i);


                Line2D.Double edgeLine = new Line2D.Double(polyStart.latitude,
                        polyStart.longitude,
                        polyEnd.latitude,
                        polyEnd.longitude
                );
                LatLng intersection = getIntersectionPoint(edgeLine, gridLine);
                if(intersection != null){
                    intersectionPoints.add(intersection);
                    hits ++;
                }
            }


            // With exactly two crossings, the single stretch between them is kept when its
            // midpoint is inside the polygon. Lines with zero or one crossing add nothing.
            if(hits == 2){
                LatLng p1 = intersectionPoints.get(0);
                LatLng p2 = intersectionPoints.get(1);

                LatLng midPoint = new LatLng((p1.latitude + p2.latitude) / 2
                        , (p1.longitude + p2.longitude) / 2);
                if(poly.contains(midPoint) > 0){
                    Logger.i(TAG, "line="+ (lineCount-1) +"; hits=" + hits + " midpoint(" + midPoint.toString() + ") HIT");
                    PolylineOptions options = new PolylineOptions()
                            .add(p1)
                            .add(p2)
                            .visible(true)
                            .zIndex(Integer.MAX_VALUE)
                            .color(Color.GREEN)
                            .width(10);
                    result.add(options.getPoints());

                    // The drawn polylines are collected so they can be handed to the polygon once
                    // all lines are processed.
                    Polyline polyline = map.addPolyline(options);
                    gridPolyLines.add(polyline);
                }
            }
            else if(hits > 2){
                for(int i=0; i < hits; i++){
                    LatLng p1 = intersectionPoints.get(i);
                    LatLng p2 = null;

                    // p2 is the nearest crossing ahead of p1 along the grid line, so each stretch
                    // between neighbouring crossings is tested once; the last crossing has none.
                    for(int j=0; j < hits; j++){
                        if(j != i && isAhead(line, p1, intersectionPoints.get(j), p2)){
                            p2 = intersectionPoints.get(j);
                            for(int k = 0; k < hits; k++){
                                LatLng tmp = intersectionPoints.get(k);
                                if( k != j && k != i){
                                    if(isBetween(p1, p2,tmp)){
                                        p2 = tmp;
                                    }
                                }
                            }
                        }
                    }
                    if(p2 != null){
                        LatLng midPoint = new LatLng((p1.latitude + p2.latitude) / 2
                                , (p1.longitude + p2.longitude) / 2);
                        if(poly.contains(midPoint) > 0) {
                            Logger.i(TAG, "line=" + (lineCount - 1) + "; hits=" + hits + " midpoint(" + midPoint.toString() + ") HIT");
                            PolylineOptions options = new PolylineOptions()
                                    .add(p1)
                                    .add(p2)
                                    .visible(true)
                                    .zIndex(Integer.MAX_VALUE)
                                    .color(Color.GREEN)
                                    .width(10);
                            result.add(options.getPoints());

                            Polyline polyline = map.addPolyline(options);
                            gridPolyLines.add(polyline);
                        }
                    }
                }
            }
        }
        poly.setGridLines(gridPolyLines);
        return result;
    }

    /**
     * Returns true if c lies ahead of p1 in the direction of line and, when p2 is not null, nearer
     * to p1 than p2 is. All three points lie on line.
     */
    private static boolean isAhead(LatLng[] line, LatLng p1, LatLng c, LatLng p2)
    {
        double dLat = line[1].latitude - line[0].latitude;
        double dLng = line[1].longitude - line[0].longitude;
        double along = (c.latitude - p1.latitude) * dLat + (c.longitude - p1.longitude) * dLng;
        return along > 0 && (p2 == null
                || along < (p2.latitude - p1.latitude) * dLat + (p2.longitude - p1.longitude) * dLng);
    }

    /**
     * Returns true if c lies strictly between p1 and p2 both in latitude and in longitude.
     */
    private static boolean isBetween(LatLng p1, LatLng p2 , LatLng c)
    {
        return ((p1.latitude > c.latitude && p2.latitude < c.latitude)
                || (p1.latitude < c.latitude && p2.latitude > c.latitude))
                &&
                ((p1.longitude > c.longitude && p2.longitude < c.longitude)
                        || (p1.longitude < c.longitude && p2.longitude > c.longitude));
    }


    /**
     * Returns null when the segments do not touch, when they are parallel or collinear (det is 0),
     * or when the crossing falls exactly on an end point of L1. A grid line passing precisely
     * through a polygon vertex therefore gets no hit from either edge that meets there.
     */
    public LatLng getIntersectionPoint(Line2D.Double L1, Line2D.Double L2)
    {
        LatLng pt=null;

        // if L1 and L2 do not cross, return null
        if (! L1.intersectsLine(L2) ) return pt;

        double px=L1.getX1(),
                py=L1.getY1(),
                rx=L1.getX2()-px,
                ry=L1.getY2()-py;
        double qx=L2.getX1(),
                qy=L2.getY1(),
                sx=L2.getX2()-qx,
                sy=L2.getY2()-qy;

        double det = sx*ry - sy*rx;
        if (det == 0) {
            return pt;
        } else {
            // fraction is the position along L1. For example, L1 from (0,0) to (2,0) and L2 from
            // (1,-1) to (1,1) give det = -4, fraction = 0.5 and the point (1,0).
            double fraction = (sx*(qy-py)+sy*(px-qx))/det;
            if (fraction==0 ||  fraction==1) return pt;  // intersection at end point!
            pt=new LatLng((px+fraction*rx), (py+fraction*ry));
            return pt;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The view is shifted by the distance from the gesture's down event to the current
            // event, added to its current position.
            setX(getX() + e2.getX() - e1.getX());
            setY(getY() + e2.getY() - e1.getY());
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The returned lists are discarded here; the effect of the tap is the polylines drawn
            // on the map and stored on the polygon.
            drawIntersectionGrid(app.mMap, app.mCurrentPolygon);
            return super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // For example, a factor of 4.0 multiplied by a pinch of 1.5 gives 6.0, which is
            // clamped to 5.0.
            mScaleFactor = Math.max(0.1f,
                    Math.min(mScaleFactor, 5.0f));

            if(mOriginalHeight == -1){
                mOriginalHeight = getHeight();
                mOriginalWidth = getWidth();
            }

            // Changing the layout params triggers a new layout pass. onDraw then spreads the same
            // number of lines over the new size.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = (int)(mOriginalWidth * mScaleFactor);
            params.height = (int)(mOriginalHeight * mScaleFactor);

            setLayoutParams(params);

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    class RotateListener
            extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // The detector's delta is accumulated with the opposite sign, and the total is applied
            // as an absolute rotation.
            mRotationDegrees -= detector.getRotationDegreesDelta();
            setRotation(mRotationDegrees);
            Logger.i(TAG, "onRotate - " + detector.getRotationDegreesDelta() + "  "+mRotationDegrees);
            invalidate();
            return true;
        }
    }
}
