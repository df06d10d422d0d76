/*
 * Keeps one process-wide JSON object of runtime facts. It is built once, at class initialisation,
 * from device properties and two SharedPreferences entries. persist merges into and saves the
 * "persist" sub-object, copyTo exposes the top-level entries as a map, and criteriaMet compares
 * dotted-path lookups against required values.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnotor.troposphere.BaseApp;

import org.telvono.JSONObject;

import java.util.Map;

/**
 * The app's runtime state as one JSON object: device facts, values the controllers put, and under
 * "persist" what persist() keeps across launches. Templates render against it and gaters test it.
 */
public class Environment extends JSONObject {
    private static final String PERSIST = "persist";
    public static final Environment env = new Environment();

    private Environment() {
        SharedPreferences prefs = prefs();
        put(PERSIST, new JSONObject(prefs.getString(PERSIST, "{}")));
        // "launched" is read before it is written, so first_launch is true only on the first
        // launch that ever builds this object; later launches see the saved flag.
        put("first_launch", !prefs.getBoolean("launched", false));
        prefs.edit().putBoolean("launched", true).apply();
        put("platform", "android");
        put("is_tablet", Utils.isTablet());
        put("device_model", Build.MODEL);
        put("os_version", Build.VERSION.RELEASE);
        put("version", Utils.getProjectVersion());
    }

    public static Environment getInstance() {
        return env;
    }

    /** Deep-merges the JSON object text into "persist" (a null value clears its key) and saves it. */
    public synchronized void persist(String json) {
        // The in-memory "persist" object is changed in place, so readers of env see the merge at
        // once; the text saved is the whole merged object.
        JSONObject persisted = optJSONObject(PERSIST);
        persisted.mergeAll(new JSONObject(json));
        prefs().edit().putString(PERSIST, persisted.toString()).apply();
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences("environment", Context.MODE_PRIVATE);
    }

    public void copyTo(Map<String, Object> target) {
        // Only top-level keys are added, and nested objects are put as the same instances.
        target.putAll(this);
    }

    /**
     * True when each criteria entry holds: its key is a dotted path here and its value the one
     * required there (numbers compare by value). A missing value meets only a null requirement.
     */
    public boolean criteriaMet(JSONObject criteria) {
        for (Map.Entry<String, Object> entry : criteria.entrySet()) {
            Object required = entry.getValue();
            Object actual = search(entry.getKey());
            // Numbers compare by double value, so a required 2 matches a stored 2.0, while a
            // required "2" string does not match the number 2. Empty criteria are always met.
            boolean met = required instanceof Number && actual instanceof Number
                    ? ((Number) required).doubleValue() == ((Number) actual).doubleValue()
                    : required == null ? actual == null : required.equals(actual);
            if (!met) {
                return false;
            }
        }
        return true;
    }
}
