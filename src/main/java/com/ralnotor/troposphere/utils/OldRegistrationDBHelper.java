/*
 * Reads the email and password from the first row of an older SQLite registration database,
 * read-only. It does this unless a SharedPreferences flag says the data was already migrated.
 * setMigrated stores that flag, and until it is set true every call reads the file again.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.ralnotor.troposphere.BaseApp;

import java.io.File;

/**
 * The sign-in kept by the app's former registration database (registration.db in the databases
 * folder, table registration with email and password), read once until it is marked migrated.
 */
public class OldRegistrationDBHelper {
    private static final String DATABASE = "registration.db";

    /** (email, password), or null when there is no old registration or it was migrated. */
    public static Pair<String, String> importOldRegistrationData() {
        File file = new File(Utils.getOldDatabaseDir() + DATABASE);
        // The migrated flag is checked first, so after migration the file is never opened.
        if (prefs().getBoolean("migrated", false) || !file.exists()) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Try-with-resources closes the cursor before finally closes the database; an empty table
        // gives null.
        try (Cursor row = db.rawQuery("SELECT email, password FROM registration LIMIT 1", null)) {
            return row.moveToFirst() ? Pair.create(row.getString(0), row.getString(1)) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Passing false makes the next import read the old database again.
     */
    public static void setMigrated(boolean migrated) {
        prefs().edit().putBoolean("migrated", migrated).apply();
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences("old_registration", Context.MODE_PRIVATE);
    }
}
