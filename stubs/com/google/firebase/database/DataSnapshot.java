// Stand-in for Firebase Realtime Database: an immutable copy of one node of the local tree.
// getValue() answers as Firebase does: Map, List, String, Boolean, Long (whole numbers), Double.
package com.google.firebase.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final JsonNode mNode;

    DataSnapshot(DatabaseReference ref, JsonNode node) {
        mRef = ref;
        mNode = node;
    }

    public boolean exists() {
        return mNode != null && !mNode.isNull();
    }

    public DataSnapshot child(String path) {
        JsonNode node = mNode;
        for (String key : path.split("/")) {
            if (node != null && !key.isEmpty()) {
                node = node.get(key);
            }
        }
        return new DataSnapshot(mRef.child(path), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Children come in the order Jackson holds their fields, while the library orders them by
        // key.
        for (Iterator<String> it = exists() ? mNode.fieldNames() : null; it != null && it.hasNext(); ) {
            String key = it.next();
            children.add(new DataSnapshot(mRef.child(key), mNode.get(key)));
        }
        return children;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    public Object getValue() {
        return exists() ? toObject(mNode) : null;
    }

    /** Fills a value class (public fields, unknown properties ignored) or a boxed type. */
    public <T> T getValue(Class<T> valueType) {
        if (!exists()) {
            return null;
        }
        try {
            return FirebaseDatabase.MAPPER.treeToValue(mNode, valueType);
        } catch (JsonProcessingException e) {
            // The library reports a failed conversion with DatabaseException, but this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("cannot convert " + mRef.getKey() + " to " + valueType, e);
        }
    }

    private static Object toObject(JsonNode node) {
        if (node.isObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                map.put(e.getKey(), toObject(e.getValue()));
            }
            return map;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode item : node) {
                list.add(toObject(item));
            }
            return list;
        }
        // An object keyed 0, 1, 2 stays a Map here, whereas the library gives such a node back as
        // a List.
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.isNull() ? null : node.asText();
    }
}
