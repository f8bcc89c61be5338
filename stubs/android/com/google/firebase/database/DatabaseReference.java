/*
 * Stand-in for the Firebase Realtime Database client: a path in FirebaseDatabase's in-process tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    final FirebaseDatabase database;
    final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * No path check here; the Firebase client throws a DatabaseException for keys containing '.',
     * '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /**
     * Returns nothing, unlike the Firebase client, whose setValue returns a Task.
     */
    public void setValue(Object value) {
        database.store(path, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        synchronized (database) {
            database.listeners.add(registration);
        }
        database.deliver(registration);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            for (Registration registration : new ArrayList<>(database.listeners)) {
                if (registration.listener == listener && registration.reference.path.equals(path)) {
                    database.listeners.remove(registration);
                }
            }
        }
    }

    static class Registration {
        final DatabaseReference reference;
        final ValueEventListener listener;

        Registration(DatabaseReference reference, ValueEventListener listener) {
            this.reference = reference;
            this.listener = listener;
        }
    }
}
