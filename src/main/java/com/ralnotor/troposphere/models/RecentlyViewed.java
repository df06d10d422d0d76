/*
 * Stores the list as a JSON array in local storage and rewrites it whole on each add, dropping the
 * url's old entry and putting the new one first.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.Localstorage;

import java.nio.charset.StandardCharsets;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The user's history of entries opened from an index or its search suggestions: the list of
 * {title, url} that both show for an empty query, newest first, each url once.
 */
public class RecentlyViewed {
    private static final String URL = "http://localstorage/user/history/recently_viewed.json";
    private static final int MAX_ENTRIES = 10;

    /**
     * Ten entries plus a new url make eleven, so the oldest is removed; synchronized keeps two
     * adds from reading the same list and losing a write.
     */
    public static synchronized void add(String title, String url) {
        byte[] data = Localstorage.get(URL);
        JSONArray entries = data == null ? new JSONArray() : new JSONArray(new String(data, StandardCharsets.UTF_8));
        entries.removeIf(entry -> url.equals(((JSONObject) entry).optString("url")));
        entries.add(0, new JSONObject("title", title, "url", url));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(MAX_ENTRIES);
        }
        Localstorage.put(URL, entries.getBytes());
    }
}
