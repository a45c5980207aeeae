package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;

/**
 * Shows how far an export is and which file is being written. ExportWorker calls the setters from
 * its worker thread, possibly before the dialog exists, so the values are kept and shown on the
 * main thread once the views are there. The close button is enabled at 100.
 */
public class ExportProgressDialogFragment extends DialogFragment {

    /**
     * Runs mShowValues on the main thread, the only thread that may touch the views, whichever
     * thread calls the setters.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread writes these values and the main thread reads them.
     */
    private volatile int mProgress;
    private volatile String mFilename;
    private MaterialDialog mDialog;
    private ProgressBar pbProgress;
    private TextView tvFilename;
    /**
     * One shared Runnable: every post still runs it, and each run shows the latest values, not the
     * values at posting time.
     */
    private final Runnable mShowValues = new Runnable() {
        @Override
        public void run() {
            showValues();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View custom = getActivity().getLayoutInflater().inflate(R.layout.export_progress_dialog, null, false);
        pbProgress = (ProgressBar) custom.findViewById(R.id.export_progress_pb);
        tvFilename = (TextView) custom.findViewById(R.id.export_progress_filename_tv);
        mDialog = new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.menu_export)
                .setCustomView(custom)
                .setPositiveButton(R.string.done, null)
                .create();
        // Back and outside taps cannot close the dialog. The done button closes it, and it is
        // enabled only at 100.
        setCancelable(false);
        // Shows values that were set before the dialog existed.
        showValues();
        return mDialog;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        mHandler.post(mShowValues);
    }

    public void setGeneratingFilename(String filename) {
        mFilename = filename;
        mHandler.post(mShowValues);
    }

    private void showValues() {
        // Before onCreateDialog the views are null, so the values are only kept until then.
        if (mDialog != null) {
            pbProgress.setProgress(mProgress);
            tvFilename.setText(mFilename);
            mDialog.setPositiveButtonEnabled(mProgress >= 100);
        }
    }
}
