/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the value of one node
 * of the JSON file, null where the node isn't there.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** The children in Firebase's key order: integer keys first, by value, then the rest as strings. */
    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        keys.sort((a, b) -> {
            Long x = integerKey(a), y = integerKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        });
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : keys) {
            children.add(child(key));
        }
        return children;
    }

    private static Long integerKey(String key) {
        try {
            long n = Long.parseLong(key);
            return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public long getChildrenCount() {
        return value instanceof JSONObject ? ((JSONObject) value).length() : 0;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(ref.child(key), value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public boolean exists() {
        return value != null;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
