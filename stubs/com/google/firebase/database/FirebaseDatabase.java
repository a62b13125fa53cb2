/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves. It reads the
 * database tree from a JSON file, the system property firebase.database (default
 * stubs/database.json), each time a listener is added. Only the members that the app calls.
 */
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
