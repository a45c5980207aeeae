/*
 * Builds a dialog whose only content is a RecyclerView of the app's polygons followed by its
 * spots. The list is bound to a GeometriesAdapter, which also receives the app and the activity.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.GeometriesAdapter;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;

import java.util.ArrayList;

/** Lists every polygon and spot, each with info and delete (GeometriesAdapter). */
public class GeometriesDialogFragment extends DialogFragment {

    public static final String TAG = "GeometriesDialogFragment";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        App app = (App) getActivity().getApplication();
        // a copy: the adapter removes its rows itself, the app its geometries
        ArrayList<AwesomeGeometry> geometries = new ArrayList<AwesomeGeometry>(app.getPolygons());
        geometries.addAll(app.getSpots());
        // The list is built in code, so the dialog needs no layout. Each new dialog reads the
        // app's geometries as they are at that moment.
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new GeometriesAdapter(app, getActivity(), geometries));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.geometries).setView(list).create();
    }
}
