// Stand-in for Firebase Authentication (not served), written from the project's callers.
package com.google.firebase.auth;

/** A signed-in user. */
public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
