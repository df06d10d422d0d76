/*
 * Forwards error messages to Android's Log.e under the caller's tag.
 */
package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

public class TropoLogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
