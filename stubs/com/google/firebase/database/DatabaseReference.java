// Stand-in for Firebase Realtime Database: a path in the local JSON tree of FirebaseDatabase.
// Writes land at once; a single-value listener is answered at once on the caller's thread, a
// value listener at once and again after each write at, above or below its path.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                path.add(key);
            }
        }
        return new DatabaseReference(mDatabase, path);
    }

    /** The last path segment, null at the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public DatabaseReference getRef() {
        return this;
    }

    List<String> getPath() {
        return mPath;
    }

    public void setValue(Object value) {
        mDatabase.write(mPath, toNode(value));
        mDatabase.notifyListeners(mPath);
    }

    public void removeValue() {
        setValue(null);
    }

    /** Sets each child named by a key (which may be a relative path); null values remove. */
    public void updateChildren(Map<String, Object> update) {
        // Each key is its own write with its own round of listener calls, so a listener can see
        // part of the update. Firebase applies an update at once.
        for (Map.Entry<String, Object> e : update.entrySet()) {
            child(e.getKey()).setValue(e.getValue());
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(this, mDatabase.read(mPath)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(this, listener);
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(listener);
    }

    private static JsonNode toNode(Object value) {
        return value == null ? null : FirebaseDatabase.MAPPER.valueToTree(value);
    }
}
