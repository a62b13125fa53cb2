/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): what a listener's
 * onCancelled gets when the JSON file can't be read.
 */
package com.google.firebase.database;

public class DatabaseError {
}
