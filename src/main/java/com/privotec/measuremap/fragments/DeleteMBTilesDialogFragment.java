/*
 * Confirmation dialog that removes one offline MBTiles provider, chosen by its position in the
 * app's provider list.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;

public class DeleteMBTilesDialogFragment extends DialogFragment {
	
	private static final String EXTRA_INDEX = "prov-index";
	
	private App app;
	private MBTilesOfflineProvider mProvider;

	/**
	 * The index travels in the arguments bundle, so a recreated dialog still knows it; it must
	 * still be a valid position in app.mbTilesProviders when the dialog is built.
	 */
	public static DeleteMBTilesDialogFragment newInstance(int index) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_INDEX, index);
		DeleteMBTilesDialogFragment frag = new DeleteMBTilesDialogFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		app = (App) getActivity().getApplication();
		int index = getArguments().getInt(EXTRA_INDEX);
		// The provider is looked up each time the dialog is created, so the dialog reflects the
		// list at that moment.
		mProvider = app.mbTilesProviders.get(index);
		return new MaterialDialog.Builder(getActivity())
        .setTitle(R.string.remove_mbtiles)
        .setMessage(getString(R.string.remove_confirm) + " '" + mProvider.getName() + "'?")
        .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
			@Override
			public boolean onClick(MaterialDialog dialog, int which) {
				// The provider removes itself first and is then dropped from the shared list as an
				// object, not by index.
				mProvider.remove();
				app.mbTilesProviders.remove(mProvider);
				return true;
			}
		})
        .setNegativeButton(R.string.no, null)
        .setCancelOnTouchOutside(true)
        .create();
	}
}
