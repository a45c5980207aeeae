/*
 * Stores and fetches the user's project in Firebase Storage, one file for each signed-in user and
 * device, under projects/<uid>/<deviceId>/project.mmp. Saving serializes the app's polygons and
 * spots as XML into memory, uploads the bytes, and on success records this device's info under the
 * user's database node. The fetch methods build the same path for a given device id, or resolve a
 * download URL, and return the started task. Each method returns null instead of a task when
 * Storage, the signed-in user or a required id is missing, so callers must check for null before
 * attaching listeners.
 */
package com.privotec.measuremap.firebase;

import android.net.Uri;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.DeviceInfo;
import com.privotec.measuremap.utils.Utils;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

public class FirebaseApi {

    public static UploadTask saveProjectData(final App app) {
        final FirebaseStorage fs = FirebaseStorage.getInstance();
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        final String deviceId = Utils.getAndroidDeviceId(app);
        UploadTask uploadTask = null;
        // Nothing is uploaded when the project has no geometries, so an empty project never
        // replaces a stored one.
        if (fs != null && user != null && deviceId != null && app.hasGeometries()) {
            // Create a storage reference
            StorageReference ref = fs.getReference();
            // Create a reference to user id and device id
            StorageReference projectRef = ref.child("projects").child(user.getUid()).child(deviceId).child("project.mmp");

            // Serialize the project geometries as XML bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The XML is written completely into the buffer before the upload starts, so data
            // holds the whole file.
            AwesomeXmlManager.saveXml(baos, app.getPolygons(), app.getSpots());
            byte[] data = baos.toByteArray();

            uploadTask = projectRef.putBytes(data);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Runs only after the bytes are stored, so no device record is written when
                    // the upload fails.
                    DatabaseReference userRef = app.getUserReference();

                    // user and deviceId are the values captured and checked above. userRef comes
                    // from the app at callback time and may be null.
                    if (user != null && userRef != null && deviceId != null) {
                        userRef.child("devices").child(deviceId).setValue(new DeviceInfo(app));
                    }
                }
            });
        }

        return uploadTask;
    }

    public static Task<Uri> getProjectFileUrl(String deviceId) {
        FirebaseStorage fs = FirebaseStorage.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Task<Uri> uriTask = null;
        if (fs != null && user != null && deviceId != null) {
            // Create a storage reference
            StorageReference ref = fs.getReference();
            // Create a reference to user id and device id
            StorageReference project = ref.child("projects").child(user.getUid()).child(deviceId).child("project.mmp");
            // This only starts resolving the URL; the Uri arrives later through the returned task.
            uriTask = project.getDownloadUrl();
        }
        return uriTask;
    }

    public static StreamDownloadTask getProjectStream(String deviceId) {
        FirebaseStorage fs = FirebaseStorage.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        StreamDownloadTask downloadTask = null;
        if (fs != null && user != null && deviceId != null) {
            // Create a storage reference
            StorageReference ref = fs.getReference();
            // Create a reference to user id and device id
            StorageReference project = ref.child("projects").child(user.getUid()).child(deviceId).child("project.mmp");
            downloadTask = project.getStream();
        }
        return downloadTask;
    }

    public static StreamDownloadTask getFileStreamFromUrl(String downloadUrl) {
        FirebaseStorage fs = FirebaseStorage.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        StreamDownloadTask downloadTask = null;
        if (fs != null && user != null) {
            // create reference from download url
            StorageReference project = fs.getReferenceFromUrl(downloadUrl);
            downloadTask = project.getStream();
        }
        return downloadTask;
    }
}
