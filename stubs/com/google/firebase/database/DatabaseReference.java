/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the tree
 * of the JSON file. Listeners get the node as the file holds it when they are added, on the main
 * thread after the call returns, unless removed before; the file is not watched, so none is called
 * again.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<String> path;
    private final List<ValueEventListener> removed = new ArrayList<>();

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(childPath);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        deliver(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        removed.add(listener);
    }

    private void deliver(final ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String file = System.getProperty("firebase.database", "stubs/database.json");
            Object value = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (String key : path) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            final DataSnapshot snapshot = new DataSnapshot(this, value);
            main.post(() -> {
                if (!removed.contains(listener)) {
                    listener.onDataChange(snapshot);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            main.post(() -> listener.onCancelled(new DatabaseError()));
        }
    }
}
