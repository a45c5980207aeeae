/*
 * Runs guided on-screen tutorials over the main activity, using TourGuide overlays with tooltips
 * and static helpers for standalone anchored tooltips. At most one TourGuide handler is held at a
 * time. The showcase methods reuse it, cleaning up the previous highlight before playing on a new
 * target. The start methods first cancel any running tutorial and set mTutorialType. The spot
 * tutorial then builds a three-step sequence, while the buffer tutorial animates a demo polygon
 * onto the map and showcases its label. mTutorialType gates next(), and the sequence's finish
 * callback resets both the handler and the type.
 */
package com.privotec.measuremap.main;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.privotec.measuremap.R;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import it.sephiroth.android.library.tooltip.Tooltip;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class Tutorials {
    private static final String TAG = "Tutorials";
    /**
     * Sentinel for "no tutorial running"; it differs from every tutorial id (0 to 3), and
     * hasTutorial compares against it.
     */
    public static final int NO_TUTORIAL = -1;
    public static final int TUTORIAL_SPOT = 0;
    public static final int TUTORIAL_BUFFER = 1;
    public static final int TUTORIAL_SPLIT_POLYGON = 2;
    public static final int TUTORIAL_PREVIEW_OP = 3;

    /**
     * Supplies the theme colours for overlays and tooltips, plus the map and camera focus used by
     * the buffer tutorial.
     */
    private App app;
    private final BaseMainActivity activity;

    /**
     * The same two fade instances (600 ms, keeping their end alpha) are shared by every overlay
     * built in this class.
     */
    private Animation mEnterAnimation;
    private Animation mExitAnimation;

    /**
     * Null means no tour exists. It is set by the showcase methods and playSequence, and nulled by
     * cancelTutorial and the sequence's finish callback.
     */
    private TourGuide mTutorialHandler;

    private int mTutorialType = NO_TUTORIAL;

    public Tutorials(BaseMainActivity activity) {
        this.app = activity.app;
        this.activity = activity;

        mEnterAnimation = new AlphaAnimation(0f, 1f);
        mEnterAnimation.setDuration(600);
        mEnterAnimation.setFillAfter(true);

        mExitAnimation = new AlphaAnimation(1f, 0f);
        mExitAnimation.setDuration(600);
        mExitAnimation.setFillAfter(true);
    }

    /**
     * Defaults to a Click technique, and through the next overload to a Circle overlay, ending in
     * the full view overload.
     */
    public void showcase(View view, String title, String description){
        showcase(
                view,
                title,
                description,
                TourGuide.Technique.Click);
    }

    public void showcase(View view, String title, String description, TourGuide.Technique technique){
        showcase(
                view,
                title,
                description,
                technique,
                Overlay.Style.Circle);
    }

    public void showcase(View view, String title, String description, Overlay.Style overlayStyle){
        showcase(
                view,
                title,
                description,
                TourGuide.Technique.Click,
                overlayStyle);
    }

    public void showcase(View view,
                         String title,
                         String description,
                         TourGuide.Technique technique,
                         Overlay.Style overlayStyle){

        // An existing handler is reused after cleanUp(false), whereas cancelTutorial calls
        // cleanUp() and discards it; either way only one handler instance is kept.
        if(mTutorialHandler == null)
            mTutorialHandler = TourGuide.init(activity);
        else
            mTutorialHandler.cleanUp(false);

        // The overlay uses the half theme colour and the tooltip uses the full theme colour, as in
        // every tour built here.
        mTutorialHandler.with(technique)
                .setOverlay(new Overlay()
                                .setEnterAnimation(mEnterAnimation)
                                .setExitAnimation(mExitAnimation)
                                .setBackgroundColor(app.themeColorHalf)
                                .setStyle(overlayStyle)
                )
                .setToolTip(new ToolTip()
                        .setTitle(title)
                        .setDescription(description)
                        .setBackgroundColor(app.themeColor)
                ).playOn(view);
    }

    /**
     * Same as the View overload, but the target is a screen rectangle of width by height at point,
     * for map features that have no View, such as the buffer tutorial's polygon label.
     */
    public void showcase(Point point,
                         int width,
                         int height,
                         String title,
                         String description,
                         TourGuide.Technique technique,
                         Overlay.Style overlayStyle){

        if(mTutorialHandler == null)
            mTutorialHandler = TourGuide.init(activity);
        else
            mTutorialHandler.cleanUp(false);

        mTutorialHandler.with(technique)
                .setOverlay(new Overlay()
                                .setEnterAnimation(mEnterAnimation)
                                .setExitAnimation(mExitAnimation)
                                .setBackgroundColor(app.themeColorHalf)
                                .setStyle(overlayStyle)
                )
                .setToolTip(new ToolTip()
                        .setTitle(title)
                        .setDescription(description)
                        .setBackgroundColor(app.themeColor)
                ).playOn(point, width, height);
    }

    public void addToSequence(View view,
                              String title,
                              String description,
                              TourGuide.Technique technique,
                              Overlay.Style overlayStyle){

        // Appends only while a handler exists and plays a sequence; after a plain showcase, or
        // once the finish callback has nulled the handler, the call does nothing.
        if(mTutorialHandler != null && mTutorialHandler.hasSequence()){
            // Built with the same settings as newTourPlayLater; playLater prepares the step
            // without showing it until the sequence reaches it.
            TourGuide tour = TourGuide.init(activity).with(technique)
                    .setOverlay(new Overlay()
                                    .setEnterAnimation(mEnterAnimation)
                                    .setExitAnimation(mExitAnimation)
                                    .setBackgroundColor(app.themeColorHalf)
                                    .setStyle(overlayStyle)
                    )
                    .setToolTip(new ToolTip()
                            .setTitle(title)
                            .setDescription(description)
                            .setBackgroundColor(app.themeColor)
                    )
                    .playLater(view);

            mTutorialHandler.addToSequence(tour);
        }
    }

    /**
     * Gated on mTutorialType and on the handler. A handler left set by a plain showcase is not
     * advanced when no tutorial type is active, and a tutorial with no tour yet (split, or buffer
     * while its polygon is drawn) has nothing to advance.
     */
    public void next(){
        if(hasTutorial() && mTutorialHandler != null){
            mTutorialHandler.next();
        }
    }

    /**
     * Returns 0 when no handler exists; otherwise the handler reports the sequence position.
     */
    public int getCurrentStep(){
        return (mTutorialHandler != null) ?
                mTutorialHandler.getCurrentSquence() : 0;

    }

    /**
     * Unlike cancelTutorial, this keeps the handler and mTutorialType, so hasTutorial stays true
     * and next() can still advance.
     */
    public void clearTutorial(){
        if(mTutorialHandler != null){
            mTutorialHandler.cleanUp(false);
        }
    }

    /**
     * Drops the handler entirely, so the next showcase or sequence starts from TourGuide.init, and
     * resets the type so next() stops acting.
     */
    public void cancelTutorial(){
        if(mTutorialHandler != null){
            mTutorialHandler.cleanUp();
        }
        mTutorialHandler = null;
        mTutorialType = NO_TUTORIAL;
    }

    public int getCurrentTutorial() {
        return mTutorialType;
    }

    public boolean hasTutorial(){
        return !(mTutorialType == NO_TUTORIAL);
    }

    /**
     * Produces a step for a Sequence: playLater defers showing it until the sequence reaches it.
     */
    private TourGuide newTourPlayLater(View view,
                                       String title,
                                       String description,
                                       TourGuide.Technique technique,
                                       Overlay.Style overlayStyle){
        return TourGuide.init(activity).with(technique)
                .setOverlay(new Overlay()
                                .setEnterAnimation(mEnterAnimation)
                                .setExitAnimation(mExitAnimation)
                                .setBackgroundColor(app.themeColorHalf)
                                .setStyle(overlayStyle)
                )
                .setToolTip(new ToolTip()
                        .setTitle(title)
                        .setDescription(description)
                        .setBackgroundColor(app.themeColor)
                )
                .playLater(view);
    }

    /**
     * ContinueMethod.None leaves advancing between steps to explicit calls such as next(); the
     * default Pointer and overlay apply to steps that do not set their own.
     */
    private Sequence.SequenceBuilder newBuilder(){
        return new Sequence.SequenceBuilder()
                .setDefaultOverlay(new Overlay()
                        .setEnterAnimation(mEnterAnimation)
                        .setExitAnimation(mExitAnimation)
                        .setBackgroundColor(app.themeColorHalf)
                )
                .setDefaultPointer(new Pointer())
                .setContinueMethod(Sequence.ContinueMethod.None);
    }

    public void startBufferTutorial() {
        // Cancelling first clears any prior handler, and disabling gestures stops the user panning
        // away while the demo polygon is drawn.
        cancelTutorial();
        activity.setMapGesturesEnabled(false);

        mTutorialType = TUTORIAL_BUFFER;

        AwesomePolygon poly = new AwesomePolygon();
        // The demo polygon and each of its points are kept out of the database.
        poly.disableSaveToDB();
        // Six points, the last repeating the first, so the crosshair returns to the start before
        // the ring is closed.
        AwesomePoint[] points = {
                new AwesomePoint(poly, new LatLng(39.5103194, -0.33501595),BasePoint.NO_ALTITUDE),
                new AwesomePoint(poly, new LatLng(39.50947122, -0.33537403),BasePoint.NO_ALTITUDE),
                new AwesomePoint(poly, new LatLng(39.50964272, -0.33599563),BasePoint.NO_ALTITUDE),
                new AwesomePoint(poly, new LatLng(39.51029327, -0.33571567),BasePoint.NO_ALTITUDE),
                new AwesomePoint(poly, new LatLng(39.51027336, -0.33550009),BasePoint.NO_ALTITUDE),
                new AwesomePoint(poly, new LatLng(39.5103194, -0.33501595),BasePoint.NO_ALTITUDE),
        };

        // Centres the camera on the polygon at zoom 19 so every demo point is on screen.
        app.focusOnPoint(Utils.getPolygonCenter(points), 19, false);

        // Draws the demo polygon point by point, then highlights its label
        final Handler handler = new Handler();
        // The Runnable keeps its own index. The first run is immediate and the following ticks
        // come 1400 ms apart, so the six points are sent at 0, 1400 … 7000 ms and the closing
        // branch runs at 8400 ms.
        handler.post(new Runnable() {
            int currentIndex = 0;
            @Override
            public void run() {

                // Checked on every tick, so cancelling mid-animation, or another tutorial taking
                // over, stops drawing and gives gestures back.
                if(mTutorialType != TUTORIAL_BUFFER)
                    activity.setMapGesturesEnabled(true);
                else if (currentIndex < points.length) {
                    final AwesomePoint point = points[currentIndex];
                    point.disableSaveToDB();
                    // Each crosshair move takes 700 ms, half a tick, so each point is added in the
                    // finish callback well before the next move starts.
                    activity.moveCrosshairTo(point.getPosition(), 700, new BaseMainActivity.OnCrosshairMoveFinishedListener() {
                        @Override
                        public void onMoveFinished() {
                            poly.addPoint(point, true, false);
                        }
                    });
                    currentIndex++;
                    handler.postDelayed(this, 1400);
                } else {
                    // Closing and locking run only after all six ticks have queued their points;
                    // the last callback fires 700 ms after the sixth tick, before this 8400 ms
                    // tick.
                    poly.setClosed(true);
                    poly.setLocked(true, true, false, false);

                    // A 100 dp square is converted to pixels; the label's screen position is moved
                    // up by half of it. For example, at 2 px per dp the square is 200 px and y
                    // drops by 100.
                    int displayThreshold = Utils.convertDipToPixels(app, 100);
                    Projection proj = app.mMap.getProjection();
                    Point p = proj.toScreenLocation(poly.getLabelTitlePosition());
                    p.y = p.y - displayThreshold / 2;
                    showcase(
                            p, displayThreshold, displayThreshold,
                            "STEP 1: Create a polygon",
                            "Create a polygon, lock it, and show the info window",
                            TourGuide.Technique.Click,
                            Overlay.Style.Circle);

                    // Gestures return only after the showcase is on screen, ending the locked
                    // drawing phase.
                    activity.setMapGesturesEnabled(true);
                }
            }
        });
    }

    public void startPreviewOperationTutorial() {
    }

    /**
     * Only cancels any previous tutorial and records the type; no tour is created, so next() has
     * nothing to advance.
     */
    public void startSplitPolygonTutorial() {
        cancelTutorial();
        mTutorialType = TUTORIAL_SPLIT_POLYGON;
    }

    public void startSpotTutorial(){
        cancelTutorial();
        mTutorialType = TUTORIAL_SPOT;

        // Three steps: tap the crosshair-mode button, drag the crosshair, then tap the crosshair
        // to place the spot.
        Sequence.SequenceBuilder builder = newBuilder();

        builder.add(
                newTourPlayLater(
                        activity.btnCrosshairMode,
                        "STEP 1: Switch to Spot Mode",
                        "Tap on this button to switch crosshair modes",
                        TourGuide.Technique.Click,
                        Overlay.Style.Circle)
        );

        builder.add(
                newTourPlayLater(
                        activity.rlCrosshair,
                        "STEP 2: Move crosshair",
                        "Drag the crosshair to the desired location",
                        TourGuide.Technique.Drag,
                        Overlay.Style.Circle)
        );

        builder.add(
                newTourPlayLater(
                        activity.rlCrosshair,
                        "STEP 3: Set location and place Spot",
                        "Tap on the crosshair or tap the magic button to create the Spot.",
                        TourGuide.Technique.Click,
                        Overlay.Style.Circle)
        );

        playSequence(builder);
    }

    private void playSequence(Sequence.SequenceBuilder builder){
        // Replaces any handler with one that plays the whole sequence. When it finishes, the
        // handler and type are reset, so hasTutorial becomes false and addToSequence becomes a
        // no-op.
        mTutorialHandler = TourGuide.init(activity)
                .setOnTourFinished(new TourGuide.OnTourFinished() {
                    @Override
                    public void onTourFinished() {
                        Logger.i(TAG, "Tutorial finished here");
                        mTutorialHandler = null;
                        mTutorialType = NO_TUTORIAL;
                    }
                })
                .playInSequence(builder.build());
    }

    /**
     * Static and independent of the tutorial handler. It shows an arrowed tooltip, at most 250 dp
     * wide, with no overlay, anchored to anchorView, and returns the view already shown.
     */
    public static Tooltip.TooltipView showToolTip(Context ctx, View anchorView, Tooltip.Gravity gravity, int tooltipId, String text) {

        Tooltip.TooltipView tooltip = Tooltip.make(ctx,
                new Tooltip.Builder(tooltipId)
                        .withOverlay(false)
                        .maxWidth(Utils.convertDipToPixels(ctx, 250))
                        .closePolicy(new Tooltip
                                .ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 0)
                        .text(text)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .anchor(anchorView, gravity)
                        .withArrow(true)
                        .build()
        );
        tooltip.show();
        return tooltip;
    }

    public static void removeToolTip(Context ctx, int tooltipId) {
        // tooltipId must match the id passed to showToolTip for the same tooltip.
        Tooltip.remove(ctx, tooltipId);
    }
}
