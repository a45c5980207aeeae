/*
 * Dialog that asks for an export file name and which formats to produce, then passes those choices
 * to ExportWorker. Each format switch starts from a stored preference that defaults to on. Its
 * state is saved back on every dismissal, whether the user chose Export or Cancel or the dialog
 * was dismissed some other way.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.ExportWorker;
import com.rey.material.widget.Switch;

public class ExportDialogFragment extends DialogFragment implements Switch.OnCheckedChangeListener {

	private App app;
	private EditText etFilename;
	private Switch swPdf;
	private Switch swPng;
	private Switch swKml;
	private Switch swCsv;
	private Switch swGpx;
	private Switch swMmp;

	public static ExportDialogFragment newInstance() {
		return new ExportDialogFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateDialog and onDismiss both depend on app, which is set here before either of them
		// runs.
		app = App.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View custom = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null, false);
		etFilename = (EditText) custom.findViewById(R.id.export_filename_et);
		swPdf = (Switch) custom.findViewById(R.id.export_pdf_sw);
		swPng = (Switch) custom.findViewById(R.id.export_png_sw);
		swKml = (Switch) custom.findViewById(R.id.export_kml_sw);
		swCsv = (Switch) custom.findViewById(R.id.export_csv_sw);
		swGpx = (Switch) custom.findViewById(R.id.export_gpx_sw);
		swMmp = (Switch) custom.findViewById(R.id.export_mmp_sw);
        swPdf.setOnCheckedChangeListener(this);
        swPng.setOnCheckedChangeListener(this);
        swKml.setOnCheckedChangeListener(this);
        swCsv.setOnCheckedChangeListener(this);
        swGpx.setOnCheckedChangeListener(this);
        swMmp.setOnCheckedChangeListener(this);

        // A missing key defaults to true, so the first export selects every format.
        swPdf.setChecked(app.privatePrefs.getBoolean("export-pdf", true));
        swPng.setChecked(app.privatePrefs.getBoolean("export-png", true));
        swKml.setChecked(app.privatePrefs.getBoolean("export-kml", true));
        swCsv.setChecked(app.privatePrefs.getBoolean("export-csv", true));
        swGpx.setChecked(app.privatePrefs.getBoolean("export-gpx", true));
        swMmp.setChecked(app.privatePrefs.getBoolean("export-mmp", true));

        Dialog d = new MaterialDialog.Builder(getActivity())
				.setTitle(getString(R.string.menu_export))
				.setCustomView(custom)
				.setPositiveButton(getString(R.string.menu_export), new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog materialDialog, int i) {
                        generateAndExport();
                        return true;
					}
				})
				.setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog materialDialog, int i) {
                        return true;
					}
				})
				.create();
		// Keeps the keyboard hidden when the dialog opens, even though the filename field can take
		// focus.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return d;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps this fragment, and the switch fields that onDismiss reads,
        // across activity recreation.
        setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * Saves each switch under the key it was loaded from; the puts go into one edit, so their
	 * order does not matter.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
        app.privatePrefs.edit()
                .putBoolean("export-pdf", swPdf.isChecked())
                .putBoolean("export-png", swPng.isChecked())
                .putBoolean("export-kml", swKml.isChecked())
                .putBoolean("export-csv", swCsv.isChecked())
                .putBoolean("export-mmp", swMmp.isChecked())
                .putBoolean("export-gpx", swGpx.isChecked())
                .commit();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Required by the listener interface and left empty; the switch states are read directly at
	 * export time and at dismiss time.
	 */
	@Override
	public void onCheckedChanged(Switch view, boolean isChecked) {

	}

    /**
     * The filename is passed exactly as typed and may be empty; the last argument to export is
     * null.
     */
    private void generateAndExport() {
        ExportWorker.export(getActivity(), new ExportWorker.ExportOptions()
                .createCsv(swCsv.isChecked())
                .createGpx(swGpx.isChecked())
                .createKml(swKml.isChecked())
                .createMmp(swMmp.isChecked())
                .createPdf(swPdf.isChecked())
                .createPng(swPng.isChecked())
                .filename(etFilename.getText().toString()), null);
    }
}
