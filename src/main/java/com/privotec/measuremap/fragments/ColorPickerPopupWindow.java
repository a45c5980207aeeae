/*
 * Shows a popup below an anchor view where the user picks the area fill colour and the line stroke
 * colour. Each colour comes from six preset swatches or a custom hue slider. Each choice is saved
 * to the app's private preferences as a colour plus a slider-progress key, applied to the current
 * polygon if there is one, and reported to the host activity through onColorsChanged. refresh
 * rebuilds the controls from those preferences, and the isFirst flag keeps the check events it
 * fires from being saved back. Releasing a slider commits its hue.
 */
package com.privotec.measuremap.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialSlider;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Utils;

import io.codetail.animation.ViewAnimationUtils;

public class ColorPickerPopupWindow implements RadioGroup.OnCheckedChangeListener, MaterialSlider.OnSliderChangeListener {

    /**
     * Slider range in degrees, matching the 0 to 360 hue scale that HSVToColor takes.
     */
    private static final int HUE_MAX = 360;
    /**
     * Default slider hues, used when no progress is stored. They are static, so every new instance
     * overwrites them in its constructor.
     */
    private static int DEF_HUE_AREA;
    private static int DEF_HUE_LINE;

    private PopupWindow mPopupWindow;
    private LinearLayout mWrapperView;
    private Activity mActivity;
    private View mAnchor;
    private ActivitySettingsCommunicator ac;
    private App app;

    private RadioGroup rgArea;
    private RadioGroup rgLine;
    private RadioButton rbCustomArea;
    private RadioButton rbCustomLine;
    private MaterialSlider sbCustomArea;
    private MaterialSlider sbCustomLine;

    /**
     * True while refresh checks radio buttons in code, so onCheckedChanged ignores those events;
     * show clears it once refresh has run.
     */
    private boolean isFirst = true;

    public ColorPickerPopupWindow(Activity activity, View anchor) {
        mActivity = activity;
        // The host activity must implement ActivitySettingsCommunicator and its application must
        // be App, or these casts throw ClassCastException.
        ac = (ActivitySettingsCommunicator) activity;
        app = (App) activity.getApplication();
        mAnchor = anchor;
        float hsv[] = new float[3];
        // The default area hue follows the theme colour's hue, truncated to whole degrees; the
        // default line hue is taken from the fixed colour literal below.
        Color.colorToHSV(app.themeColor, hsv);
        DEF_HUE_AREA = (int) hsv[0];
        Color.colorToHSV(Color.parseColor("#f44444"), hsv);
        DEF_HUE_LINE = (int) hsv[0];
        // create reads the default hues through refresh, so it must run after they are set.
        create();
    }

    public void create() {
        View view = View.inflate(mActivity, R.layout.color_picker, null);
        mWrapperView = (LinearLayout) view.findViewById(R.id.color_picker_ll);
        rgArea = (RadioGroup) view.findViewById(R.id.color_picker_area_rg);
        rgLine = (RadioGroup) view.findViewById(R.id.color_picker_line_rg);
        sbCustomArea = (MaterialSlider) view.findViewById(R.id.color_picker_area_sb);
        sbCustomLine = (MaterialSlider) view.findViewById(R.id.color_picker_line_sb);
        rbCustomArea = (RadioButton) view.findViewById(R.id.color_area_custom);
        rbCustomLine = (RadioButton) view.findViewById(R.id.color_line_custom);
        rgArea.setOnCheckedChangeListener(this);
        rgLine.setOnCheckedChangeListener(this);
        sbCustomArea.setOnSliderChangeListener(this);
        sbCustomLine.setOnSliderChangeListener(this);
        sbCustomArea.setMax(HUE_MAX);
        sbCustomLine.setMax(HUE_MAX);

        refresh();

        // Width is fixed at 350 dp converted to pixels; height wraps the content.
        mPopupWindow = new PopupWindow(view, Utils.convertPixelsFromDp(app, 350), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a touch outside the window dismiss it, which
        // also fires the dismiss listener below.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        // -1 selects the platform's default popup animation; the circular reveal in show runs on
        // top of it.
        mPopupWindow.setAnimationStyle(-1);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal notifies the activity, including a preset pick that has already
                // notified it in onCheckedChanged.
                ac.onColorsChanged();
            }
        });
    }

    private void refresh() {

        // This is set before any check() call, so the onCheckedChanged callbacks those calls cause
        // are ignored rather than saved again.
        isFirst = true;

        // Slider positions come from the stored progress keys, not from the stored colours, so
        // after a preset pick the slider sits at the hue saved for that preset.
        sbCustomArea.setProgress(app.privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));
        sbCustomLine.setProgress(app.privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));

        int color = app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
        boolean isCustom;
        // Color.rgb forces alpha to 255, so a translucent fill still matches the opaque preset
        // constants. A custom hue that lands exactly on a preset is shown as that preset rather
        // than Custom: hue 120 at full saturation gives 0x00FF00, which is GREEN.
        switch (Color.rgb(Color.red(color), Color.green(color), Color.blue(color))) {
            // Default matching
            case Color.BLACK:
                rgArea.check(R.id.color_area_black);
                isCustom = false;
                break;
            case Color.YELLOW:
                rgArea.check(R.id.color_area_yellow);
                isCustom = false;
                break;
            case Color.GREEN:
                rgArea.check(R.id.color_area_green);
                isCustom = false;
                break;
            case Color.BLUE:
                rgArea.check(R.id.color_area_blue);
                isCustom = false;
                break;
            case Color.RED:
                rgArea.check(R.id.color_area_red);
                isCustom = false;
                break;
            case Color.WHITE:
                rgArea.check(R.id.color_area_white);
                isCustom = false;
                break;
            default:
                rgArea.check(R.id.color_area_custom);
                isCustom = true;
        }
        // The slider can only be used while Custom is checked.
        sbCustomArea.setEnabled(isCustom);

        color = app.privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());
        switch (Color.rgb(Color.red(color), Color.green(color), Color.blue(color))) {
            // Default matching
            case Color.BLACK:
                rgLine.check(R.id.color_line_black);
                isCustom = false;
                break;
            case Color.YELLOW:
                rgLine.check(R.id.color_line_yellow);
                isCustom = false;
                break;
            case Color.GREEN:
                rgLine.check(R.id.color_line_green);
                isCustom = false;
                break;
            case Color.BLUE:
                rgLine.check(R.id.color_line_blue);
                isCustom = false;
                break;
            case Color.RED:
                rgLine.check(R.id.color_line_red);
                isCustom = false;
                break;
            case Color.WHITE:
                rgLine.check(R.id.color_line_white);
                isCustom = false;
                break;
            default:
                rgLine.check(R.id.color_line_custom);
                isCustom = true;
        }
        sbCustomLine.setEnabled(isCustom);
    }

    public void show() {
        // refresh runs first so the controls reflect preferences changed since the last showing;
        // isFirst is cleared afterwards so later user checks are saved.
        refresh();
        isFirst = false;
        mPopupWindow.showAsDropDown(mAnchor);
        // The reveal is posted so the wrapper has been laid out and has a real size when the
        // animator is built.
        mWrapperView.post(new Runnable() {
            @Override
            public void run() {
                // The reveal grows from the top-right corner (x = width, y = 0). Because width
                // minus cx is 0, dx is the full width, and the radius hypot(width, height) reaches
                // the bottom-left corner; for example, 1050 by 600 gives about 1209.
                int cx = mWrapperView.getWidth();
                int dx = Math.max(cx, mWrapperView.getWidth() - cx);
                int dy = Math.max(0, mWrapperView.getHeight() + 0);
                float finalRadius = (float) Math.hypot(dx, dy);
                Animator animator = ViewAnimationUtils.createCircularReveal(mWrapperView, cx, 0, 0, finalRadius);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(400);
                animator.start();
            }
        });
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        // The guard makes dismiss a no-op when the popup is not showing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Saves and applies a user's swatch choice for whichever group changed, then notifies the
     * activity.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!isFirst) {
            // isPreset stays true for preset colors, which close the popup; Custom sets it false so
            // the slider stays open for adjustment.
            boolean isPreset = true;
            int hue, color = 0;
            if (group == rgArea) {
                // Loads the stored fill so that its alpha can be carried over to whichever preset
                // or hue is chosen.
                color = app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
                int alpha = Color.alpha(color);
                hue = 0;
                if (checkedId == R.id.color_area_red) {
                    color = Color.RED;
                    hue = Utils.convertColorToHue(color);
                    // Each preset keeps the previous fill alpha; for example, a stored alpha of
                    // 0x80 with RED gives 0x80FF0000.
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_blue) {
                    color = Color.BLUE;
                    hue = Utils.convertColorToHue(color);
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_green) {
                    color = Color.GREEN;
                    hue = Utils.convertColorToHue(color);
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_yellow) {
                    color = Color.YELLOW;
                    hue = Utils.convertColorToHue(color);
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_white) {
                    color = Color.WHITE;
                    hue = Utils.convertColorToHue(color);
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_black) {
                    color = Color.BLACK;
                    hue = Utils.convertColorToHue(color);
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                } else if (checkedId == R.id.color_area_custom) {
                    hue = sbCustomArea.getProgress();
                    // Custom uses full saturation and full value, so the slider only chooses the
                    // hue; 240 with alpha 0x80 gives 0x800000FF.
                    color = Color.HSVToColor(alpha, new float[]{hue, 1, 1});
                    isPreset = false;
                }
                // The colour and the slider hue are saved together; if no known id matched, the
                // loaded colour is saved back with hue 0.
                app.privatePrefs.edit().putInt("area-color", color).putInt("area-color-progress", hue).commit();
                sbCustomArea.setEnabled(!isPreset);
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.setFillColor(color);
                }
                ac.onColorsChanged();
            } else if (group == rgLine) {
                color = app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultStrokeColor());
                hue = 0;
                if (checkedId == R.id.color_line_red) {
                    color = Color.RED;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_blue) {
                    color = Color.BLUE;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_green) {
                    color = Color.GREEN;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_yellow) {
                    color = Color.YELLOW;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_white) {
                    color = Color.WHITE;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_black) {
                    color = Color.BLACK;
                    hue = Utils.convertColorToHue(color);
                } else if (checkedId == R.id.color_line_custom) {
                    hue = sbCustomLine.getProgress();
                    // A line colour from the slider is always fully opaque, unlike an area colour,
                    // which keeps the stored alpha.
                    color = Color.HSVToColor(255, new float[]{hue, 1, 1});
                    isPreset = false;
                }
                app.privatePrefs.edit().putInt("line-color", color).putInt("line-color-progress", hue).commit();
                sbCustomLine.setEnabled(!isPreset);
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.setStrokeColor(color);
                }
                ac.onColorsChanged();
            }
            if (isPreset) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * Gives a live preview only: while the user drags, the custom button's right-hand compound
     * drawable is tinted with the full-saturation hue, and nothing is saved.
     */
    @Override
    public void onSliderChange(MaterialSlider slider, int value, boolean fromUser) {
        int color;
        if (slider == sbCustomArea) {
            color = Color.HSVToColor(255, new float[]{value, 1, 1});
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
            // swatch; SRC_ATOP keeps its shape but replaces its colour. Setting it back with nulls
            // clears the other three positions.
            Drawable da = rbCustomArea.getCompoundDrawables()[2];
            da.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            rbCustomArea.setCompoundDrawables(null, null, da, null);
        } else if (slider == sbCustomLine) {
            color = Color.HSVToColor(255, new float[]{value, 1, 1});
            Drawable dl = rbCustomLine.getCompoundDrawables()[2];
            dl.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            rbCustomLine.setCompoundDrawables(null, null, dl, null);
        }
    }

    /**
     * Commits the hue when the drag ends, mirroring the Custom branch of onCheckedChanged: the
     * area keeps the stored fill alpha, and the line is saved opaque.
     */
    @Override
    public void onStopTrack(MaterialSlider slider, int value) {
        int color;
        if (slider == sbCustomArea) {
            int alpha = Color.alpha(app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app)));
            color = Color.HSVToColor(alpha, new float[]{value, 1, 1});
            app.privatePrefs.edit().putInt("area-color", color).putInt("area-color-progress", value).commit();
            if (app.mCurrentPolygon != null) {
                app.mCurrentPolygon.setFillColor(color);
            }
            ac.onColorsChanged();
        } else if (slider == sbCustomLine) {
            color = Color.HSVToColor(255, new float[]{value, 1, 1});
            app.privatePrefs.edit().putInt("line-color", color).putInt("line-color-progress", value).commit();
            if (app.mCurrentPolygon != null) {
                app.mCurrentPolygon.setStrokeColor(color);
            }
            ac.onColorsChanged();
        }
    }
}
