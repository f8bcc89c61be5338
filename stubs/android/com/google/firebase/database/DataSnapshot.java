/*
 * Stand-in for the Firebase Realtime Database client: the value at a path when it was read.
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : DatabaseReference.keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(node);
    }

    /**
     * A Map for a node with children, null when nothing is there.
     */
    public Object getValue() {
        return value;
    }
}
