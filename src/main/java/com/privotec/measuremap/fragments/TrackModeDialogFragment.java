/*
 * Dialog that sets a track mode interval, either seconds or a distance, on the map fragment and
 * turns that mode on or off. onCreateDialog finds the map fragment, seeds the number picker from
 * its trackModeTime and trackModeDistance, and picks the button labels and actions by whether the
 * map's track button is visible. Switching the segmented group saves the picker's entry into the
 * field of the mode being left before showing the other one, and updateTextView summarises both
 * saved values. Results are written back into the map fragment's fields and reported through
 * OnTrackModeListener when one has been set.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPicker;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;

public class TrackModeDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener, NumberPicker.OnNumberChangedListener {
    private static final String TAG = "TrackModeDialogFragment";
    private App app;
    /**
     * Interval in whole seconds; zero or less means no time interval is set.
     */
    private int trackModeTime;
    /**
     * Interval in meters, produced by app.convertToMeters from the picker's display unit; zero or
     * less means no distance interval is set.
     */
    private double trackModeDistance;
    private BaseMainActivity.AwesomeMapFragment mMap;
    private TextView textView;

    private OnTrackModeListener onTrackModeListener;
    private NumberPicker mNumberPicker;
    private AwesomeSegmentedGroup rgMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires a fragment with id map_fragment in the activity's support fragment manager,
        // because mMap is dereferenced just below without a null check.
        mMap = (BaseMainActivity.AwesomeMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        View vi = getActivity().getLayoutInflater().inflate(R.layout.track_mode_dialog, null);
        mNumberPicker = (NumberPicker) vi.findViewById(R.id.track_mode_distance_np);
        rgMode = (AwesomeSegmentedGroup) vi.findViewById(R.id.track_mode_rg);
        textView = (TextView) vi.findViewById(R.id.track_mode_tv);

        mNumberPicker.setTheme(R.style.BetterPickersDialogFragment_Light);
        mNumberPicker.setPlusMinusVisibility(View.GONE);
        // The dialog always opens in time mode, so the picker first shows seconds even when only a
        // distance was stored.
        rgMode.check(R.id.track_mode_time);
        trackModeTime = mMap.trackModeTime;
        trackModeDistance = mMap.trackModeDistance;
        mNumberPicker.setDecimalVisibility(View.GONE);
        mNumberPicker.setLabelText(getString(R.string.seconds));
        // A stored time of zero or less leaves the picker empty through reset instead of showing
        // 0.
        if (trackModeTime > 0) {
            mNumberPicker.setNumber(trackModeTime);
        } else {
            mNumberPicker.reset();
        }
        // Listeners are attached only after the initial check and number are set, so the check
        // call above does not run onCheckedChanged and overwrite the stored distance with the
        // picker's seconds.
        mNumberPicker.setOnNumberChangedListener(this);
        rgMode.setOnCheckedChangeListener(this);

        updateTextView();

        String btnPos = getString(R.string.enable);
        String btnNeg = getString(R.string.cancel);

        // A visible track button marks track mode as active, so the buttons become disable and
        // hide instead of enable and cancel.
        if (mMap.trackButtonVisibility == View.VISIBLE) {
            btnPos = getString(R.string.disable);
            btnNeg = getString(R.string.hide);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .setCancelOnTouchOutside(false)
                .setCustomView(vi)
                .setTitle(R.string.slideme_track)
                .setPositiveButton(btnPos, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {
                        // When inactive the positive button enables via checkAndStartTrackMode;
                        // when active it clears both intervals, hides the track button and reports
                        // the disable.
                        if (mMap.trackButtonVisibility != View.VISIBLE) {
                            checkAndStartTrackMode();
                        } else {
                            mMap.trackModeDistance = 0;
                            mMap.trackModeTime = 0;
                            mMap.trackButtonVisibility = View.GONE;
                            if (onTrackModeListener != null) {
                                onTrackModeListener.onDisableTrackMode();
                            }
                        }
                        return true;
                    }
                })
                .setNegativeButton(btnNeg, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {
                        // Cancel while inactive clears both intervals; hide while active saves the
                        // picker's entry into the selected mode's field and writes both back,
                        // leaving the mode enabled and calling no listener.
                        if (mMap.trackButtonVisibility != View.VISIBLE) {
                            mMap.trackModeDistance = 0;
                            mMap.trackModeTime = 0;
                        } else {
                            int checkedId = rgMode.getCheckedRadioButtonId();
                            if (checkedId == R.id.track_mode_time) {
                                // intValue drops any fraction, which matches time mode hiding the
                                // decimal key.
                                trackModeTime = mNumberPicker.getEnteredNumber().intValue();
                            } else if (checkedId == R.id.track_mode_distance) {
                                trackModeDistance = app.convertToMeters(mNumberPicker.getEnteredNumber().doubleValue(), true);
                            }
                            mMap.trackModeTime = trackModeTime;
                            mMap.trackModeDistance = trackModeDistance;
                        }
                        return true;
                    }
                });
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    private void checkAndStartTrackMode() {
        final SharedPreferences prefs = app.privatePrefs;
        // Both preferences default to true when absent, so the advice dialog appears unless the
        // user has explicitly turned off both intermediate distances and pins.
        if (!prefs.getBoolean("intermediate-distances", true)
                && !prefs.getBoolean("show-pins", true)) {
            startTrackMode();
        }else {
            new MaterialDialog.Builder(getActivity())
                    .setTitle(R.string.timer_advice)
                    .setMessage(R.string.timer_advice_sum)
                    .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            prefs
                                    .edit()
                                    .putBoolean("intermediate-distances", false)
                                    .putBoolean("show-pins", false)
                                    .commit();
                            startTrackMode();
                            return true;
                        }
                    })
                    .setNegativeButton(R.string.no, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            // Declining the advice still starts track mode, just without changing
                            // the preferences.
                            startTrackMode();
                            return true;
                        }
                    })
                    .setCancelOnTouchOutside(false)
                    .create().show();
        }
    }

    private void startTrackMode() {
        // Only the field of the selected mode is read from the picker; the other keeps the value
        // saved at the last mode switch, so both intervals can be active together.
        final int checkedId = rgMode.getCheckedRadioButtonId();
        if (checkedId == R.id.track_mode_time) {
            trackModeTime = mNumberPicker.getEnteredNumber().intValue();
        } else if (checkedId == R.id.track_mode_distance) {
            trackModeDistance = app.convertToMeters(mNumberPicker.getEnteredNumber().doubleValue(), true);
        }
        mMap.trackModeTime = trackModeTime;
        mMap.trackModeDistance = trackModeDistance;
        // Setting the button visible is what later makes this dialog open with disable and hide
        // labels.
        mMap.trackButtonVisibility = View.VISIBLE;
        if (onTrackModeListener != null) {
            onTrackModeListener.onEnableTrackMode();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the entered intervals in the fields across configuration
        // changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The new id is time, so the picker still holds the distance entry; it is converted to
        // meters and saved before the picker is reset and refilled with the stored seconds.
        if (checkedId == R.id.track_mode_time) {
            trackModeDistance = app.convertToMeters(mNumberPicker.getEnteredNumber().doubleValue(), true);
            mNumberPicker.setDecimalVisibility(View.GONE);
            mNumberPicker.setLabelText(getString(R.string.seconds));
            mNumberPicker.reset();
            if (trackModeTime > 0) {
                mNumberPicker.setNumber(trackModeTime);
            }
        } else if (checkedId == R.id.track_mode_distance) {
            // Mirror case: the picker still holds seconds, which are saved before it switches to
            // the decimal distance entry.
            trackModeTime = mNumberPicker.getEnteredNumber().intValue();
            mNumberPicker.setDecimalVisibility(View.VISIBLE);
            mNumberPicker.setLabelText(app.getDistanceUnit(true));
            mNumberPicker.reset();
            if (trackModeDistance > 0) {
                // The stored meters are shown in the display unit, the inverse of convertToMeters.
                mNumberPicker.setNumber(trackModeDistance / app.convertToMeters(1, true));
            }
        }
    }

    @Override
    public void onNumberChanged(double number) {
        // Every picker change re-renders the summary line under the picker.
        updateTextView();
    }

    /**
     * Builds an HTML summary with each positive interval in a font tag coloured app.themeColor,
     * joined by the and string when both are set. For example, time 30 and distance set gives the
     * base message, then " 30 seconds", then " and", then the formatted distance; with neither
     * positive the text view is hidden.
     */
    private void updateTextView() {
        String msg = getString(R.string.track_mode_msg);
        boolean canDisplay = false;
        if (trackModeTime > 0) {
            canDisplay = true;
            msg = msg + "<font color='" + app.themeColor + "'> " + trackModeTime + " " + getString(R.string.seconds).toLowerCase() + "</font>";
        }

        if (trackModeDistance > 0) {
            canDisplay = true;
            if (trackModeTime > 0) msg += " " + getString(R.string.and);
            msg = msg + "<font color='" + app.themeColor + "'> " + app.getIntermediateDistanceString((float)trackModeDistance) + "</font>";
        }

        if (canDisplay) {
            textView.setText(Html.fromHtml(msg));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener may stay null, since every call to it in this class is guarded.
     */
    public void setOnTrackModeListener(OnTrackModeListener onTrackModeListener) {
        this.onTrackModeListener = onTrackModeListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * onEnableTrackMode is called after the intervals are written and the track button is made
     * visible; onDisableTrackMode after both intervals are cleared and the button hidden.
     */
    public interface OnTrackModeListener {
        void onEnableTrackMode();

        void onDisableTrackMode();
    }
}
