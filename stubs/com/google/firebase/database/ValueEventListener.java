// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

/** Told the value at a path. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
