/*
 * Shows the user's cloud devices in a MaterialDialog and lets the user upload the current project
 * or restore a device's project. Creating the dialog wires the list and starts loadDevices. The
 * save button uploads through FirebaseApi and reloads the list on success without closing. Tapping
 * a device fetches its project file URL, reads the file, appends the geometries to the shared list
 * under app.mLocker and reclusters. Feedback is given through toasts on the application context.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.BaseAdapter;
import com.privotec.measuremap.adapter.CloudDevicesAdapter;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.firebase.FirebaseApi;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.DeviceInfo;
import com.privotec.measuremap.xml.AwesomeXmlManager;

import java.util.ArrayList;
import java.util.List;

/**
 * My cloud: saves this device's project to the cloud and lists the devices that saved one; tapping
 * a device loads its project onto the map.
 */
public class CloudDialogFragment extends DialogFragment {

    private App app;
    private CloudDevicesAdapter mAdapter;
    private TextView mEmptyView;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The async callbacks below show toasts with this application context, which stays usable
        // after the dialog has closed.
        app = (App) getActivity().getApplication();
        View view = getActivity().getLayoutInflater().inflate(R.layout.cloud_devices, null);
        mEmptyView = (TextView) view.findViewById(R.id.cloud_empty_tv);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.cloud_devices_rv);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts empty; loadDevices replaces the data once the database answers.
        mAdapter = new CloudDevicesAdapter(getActivity(), new ArrayList<DeviceInfo>());
        mAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<DeviceInfo>() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, DeviceInfo device, int position) {
                restore(device);
            }
        });
        list.setAdapter(mAdapter);
        loadDevices();
        return new MaterialDialog.Builder(getActivity()).setTitle(R.string.my_cloud).setCustomView(view)
                .setPositiveButton(R.string.save_project, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        save();
                        // Returning false keeps the dialog open while the upload runs; on success
                        // the upload's handler reloads the list in place.
                        return false;
                    }
                })
                .setNegativeButton(R.string.close, null).create();
    }

    private void save() {
        UploadTask task = FirebaseApi.saveProjectData(app);
        // A null task means the upload never started, and it is reported the same way as a failed
        // upload.
        if (task == null) {
            Toast.makeText(app, R.string.not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        task.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                Toast.makeText(app, R.string.project_saved, Toast.LENGTH_SHORT).show();
                loadDevices();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(app, R.string.not_saved, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Lists the devices of users/<uid>/devices that have saved a project. */
    private void loadDevices() {
        DatabaseReference userRef = app.getUserReference();
        // Without a user reference nothing is loaded, and the empty view keeps the visibility the
        // layout gave it.
        if (userRef == null) {
            return;
        }
        // A single-value read, so the list reflects one snapshot and doesn't follow later changes;
        // a successful save triggers a fresh read.
        userRef.child("devices").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<DeviceInfo> devices = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    DeviceInfo device = child.getValue(DeviceInfo.class);
                    // Devices whose upload timestamp is 0 or less are left out of the list.
                    if (device.lastUploadTimestamp > 0) {
                        devices.add(device);
                    }
                }
                // The data is replaced and the whole list redrawn; the empty text shows only when
                // no device qualified.
                mAdapter.setNewData(devices);
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
            }

            // Read failures are ignored, and the list stays as it was.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Adds the device's saved project to the map. */
    private void restore(DeviceInfo device) {
        Task<Uri> urlTask = FirebaseApi.getProjectFileUrl(device.deviceId);
        // A null task ends the restore silently, without a toast.
        if (urlTask == null) {
            return;
        }
        urlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // Geometries are appended to what is already on the map, not swapped in. When the
                // load gives null nothing is added, but clustering is still re-enabled and the
                // dialog closed.
                ArrayList<AwesomeGeometry> geometries = AwesomeXmlManager.loadMMPFromUrl(app, uri.toString());
                if (geometries != null) {
                    // The shared geometry list has no locking of its own, so every writer holds
                    // mLocker.
                    synchronized (app.mLocker) {
                        app.mGeometries.addAll(geometries);
                    }
                    app.focusOnCurrentPolygons();
                }
                // loadMMPFromUrl stops clustering while it reads.
                app.canCluster = true;
                app.cluster();
                // The state-loss variant is used because this callback can arrive after the
                // activity saved its state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(app, R.string.not_loaded, Toast.LENGTH_LONG).show();
            }
        });
    }
}
