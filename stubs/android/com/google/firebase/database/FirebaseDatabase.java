/*
 * Stand-in for the Firebase Realtime Database client (not served by the package registries): one
 * in-process tree of values shared by the whole app, with the calls the app makes. setValue stores
 * a value at a path; a value listener gets the current snapshot on the main thread when added and
 * after each change at, above or below its path, until it is removed.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Map<String, Object> root = new LinkedHashMap<>();
    final List<DatabaseReference.Registration> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    @SuppressWarnings("unchecked")
    synchronized void store(String path, Object value) {
        List<String> keys = DatabaseReference.keys(path);
        Map<String, Object> node = root;
        for (int i = 0; i < keys.size() - 1; i++) {
            Object child = node.get(keys.get(i));
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys.get(i), child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys.get(keys.size() - 1));
        } else {
            node.put(keys.get(keys.size() - 1), value);
        }
        for (DatabaseReference.Registration registration : new ArrayList<>(listeners)) {
            String other = registration.reference.path;
            if (other.equals(path) || path.startsWith(other + "/") || other.startsWith(path + "/")) {
                deliver(registration);
            }
        }
    }

    void deliver(final DatabaseReference.Registration registration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DataSnapshot snapshot;
                synchronized (FirebaseDatabase.this) {
                    if (!listeners.contains(registration)) {
                        return;
                    }
                    snapshot = new DataSnapshot(root).child(registration.reference.path);
                }
                registration.listener.onDataChange(snapshot);
            }
        });
    }
}
