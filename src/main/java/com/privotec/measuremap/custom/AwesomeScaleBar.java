/*
 * Draws a map scale bar: each redraw projects the view's left and right edges, at half the app's
 * screen height, onto the map and measures the great-circle distance between them. It then rounds
 * that distance down to a leading digit times a power of ten and draws a centred bar of matching
 * length with ticks and a label formatted by the app. Nothing is drawn until setMap supplies a
 * map, and setMap and updateScale only request a redraw.
 */
package com.privotec.measuremap.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Class that displays a scale like map on the bottom of the app
 */
public class AwesomeScaleBar extends View {


    private float lineTopSize;
    /**
     * Display density factor that turns the dp-sized constants into pixels.
     */
    private float ds;
    private Context context ;
    private Paint paintText;
    private Paint paintLine;

    private float cLineTopSize = 8f;
    private float cTextSize = 12f;
    private float distanceFromBottom = 100f;
    private App app;
    private GoogleMap mMap;
    private static final String STR_KM     = "km";
    private static final String STR_M      = "m";

    public AwesomeScaleBar(final Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AwesomeScaleBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AwesomeScaleBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init(){
        app = App.getInstance();
        final DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        ds = metrics.density;

        //text painter initialization
        paintText = new TextPaint();
        paintText.setColor(Color.WHITE);
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setStrokeWidth(ds*1+0.5f);
        paintText.setShadowLayer(ds*2+0.5f, 0f, 0f, Color.BLACK);

        //line painter initialization
        paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(ds*2+0.5f);
        paintLine.setShadowLayer(ds*2+0.5f, 0f, 0f, Color.parseColor("#aa000000"));

        // With the default of 8 and a density of 2, end ticks are 16 px tall.
        lineTopSize = cLineTopSize * ds;

        setWillNotDraw(false);
        //software layer so the shadows are drawn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            setLayerType(View.LAYER_TYPE_SOFTWARE , null);

    }

    public void setMap(final GoogleMap mMap){
        this.mMap = mMap;
        invalidate();
    }

    public void updateScale(){
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void draw(final Canvas canvas) {
        // Drawing is skipped when the view is fully transparent, no map is set, or the camera zoom
        // is 1 or below.
        if (getAlpha() == 0.0f || mMap == null  || (mMap.getCameraPosition().zoom <= 1.0f)){ //do nothing
        }
        else {

            final int width = getWidth();
            final int height = getHeight();

            final int y = height / 2;
            // Both points share one horizontal line and span the view's left offset and width, so
            // the distance is the map length the view covers.
            final LatLng leftEdge =
                    mMap.getProjection().fromScreenLocation(new Point(getLeft(), app.mScreenHeight/2));
            final LatLng rightEdge =
                    mMap.getProjection().fromScreenLocation(new Point(getLeft()+width, app.mScreenHeight/2));
            final float distance = (float) SphericalUtil.computeDistanceBetween(leftEdge, rightEdge);

            //normalize distance to smallest integer multiplier of 10
            //to draw something like a 'nice' line
            int i = 1;
            // Finds the first power of ten above the distance and then steps back one, so for 3456
            // m the loop ends at 10000 and i becomes 1000. Below 1 m, i ends as 1 and the rounded
            // distance is 0.
            do {
                i *= 10;
            } while (i <= distance);
            // Truncating distance/i keeps only the leading digit, so 3456/1000 gives 3 and 3000 m
            // is shown.
            i = i/10;

            //integer multiples of distance to fit projected map distance
            final float roundedDistance = ((int) (distance/i)) * i;

            //get new projected length
            final float barLength = (roundedDistance/distance)*width;
            // The bar keeps the map's metres-per-pixel ratio: 3000 of 3456 m over 400 px gives
            // about 347 px, which leaves about 26 px on each side.
            final float startX = (width - barLength) / 2;


            String text = app.getIntermediateDistanceString(roundedDistance, 0);



            // ds is the display density.
            paintText.setTextSize(cTextSize*this.ds );
            // With centre alignment, shifting by half the width puts the label's right edge at the
            // bar's right end, one font line below it.
            float textWidth = paintText.measureText(text);
            //draw lines
            canvas.drawLine(startX,y,startX+barLength,y,paintLine);
            // End ticks use the full tick height, the middle tick two thirds and the quarter ticks
            // half, all centred on the bar.
            canvas.drawLine(startX,y-lineTopSize/2,startX,y+lineTopSize/2,paintLine);
            canvas.drawLine(startX+barLength,y-lineTopSize/2,startX+barLength,y+lineTopSize/2,paintLine);
            canvas.drawLine(startX+barLength/2,y-lineTopSize/3,startX+barLength/2,y+lineTopSize/3,paintLine);
            canvas.drawLine(startX+barLength/4,y-lineTopSize/4,startX+barLength/4,y+lineTopSize/4,paintLine);
            canvas.drawLine(startX+3*barLength/4,y-lineTopSize/4,startX+3*barLength/4,y+lineTopSize/4,paintLine);

            //draw text
            canvas.drawText(text,startX+barLength-textWidth/2, y + paintText.getFontSpacing(), paintText);

        }

    }
}
