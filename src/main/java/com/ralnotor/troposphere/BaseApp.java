/*
 * Stores the running Application in a static field during onCreate, so code that holds no Context
 * can still reach one.
 */
package com.ralnotor.troposphere;

import android.app.Application;

/**
 * The application; getInstance() gives a Context that outlives the activity.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    public static BaseApp getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
