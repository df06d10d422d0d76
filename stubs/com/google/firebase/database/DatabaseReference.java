// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

import com.google.firebase.Task;

/** A path in the database, such as "notes/uid/key". */
public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        // Segments are joined with no check. Firebase throws on a path with characters such as
        // '.', '#', '$', '[' or ']', while here any string is accepted.
        return new DatabaseReference(mDatabase, mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    /** Writes value (a Map, String, Number or Boolean) here; null or an empty Map removes the node. */
    public Task setValue(Object value) {
        mDatabase.write(mPath, value);
        return new Task(true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildListener(mPath, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeChildListener(mPath, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.readOnce(mPath, listener);
    }
}
