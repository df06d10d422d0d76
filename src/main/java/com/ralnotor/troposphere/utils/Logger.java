/*
 * Thin static wrappers over android.util.Log. Messages go out at debug level and errors at error
 * level with their throwable, under the default tag unless one is given.
 */
package com.ralnotor.troposphere.utils;

import android.util.Log;

/** Static logging to logcat; callers check Utils.isLoggingEnabled() where it matters. */
public class Logger {
    private static final String TAG = "Troposphere";

    public static void log(String msg) {
        log(msg, TAG);
    }

    public static void log(String msg, String tag) {
        Log.d(tag, msg);
    }

    public static void logf(String tag, String format, Object... args) {
        // String.format uses the default locale, which decides how numbers are formatted.
        Log.d(tag, String.format(format, args));
    }

    public static void error(String msg, Throwable e) {
        error(msg, e, TAG);
    }

    public static void error(String msg, Throwable e, String tag) {
        Log.e(tag, msg, e);
    }
}
