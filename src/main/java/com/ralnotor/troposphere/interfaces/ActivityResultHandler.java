/*
 * Callback for a forwarded activity result; as in Android's own callback, data may be null.
 */
package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/** Receives the result of an activity started for the request code it is registered under. */
public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
