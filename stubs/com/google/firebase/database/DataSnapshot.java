// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

/** The value at a path when it was read: a Map for a node, a Long, Double, String or Boolean for a leaf, or null. */
public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
