// Stand-in for Firebase Realtime Database: the whole tree is one JSON document in the app's files
// dir (firebase-database.json), rewritten after every change; reads answer from memory.
package com.google.firebase.database;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static FirebaseDatabase sInstance;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final FirebaseApp mApp;
    private final File mFile;
    private ObjectNode mRoot;
    private final Map<ValueEventListener, DatabaseReference> mListeners = new LinkedHashMap<>();

    private FirebaseDatabase(FirebaseApp app) {
        mApp = app;
        File file = new File(app.getApplicationContext().getFilesDir(), "firebase-database.json");
        mFile = file;
        mRoot = MAPPER.createObjectNode();
        if (file.exists()) {
            try {
                mRoot = (ObjectNode) MAPPER.readTree(file);
            } catch (IOException | ClassCastException e) {
                Log.e(TAG, "unreadable " + file + ", set aside: " + e);
                file.renameTo(new File(file.getPath() + ".bad"));
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseDatabase(app);
        }
        return sInstance;
    }

    /** The tree always lives on disk, so there is nothing to switch. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** A copy of the node at path, or null when nothing is stored there. */
    synchronized JsonNode read(List<String> path) {
        JsonNode node = mRoot;
        for (String key : path) {
            node = node.get(key);
            if (node == null) {
                return null;
            }
        }
        return node.deepCopy();
    }

    /** Stores value (null removes) at path; nodes left without children disappear. */
    synchronized void write(List<String> path, JsonNode value) {
        if (path.isEmpty()) {
            // A value that is not an object empties the tree here, whereas the library stores a
            // leaf value at the root.
            mRoot = value instanceof ObjectNode ? (ObjectNode) value : MAPPER.createObjectNode();
        } else {
            ObjectNode parent = mRoot;
            // This stub does not check keys, while the library throws DatabaseException for keys
            // containing '.', '#', '$', '[' or ']'.
            for (String key : path.subList(0, path.size() - 1)) {
                JsonNode next = parent.get(key);
                parent = next instanceof ObjectNode ? (ObjectNode) next : parent.putObject(key);
            }
            String last = path.get(path.size() - 1);
            if (value == null || value.isNull() || (value.isObject() && value.size() == 0)) {
                parent.remove(last);
            } else {
                parent.set(last, value);
            }
            prune(mRoot, path, 0);
        }
        save();
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener) {
        mListeners.put(listener, ref);
    }

    synchronized void removeListener(ValueEventListener listener) {
        mListeners.remove(listener);
    }

    /** Hands the new data to each value listener at, above or below the written path. */
    void notifyListeners(List<String> path) {
        List<Map.Entry<ValueEventListener, DatabaseReference>> entries;
        synchronized (this) {
            entries = new ArrayList<>(mListeners.entrySet());
        }
        for (Map.Entry<ValueEventListener, DatabaseReference> e : entries) {
            List<String> p = e.getValue().getPath();
            int n = Math.min(p.size(), path.size());
            if (p.subList(0, n).equals(path.subList(0, n))) {
                // Listeners are called synchronously on the writing thread, while the library
                // delivers events on the main thread.
                e.getValue().addListenerForSingleValueEvent(e.getKey());
            }
        }
    }

    private static void prune(ObjectNode node, List<String> path, int i) {
        if (i >= path.size() - 1) {
            return;
        }
        JsonNode child = node.get(path.get(i));
        if (child instanceof ObjectNode) {
            prune((ObjectNode) child, path, i + 1);
            if (child.size() == 0) {
                node.remove(path.get(i));
            }
        }
    }

    private void save() {
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            MAPPER.writeValue(tmp, mRoot);
            if (!tmp.renameTo(mFile)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mFile + ": " + e);
        }
    }
}
