// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

/** Told of each child of a path: the existing ones when added, then each later add, change and removal. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
