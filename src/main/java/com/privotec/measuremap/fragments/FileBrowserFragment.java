/*
 * Lists a folder's entries in a RecyclerView and acts on them, either loading files onto the map
 * or saving the project as an MMP. A FileBrowserAdapterLoader builds a FileBrowserAdapter for
 * mPath and mType. Opening a folder changes mPath and restarts that loader, and onLoadFinished
 * swaps in the new adapter. The adapter's rows call back through ActivityFileBrowserListener,
 * which this fragment implements. Checked files live in app.selectedFiles keyed by path, so they
 * stay checked while other folders are browsed. Loading and saving run on AsyncTasks and dismiss
 * the dialog when they finish.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.FileBrowserAdapterLoader;
import com.privotec.measuremap.files.AwesomeDropboxFile;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.listeners.ActivityFileBrowserListener;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.xml.AwesomeXmlManager;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Browses local storage (AwesomeFile.TYPE_LOCAL) or Dropbox (TYPE_DROPBOX). In load mode a tapped
 * file, or the files checked after a long press, are put on the map: .mbtiles as a layer, the rest
 * through AwesomeXmlManager.loadFile. In save mode the project is saved to Dropbox as an MMP in
 * the shown folder, or over a tapped .mmp file.
 */
public class FileBrowserFragment extends DialogFragment implements ActivityFileBrowserListener,
        LoaderManager.LoaderCallbacks<FileBrowserFragment.FileBrowserAdapter> {

    public static final String TAG = "FileBrowserFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate, so the start folder, storage
     * type and mode come back when the fragment is recreated.
     */
    private static final String ARG_PATH = "path";
    private static final String ARG_TYPE = "type";
    private static final String ARG_LOAD_MODE = "load-mode";

    @BindView(R.id.file_browser_path_tv) TextView tvPath;
    @BindView(R.id.file_browser_pb) ProgressBar pbLoading;
    @BindView(R.id.file_browser_rv) RecyclerView rvFiles;
    @BindView(R.id.file_browser_filename_et) EditText etFilename;
    @BindView(R.id.file_browser_action_btn) Button btnAction;

    private App app;
    private Unbinder mUnbinder;
    private final MultiSelector mMultiSelector = new MultiSelector();
    private String mPath;
    /**
     * The storage type handed to every loader this fragment creates, and so to every adapter.
     */
    private int mType;
    private boolean mIsLoadFileMode;

    /**
     * Keeps the values in the arguments rather than in fields, so onCreate can read them again
     * after the system recreates the fragment.
     */
    public static FileBrowserFragment newInstance(String path, int type, boolean loadFileMode) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_LOAD_MODE, loadFileMode);
        FileBrowserFragment frag = new FileBrowserFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        mPath = getArguments().getString(ARG_PATH);
        mType = getArguments().getInt(ARG_TYPE);
        mIsLoadFileMode = getArguments().getBoolean(ARG_LOAD_MODE);
        // A fresh map for each browser: files checked in an earlier browser are dropped, so the
        // load count starts at zero.
        app.selectedFiles = new HashMap<>();
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browser_fragment, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        rvFiles.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only save mode needs a file name.
        etFilename.setVisibility(mIsLoadFileMode ? View.GONE : View.VISIBLE);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick();
            }
        });
        // Sets the button's text and visibility before any file is checked.
        updateFragmentMultiSelected(mType);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays until onLoadFinished; initLoader reuses a loader that survived a
        // configuration change instead of reading the folder again.
        onReloadDataStarted();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized once the dialog exists, so the list fills the whole screen instead of a small
        // dialog window.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    /**
     * onCreateLoader reads mPath, so mPath must be set before restartLoader builds the new loader.
     */
    private void browse(String path) {
        mPath = path;
        onReloadDataStarted();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<FileBrowserAdapter> onCreateLoader(int id, Bundle args) {
        return new FileBrowserAdapterLoader(getActivity(), mMultiSelector, this, mPath, mType, mIsLoadFileMode);
    }

    @Override
    public void onLoadFinished(Loader<FileBrowserAdapter> loader, FileBrowserAdapter adapter) {
        // Replaces the whole adapter; the checked state comes from app.selectedFiles and not from
        // the adapter, so it survives the swap.
        rvFiles.setAdapter(adapter);
        tvPath.setText(mPath);
        onReloadDataFinished();
    }

    @Override
    public void onLoaderReset(Loader<FileBrowserAdapter> loader) {
    }

    /** Loads the checked files, or saves into the shown folder. */
    private void onActionClick() {
        if (mIsLoadFileMode) {
            // Copies the checked files, so the list the task walks is separate from the map that
            // later clicks change.
            load(new ArrayList<>(app.selectedFiles.values()));
        } else {
            String name = etFilename.getText().toString().trim();
            if (name.isEmpty()) {
                name = getString(R.string.no_name);
            }
            if (!StringUtils.endsWithIgnoreCase(name, ".mmp")) {
                name += ".mmp";
            }
            // Example: for mPath "/Projects" and the text "plan" this saves "/Projects/plan.mmp".
            // "Plan.MMP" keeps its own extension because the test ignores case, and an empty field
            // takes the no_name string.
            save((mPath.endsWith("/") ? mPath : mPath + "/") + name);
        }
    }

    private void load(final ArrayList<AwesomeFile> files) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The spinner is not hidden again here, because the dialog is dismissed when loading ends.
        onReloadDataStarted();
        new AsyncTask<Void, Void, ArrayList<AwesomeGeometry>>() {
            private final ArrayList<String> mMBTiles = new ArrayList<>();

            @Override
            protected ArrayList<AwesomeGeometry> doInBackground(Void... voids) {
                ArrayList<AwesomeGeometry> geos = new ArrayList<>();
                for (AwesomeFile f : files) {
                    // MBTiles files are only collected here; their layers are added on the main
                    // thread in onPostExecute.
                    if (f.isMBTiles()) {
                        String path = localPath(f);
                        // A null path means the copy failed, so that file is skipped while the
                        // others still load.
                        if (path != null) {
                            mMBTiles.add(path);
                        }
                    } else {
                        ArrayList<AwesomeGeometry> read = AwesomeXmlManager.loadFile(app, activity, f,
                                BuildConfig.MAX_POLYGONS, BuildConfig.MAX_POINTS, true);
                        // A file that yields null adds nothing but does not stop the rest.
                        if (read != null) {
                            geos.addAll(read);
                        }
                    }
                }
                return geos;
            }

            @Override
            protected void onPostExecute(ArrayList<AwesomeGeometry> geos) {
                for (String path : mMBTiles) {
                    app.addMBTilesLayer(path);
                }
                // app.mGeometries is shared under app.mLocker, so the new geometries are added
                // while holding that lock.
                synchronized (app.mLocker) {
                    app.mGeometries.addAll(geos);
                }
                // Runs after the new geometries are added, so they are included.
                app.focusOnCurrentPolygons();
                dismissAllowingStateLoss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** SQLite needs a local file, so a Dropbox .mbtiles is copied to the app's folder first. */
    private String localPath(AwesomeFile f) {
        if (f.getType() == AwesomeFile.TYPE_LOCAL) {
            return f.getPath();
        }
        // The copy is named after the file alone, so a second file with the same name from another
        // folder overwrites the first copy.
        File copy = new File(app.appDir + "/mbtiles", f.getName());
        copy.getParentFile().mkdirs();
        try (InputStream in = f.getInputStream(); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KiB blocks until read reports the end of the stream with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "localPath - " + e.getMessage());
            return null;
        }
    }

    private void save(final String path) {
        onReloadDataStarted();
        new AsyncTask<Void, Void, AwesomeDropboxFile>() {
            @Override
            protected AwesomeDropboxFile doInBackground(Void... voids) {
                // Writes the current polygons and spots to the given path; a null result marks a
                // failed save.
                return AwesomeXmlManager.saveXmlToDropbox(app, path, app.getPolygons(), app.getSpots());
            }

            @Override
            protected void onPostExecute(AwesomeDropboxFile file) {
                // The toast names the path or reports failure, and the dialog closes either way.
                Toast.makeText(app, file != null ? app.getString(R.string.saved_to, path)
                        : app.getString(R.string.not_saved), Toast.LENGTH_LONG).show();
                dismissAllowingStateLoss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setMultiSelectionMode(boolean value) {
        // In selectable mode a tap on a file toggles its check instead of opening it (see
        // FileHolder.onClick).
        mMultiSelector.setSelectable(value);
    }

    @Override
    public boolean isMultiSelectionMode() {
        return mMultiSelector.isSelectable();
    }

    @Override
    public void onFileCheckedStateChanged(AwesomeFile file, boolean checked) {
        // Keyed by path, so checking the same file twice keeps one entry, and unchecking removes
        // it whichever object stands for that file.
        if (checked) {
            app.selectedFiles.put(file.getPath(), file);
        } else {
            app.selectedFiles.remove(file.getPath());
        }
    }

    @Override
    public void onFileCheckedStateChanged(ArrayList<AwesomeFile> files, boolean checked) {
        for (AwesomeFile file : files) {
            onFileCheckedStateChanged(file, checked);
        }
    }

    /** Shows the load button with the count of checked files; saving always shows its button. */
    @Override
    public void updateFragmentMultiSelected(int fragment) {
        // Example: with three files checked in load mode, the button reads the load string
        // followed by " (3)". When the last one is unchecked, the button hides and selection mode
        // ends, so the next tap loads a single file again.
        int count = app.selectedFiles.size();
        if (mIsLoadFileMode) {
            btnAction.setText(getString(R.string.load) + " (" + count + ")");
            btnAction.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (count == 0) {
                setMultiSelectionMode(false);
            }
        } else {
            btnAction.setText(R.string.save);
        }
    }

    @Override
    public boolean isLoadFileMode() {
        return mIsLoadFileMode;
    }

    @Override
    public void onFileSelected(AwesomeFile file) {
        // Folders open in both modes, even while files are being checked.
        if (file.isFolder()) {
            browse(file.getPath());
        } else if (mIsLoadFileMode) {
            load(new ArrayList<>(Collections.singletonList(file)));
        } else {
            onSaveFile(file);
        }
    }

    /** Only an MMP is overwritten with the project. */
    @Override
    public void onSaveFile(AwesomeFile file) {
        // In save mode a tap on any other file does nothing.
        if (StringUtils.endsWithIgnoreCase(file.getName(), ".mmp")) {
            save(file.getPath());
        }
    }

    @Override
    public boolean hasSelectedPath(String path) {
        // The adapter uses this to draw a row as checked, and toggle uses it to flip the check.
        return app.selectedFiles.containsKey(path);
    }

    @Override
    public void onReloadDataStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReloadDataFinished() {
        pbLoading.setVisibility(View.GONE);
    }

    /** The folder's entries; when not at the root, entry 0 is the parent folder (".."). */
    public static class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.FileHolder> {
        private final LayoutInflater mInflater;
        private final ArrayList<AwesomeFile> mFiles;
        private final MultiSelector mMultiSelector;
        private final ActivityFileBrowserListener mListener;
        /**
         * At the root no parent entry is listed, so entry 0 is then a normal entry.
         */
        private final boolean mIsRoot;
        private final boolean mIsLoadFileMode;

        public FileBrowserAdapter(Context context, ArrayList<AwesomeFile> files, MultiSelector multiSelector,
                                  ActivityFileBrowserListener listener, boolean isRoot, boolean isLoadFileMode) {
            mInflater = LayoutInflater.from(context);
            mFiles = files;
            mMultiSelector = multiSelector;
            mListener = listener;
            mIsRoot = isRoot;
            mIsLoadFileMode = isLoadFileMode;
        }

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform's activated list item, so setActivated in onBindViewHolder draws the
            // checked state.
            return new FileHolder(mInflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
        }

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            AwesomeFile file = mFiles.get(position);
            holder.mFile = file;
            // Example: outside the root, entry 0 reads ".." whatever its name; a folder "maps"
            // reads "maps/", and a file keeps its name.
            holder.mName.setText(position == 0 && !mIsRoot ? ".." : file.isFolder() ? file.getName() + "/" : file.getName());
            // Recomputed at each bind from the selected paths, because holders are reused for
            // other files.
            holder.itemView.setActivated(mListener.hasSelectedPath(file.getPath()));
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }

        class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            final TextView mName;
            AwesomeFile mFile;

            FileHolder(View view) {
                super(view);
                mName = (TextView) view.findViewById(android.R.id.text1);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Folders still open while files are being checked, so checks can span several
                // folders.
                if (mMultiSelector.isSelectable() && !mFile.isFolder()) {
                    toggle();
                } else {
                    mListener.onFileSelected(mFile);
                }
            }

            /** Starts checking files for loading several at once. */
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled, so it does nothing in save mode
                // or on folders.
                if (!mIsLoadFileMode || mFile.isFolder()) {
                    return false;
                }
                mListener.setMultiSelectionMode(true);
                toggle();
                return true;
            }

            private void toggle() {
                // Flips the file's check, refreshes the action button, then rebinds this row so
                // its activated state matches.
                mListener.onFileCheckedStateChanged(mFile, !mListener.hasSelectedPath(mFile.getPath()));
                mListener.updateFragmentMultiSelected(mFile.getType());
                notifyItemChanged(getAdapterPosition());
            }
        }
    }
}
