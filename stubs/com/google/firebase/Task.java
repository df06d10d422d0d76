// Stand-in for the Firebase task type (Firebase is not served), written from the project's callers.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of a Firebase stand-in operation. The local operations finish before their task is
 * returned, so a listener runs on the main thread soon after it is added.
 */
public class Task {
    private final boolean mSuccessful;

    /**
     * The outcome is fixed when the task is built, so it is already complete when a listener is
     * added; a Play services task may still be running and complete later.
     */
    public Task(boolean successful) {
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public Task addOnCompleteListener(OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** The listener runs only when the operation succeeded. */
    public Task addOnSuccessListener(OnSuccessListener listener) {
        if (mSuccessful) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
        return this;
    }

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
}
