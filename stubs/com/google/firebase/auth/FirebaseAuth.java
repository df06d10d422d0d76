// Stand-in for Firebase Authentication (not served): a plain in-process sign-in, written from the project's callers.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps who is signed in and tells the auth-state listeners, on the main thread, when a listener is
 * added and whenever the user changes. Nobody is signed in at start.
 */
public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    /** Signs in the user whose id the token is. */
    public synchronized Task signInWithCustomToken(String token) {
        // Any token succeeds here and becomes the uid as it stands. Firebase checks the signed
        // token with its servers, reads the uid from its claims, and fails the task when the token
        // is bad.
        mCurrentUser = new FirebaseUser(token);
        notifyListeners();
        return new Task(true);
    }

    public synchronized void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            post(listener);
        }
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
