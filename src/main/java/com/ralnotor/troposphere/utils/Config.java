/*
 * Keeps the loaded config and its URL in static fields set by setConfig. Every path lookup
 * dereferences config, so one made before setConfig throws NullPointerException. Required lookups
 * go through required, which throws IllegalStateException for a missing path. getJSONObject and
 * getArray return null for a missing path and throw ClassCastException on another type.
 */
package com.ralnotor.troposphere.utils;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The app's config JSON, set once it is loaded, read by dotted path. A controller's block is the
 * top-level section of its name (getPath); relative URLs resolve against the config's own URL.
 */
public class Config {
    private static JSONObject config;
    private static String url;

    /** Installs the config loaded from url. */
    public static void setConfig(JSONObject json, String configUrl) {
        config = json;
        url = configUrl;
    }

    /** The path of rel inside section's block, e.g. ("IndexSearchProvider", "lang.label.x"). */
    public static String getPath(String section, String rel) {
        // The example gives "IndexSearchProvider.lang.label.x".
        return section + "." + rel;
    }

    public static JSONObject getAsMap() {
        return config;
    }

    /** The value at path, or null. */
    public static Object opt(String path) {
        return config.search(path);
    }

    public static <T> T opt(String path, T defaultValue) {
        return config.search(path, defaultValue);
    }

    /** The value at path as text, or null when missing. */
    public static String getString(String path) {
        return config.searchString(path);
    }

    /** The config's own URL, the base of its relative URLs. */
    public static String getURL() {
        return url;
    }

    /** The URL at path made absolute against the config's URL, or null when missing. */
    public static String getURL(String path) {
        return Utils.realUrl(getString(path), url);
    }

    public static int getInt(String path) {
        // Any Number is narrowed, so 12.7 gives 12.
        return ((Number) required(path)).intValue();
    }

    public static JSONObject getJSONObject(String path) {
        return (JSONObject) opt(path);
    }

    public static JSONArray getArray(String path) {
        return (JSONArray) opt(path);
    }

    public static int getColor(String path) {
        return Utils.string2color((String) required(path));
    }

    public static int optColor(String path, String defaultValue) {
        // The default is a colour string, parsed the same way as a configured one.
        return Utils.string2color(opt(path, defaultValue));
    }

    /** The "NNdpx" size at path in pixels, or defaultValue unchanged. */
    public static int optSize(String path, int defaultValue) {
        return config.searchDpx(path, defaultValue);
    }

    private static Object required(String path) {
        Object value = opt(path);
        if (value == null) {
            // A missing db.path gives "config.db.path is required".
            throw new IllegalStateException(String.format("config.%s is required", path));
        }
        return value;
    }
}
