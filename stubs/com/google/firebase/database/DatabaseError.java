// Stand-in for Firebase Realtime Database (not served): a local in-process store, written from the project's callers.
package com.google.firebase.database;

/** A failed read; the local store never fails one. */
public class DatabaseError {
    private DatabaseError() {
    }
}
