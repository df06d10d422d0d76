/*
 * Runs a URL-conversion pass against a map fetched through WebCache, at most once per project
 * version when asked. convert checks the stored version, then on a new thread loads the map and
 * calls the Action. The Action can pick its entry with getConversionMap, where compare orders the
 * "major.minor" keys numerically.
 */
package com.ralnotor.troposphere.utils;

import android.content.SharedPreferences;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.telvono.JSONObject;

/**
 * Moves stored URLs between content versions. The conversion map, loaded from a URL, holds one
 * object of old URL to new URL per "major.minor" version; the project version that stored data
 * was last converted to is kept in the preferences under versionKey.
 */
public class Converter {
    private final SharedPreferences prefs;
    private final String versionKey;

    /**
     * Called on the worker thread that convert starts, with the whole loaded map.
     */
    public interface Action {
        void convert(JSONObject map);
    }

    public Converter(SharedPreferences prefs, String versionKey) {
        this.prefs = prefs;
        this.versionKey = versionKey;
    }

    /** Converts once per project version. */
    public void convert(String mapUrl, Action action) {
        convert(mapUrl, true, action);
    }

    /**
     * Loads the map on a worker thread and hands it to action. With onNewVersionOnly it runs only
     * when the stored version differs from the project's (a missing one reads "0.0"), and stores the
     * project's version after. A map that does not load runs nothing.
     */
    public void convert(final String mapUrl, final boolean onNewVersionOnly, final Action action) {
        final String version = Utils.getProjectVersion();
        // A device with no stored version always runs the first time, unless the project version
        // is itself "0.0".
        if (onNewVersionOnly && version.equals(prefs.getString(versionKey, "0.0"))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheResponse response = WebCache.getInstance().get(mapUrl);
                // The version is stored only after the action ran, so a map that fails to load
                // leaves the old version and the pass is tried again on the next call.
                if (response.isValid()) {
                    action.convert(response.getJSONResources());
                    if (onNewVersionOnly) {
                        prefs.edit().putString(versionKey, version).apply();
                    }
                }
            }
        }).start();
    }

    /**
     * The map's entry for version, else the one of the lowest version above it; null when there is
     * none. For "1.2" with entries "1.0", "1.5" and "2.0" it is "1.5".
     */
    public JSONObject getConversionMap(String version, JSONObject map) {
        String best = null;
        for (String entry : map.keySet()) {
            // An exact match returns at once; otherwise best tracks the smallest key above
            // version. Keys below it are never chosen, so "2.5" against keys up to "2.0" gives
            // null.
            if (compare(entry, version) == 0) {
                return map.getJSONObject(entry);
            }
            if (compare(entry, version) > 0 && (best == null || compare(entry, best) < 0)) {
                best = entry;
            }
        }
        return best == null ? null : map.getJSONObject(best);
    }

    private static int compare(String a, String b) {
        // The comparison is numeric, not textual, so "1.10" is above "1.9". Both strings need a
        // numeric part before and after the dot, or parsing or indexing throws; parts after a
        // second dot are ignored.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        int major = Integer.compare(Integer.parseInt(x[0]), Integer.parseInt(y[0]));
        return major != 0 ? major : Integer.compare(Integer.parseInt(x[1]), Integer.parseInt(y[1]));
    }
}
