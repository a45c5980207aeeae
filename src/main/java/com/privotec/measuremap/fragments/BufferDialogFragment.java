/*
 * Dialog that lets the user build a buffer polygon around an existing polygon. A static map
 * preview is refreshed whenever the distance or the join style changes. The chosen join style is
 * kept in private preferences, so it carries over to the next dialog. On Create, the distance is
 * converted from the user's unit to meters and the buffer is built on a background AsyncTask. That
 * task logs analytics events around the build and dismisses the dialog when it finishes. When the
 * dialog is shown with the tutorial argument set, numbered tooltips point at each control and are
 * removed again when the view is destroyed.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.imageutils.StaticMapFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.Tutorials;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.PolygonOptions;

import it.sephiroth.android.library.tooltip.Tooltip;

public class BufferDialogFragment extends DialogFragment {
    private static final String TAG = "BufferDialogFragment";
    private App app;
    private AwesomePolygon mPolygon;
    private ImageView ivPreview;
    private AwesomeSegmentedGroup rgJoinStyle;
    private EditText etTitle;
    private EditText etDistance;
    private MaterialDialog mDialog;
    /**
     * Set when Create starts a build, and stays set for the rest of this dialog's life.
     */
    private BufferCreatorAsync mCreator;

    /**
     * The id is the key that onCreateDialog passes to app.mGeometries.getPolygon. Arguments
     * survive fragment recreation.
     */
    public static BufferDialogFragment newInstance(int polygonId) {
        BufferDialogFragment fragment = new BufferDialogFragment();
        Bundle args = new Bundle();
        args.putInt("/polygonId", polygonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an App, which supplies geometries, unit conversion,
        // preferences and analytics.
        app = (App) getActivity().getApplication();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.buffer_polygon_dialog, null, false);
        int polygonId = getArguments().getInt("/polygonId");
        // Looked up each time the dialog is created, so a recreated fragment reads the polygon
        // again.
        mPolygon = app.mGeometries.getPolygon(polygonId);
        ivPreview = (ImageView) rootView.findViewById(R.id.buffer_preview_iv);
        rgJoinStyle = (AwesomeSegmentedGroup) rootView.findViewById(R.id.buffer_join_style_rg);
        etTitle = (EditText) rootView.findViewById(R.id.buffer_name_et);
        etDistance = (EditText) rootView.findViewById(R.id.buffer_distance_et);

        // Default title for the new polygon; for example, "Field A" becomes "Field A-buffer".
        etTitle.setText(mPolygon.title + "-buffer");
        // The EditText sits inside an intermediate layout within the TextInputLayout, so the hint
        // is set two parents up.
        TextInputLayout parent = (TextInputLayout) etDistance.getParent().getParent();
        // The hint names the user's unit, because the typed value is in that unit and is converted
        // to meters before any geometry work.
        parent.setHint(getString(R.string.distance) + " (" + app.getDistanceUnit(true) + ")");
        etDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String distanceStr = s.toString();
                MaterialDialog d = (MaterialDialog) getDialog();
                // Blank input, or text that is not yet a number such as a lone ".", disables Create.
                if (!distanceStr.trim().equals("")) {
                    // Create is enabled before parsing and turned off again if the text is not a
                    // number. For example, "12.5" keeps it on, while a lone "-" turns it off.
                    d.setPositiveButtonEnabled(true);
                    // Read from preferences rather than the radio group, relying on the checked
                    // listener to keep the two in step.
                    int joinStyle = app.privatePrefs.getInt("buffer-join-style", 1);
                    double distanceMeter;
                    try {
                        distanceMeter = app.convertToMeters(Double.parseDouble(distanceStr), true);
                    } catch (NumberFormatException e) {
                        d.setPositiveButtonEnabled(false);
                        return;
                    }
                    // Each accepted keystroke builds new buffer geometry and requests a new image;
                    // typing "25" previews 2 and then 25.
                    updatePreview(distanceMeter, joinStyle);
                } else {
                    d.setPositiveButtonEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // join styles: 1 = round, 2 = mitre, 3 = square
        int joinStyleId = R.id.btn_buffer_join_style_round;
        // Restores the last stored style; any other stored value falls back to round.
        switch (app.privatePrefs.getInt("buffer-join-style", 1)) {
            case 2:
                joinStyleId = R.id.btn_buffer_join_style_mitre;
                break;
            case 3:
                joinStyleId = R.id.btn_buffer_join_style_square;
                break;
        }
        // Checking before the listener is attached keeps this restore from writing the preference
        // or building a preview.
        rgJoinStyle.check(joinStyleId);
        rgJoinStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int joinStyle = 1;
                if (checkedId == R.id.btn_buffer_join_style_round) {
                    joinStyle = 1;
                } else if (checkedId == R.id.btn_buffer_join_style_mitre) {
                    joinStyle = 2;
                } else if (checkedId == R.id.btn_buffer_join_style_square) {
                    joinStyle = 3;
                }
                // commit writes synchronously, so the Create handler and the text watcher read the
                // new style at once.
                app.privatePrefs.edit().putInt("buffer-join-style", joinStyle).commit();
                String distanceStr = etDistance.getText().toString();
                // With an empty field there is nothing to preview, so only the preference changes.
                if (distanceStr != null && !distanceStr.trim().equals("")) {
                    double distanceMeter;
                    try {
                        distanceMeter = app.convertToMeters(Double.parseDouble(distanceStr), true);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    updatePreview(distanceMeter, joinStyle);
                }
            }
        });

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .setCustomView(rootView)
                .setPositiveButton(getString(R.string.create), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(final MaterialDialog dialogInterface, int which) {
                        int joinStyle = app.privatePrefs.getInt("buffer-join-style", 1);
                        String distanceStr = etDistance.getText().toString();
                        // A second tap while the buffer is still being built starts no second build.
                        if (mCreator == null && distanceStr != null && !distanceStr.trim().equals("")) {
                            // Create is enabled only after the text has parsed in the watcher.
                            double distance = Double.parseDouble(distanceStr);
                            double distanceMeter = app.convertToMeters(distance, true);
                            OnBufferCreatedListener onBufferCreatedListener = new OnBufferCreatedListener(){
                                @Override
                                public void onBufferCreated() {
                                }
                            };

                            mCreator = new BufferCreatorAsync(onBufferCreatedListener, etTitle.getText().toString());
                            // AsyncTask takes a single parameter type, so the join style travels
                            // as a Double and is turned back with intValue; for example, mitre 2
                            // becomes 2.0 and then 2.
                            mCreator.execute(distanceMeter, (double) joinStyle);
                        }
                        return false;
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        return true;
                    }
                }).create();

        // With an empty distance field, Create starts disabled until the watcher enables it.
        dialog.setPositiveButtonEnabled(!etDistance.getText().toString().isEmpty());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // newInstance does not set this key, so Bundle.getBoolean reads false unless a
                // caller adds it.
                if (getArguments().getBoolean("/tutorial")) {
                    showTutorialIfExist();
                }
            }
        });

        // The keyboard stays closed when the dialog opens, until the user taps a field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mDialog = dialog;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes tooltips 1 to 5, the same ids that showTutorialIfExist uses.
        hideTutorial();
        Logger.i(TAG, "onDestroyView");
    }

    private void showTutorialIfExist() {
        Context ctx = getActivity();
        Tutorials.showToolTip(ctx, ivPreview, Tooltip.Gravity.RIGHT, 1, "This is a preview that shows how the buffer will look like while you input the values.");
        Tutorials.showToolTip(ctx, rgJoinStyle, Tooltip.Gravity.LEFT, 2, "Step 1: Set the buffer corner style");
        Tutorials.showToolTip(ctx, etTitle, Tooltip.Gravity.RIGHT, 3, "Step 2: Set title here");
        Tutorials.showToolTip(ctx, etDistance, Tooltip.Gravity.LEFT, 4, "Step 3: Set the width of the buffer outside the polygon");
        // Needs mDialog, which is assigned at the end of onCreateDialog, before the show listener
        // can run.
        Tutorials.showToolTip(ctx, mDialog.getPositiveButton(), Tooltip.Gravity.RIGHT, 5, "Step 4: Click here when you're finished to create the buffer");
    }

    private void hideTutorial() {
        Context ctx = getActivity();
        Tutorials.removeToolTip(ctx, 1);
        Tutorials.removeToolTip(ctx, 2);
        Tutorials.removeToolTip(ctx, 3);
        Tutorials.removeToolTip(ctx, 4);
        Tutorials.removeToolTip(ctx, 5);
    }

    /**
     * Draws the original polygon and the buffer together on a static map sized to the ImageView,
     * using the app's current map type.
     */
    private void updatePreview(double distance, int joinStyle) {
        PolygonOptions poly = mPolygon.polygonOptions;
        // Built in meters, with the same join style code that the final buffer uses.
        PolygonOptions buffer = mPolygon.generateBufferPoints(distance, joinStyle, true);

        String previewUrl = StaticMapFetcher.getPolygonWithBufferImageUrl(ivPreview.getWidth(), ivPreview.getHeight(), StaticMapFetcher.toMapType(app.getMapType()), poly, buffer);
        // The placeholder shows while the image loads, and each new load into ivPreview replaces
        // the previous request for that view.
        Glide.with(getActivity()).load(previewUrl)
                .placeholder(R.drawable.img_staticmap_defalut)
                .crossFade()
                .into(ivPreview);
    }

    interface OnBufferCreatedListener {
        void onBufferCreated();
    }

    class BufferCreatorAsync extends AsyncTask<Double, Integer, Boolean> {
        private OnBufferCreatedListener onBufferCreatedListener;
        private String bufferTitle;

        public BufferCreatorAsync(OnBufferCreatedListener listener, String bufferTitle) {
            this.onBufferCreatedListener = listener;
            this.bufferTitle = bufferTitle;
        }

        @Override
        protected Boolean doInBackground(Double... params) {
            // params[0] is the distance in meters and params[1] is the join style code, in the
            // order execute passes them.
            double distanceMeter = params[0];
            int joinStyleInt = params[1].intValue();
            // These names are used only in the analytics bundle; code 3 is logged as "bevel".
            String joinStyle = "round";
            if (joinStyleInt == 2) {
                joinStyle = "mitre";
            } else if (joinStyleInt == 3) {
                joinStyle = "bevel";
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", mPolygon.title);
            bundle.putString("points_count", mPolygon.getPointsCount() + "");
            // Logged as text in meters; for example, 25 meters becomes "25.0".
            bundle.putString("distance", distanceMeter + "");
            bundle.putString("join_style", joinStyle);
            app.logEvent("create_buffer_start", bundle);
            // Runs on the worker thread, so the dialog stays responsive during the build. The same
            // bundle is logged before and after, so the two events carry matching fields.
            mPolygon.createBuffer(distanceMeter, joinStyleInt, bufferTitle);
            app.logEvent("create_buffer_finish", bundle);
            // onPostExecute does not read this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (onBufferCreatedListener != null) {
                // Runs on the main thread after the build.
                onBufferCreatedListener.onBufferCreated();
            }
            // After a rotation this fragment is detached, and after the user left its state is
            // saved, so it is dismissed only while added and without needing the state.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    }
}
