/*
 * Edits one polygon through a dialog of four switches and two buttons. Each time the dialog is
 * built, the polygon is found by id in app.mGeometries. Each switch is set from the polygon's flag
 * and then reports changes to onCheckedChanged, which applies them to the polygon. The buffer and
 * split buttons hand off to the host activity through ActivitySettingsCommunicator and close the
 * dialog.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.rey.material.widget.Switch;

/**
 * One polygon's settings: pins, intermediate distances, area and perimeter on its title label,
 * and the buffer and split operations, which the host activity runs.
 */
public class PolygonSetupDialogFragment extends DialogFragment
        implements Switch.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = "PolygonSetupDialogFragment";
    /**
     * Only the id is stored, so a recreated dialog looks the polygon up again instead of keeping
     * an old object.
     */
    private static final String ARG_POLYGON_ID = "/polygonId";

    private AwesomePolygon mPolygon;

    public static PolygonSetupDialogFragment newInstance(AwesomePolygon polygon) {
        PolygonSetupDialogFragment fragment = new PolygonSetupDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POLYGON_ID, polygon.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        App app = (App) getActivity().getApplication();
        mPolygon = app.mGeometries.getPolygon(getArguments().getInt(ARG_POLYGON_ID));
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.polygon_setup_dialog, null, false);

        // If the polygon is no longer found, the switches and buttons get no listeners and the
        // title is generic, so nothing below can reach the null polygon.
        if (mPolygon != null) {
            setupSwitch(rootView, R.id.setting_switch_pins, mPolygon.showPins);
            setupSwitch(rootView, R.id.setting_switch_intermediate_distances, mPolygon.showDistances);
            setupSwitch(rootView, R.id.setting_switch_area_measure, mPolygon.showAreaMeasure);
            setupSwitch(rootView, R.id.setting_switch_perimeter_measure, mPolygon.showPerimeterMeasure);
            rootView.findViewById(R.id.polygon_setup_buffer).setOnClickListener(this);
            rootView.findViewById(R.id.polygon_setup_split).setOnClickListener(this);
        }

        return new MaterialDialog.Builder(getActivity())
                .setTitle(mPolygon != null ? mPolygon.title : getString(R.string.polygon))
                .setCustomView(rootView)
                .setPositiveButton(R.string.done, null)
                .setCancelOnTouchOutside(true)
                .create();
    }

    private void setupSwitch(View rootView, int id, boolean checked) {
        Switch sw = (Switch) rootView.findViewById(id);
        // Set before the listener is attached, so the initial state does not call onCheckedChanged
        // or save anything.
        sw.setCheckedImmediately(checked);
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(Switch view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.setting_switch_pins:
                mPolygon.setPinsAlwaysVisible(isChecked, false, true);
                break;
            case R.id.setting_switch_intermediate_distances:
                mPolygon.setDistancesVisible(isChecked);
                break;
            // The area and perimeter flags are set directly, followed by a label refresh and a
            // database save; pins and distances go through the polygon's own setters.
            case R.id.setting_switch_area_measure:
                mPolygon.showAreaMeasure = isChecked;
                mPolygon.updateTitleLabel();
                mPolygon.saveToDB();
                break;
            case R.id.setting_switch_perimeter_measure:
                mPolygon.showPerimeterMeasure = isChecked;
                mPolygon.updateTitleLabel();
                mPolygon.saveToDB();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The host must implement ActivitySettingsCommunicator.
        ActivitySettingsCommunicator ac = (ActivitySettingsCommunicator) getActivity();
        if (v.getId() == R.id.polygon_setup_buffer) {
            // The buffer dialog gets the id, as this dialog does, not the polygon object.
            ac.onShowBufferDialog(mPolygon.getId());
        } else {
            // The split operation works on the unlocked current polygon.
            if (mPolygon.isLocked) {
                mPolygon.setLocked(false, false);
            }
            ac.onStartSplitOp();
        }
        // Closes after either button.
        dismiss();
    }
}
