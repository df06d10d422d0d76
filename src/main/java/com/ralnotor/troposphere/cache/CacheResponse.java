/*
 * Holds one answer, whether it was fetched, read from local storage or built by an action handler.
 * WebCache fills the package-private location, contentType and headers after construction.
 * Decoding code later sets value, and getResources parses the raw bytes as JSON the first time it
 * is called. The three constants are single shared instances, so a field set on one of them is
 * seen by every user of that constant.
 */
package com.ralnotor.troposphere.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.telvono.JSONObject;

/**
 * The answer to a request: status, body, headers and, once decoded, its value. Action handlers
 * answer with the canned responses or the factories below.
 */
public class CacheResponse {

    public static final CacheResponse OK = new CacheResponse(200);
    public static final CacheResponse NOT_FOUND = new CacheResponse(404);
    public static final CacheResponse FORBIDDEN = new CacheResponse(403);

    /** The decoded body: a Drawable, a String or a JSONObject/JSONArray, by content type. */
    public Object value;
    /** The history state of the page this response shows. */
    public JSONObject state = new JSONObject();

    private String url;
    private final byte[] data;
    private int statusCode;
    String location;
    String contentType;
    /**
     * Case-insensitive, so getHeader("content-type") finds a header that was sent as Content-Type.
     */
    final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private JSONObject resources;

    public CacheResponse(String url, byte[] data, int statusCode) {
        this.url = url;
        // location starts as the requested URL; WebCache.load replaces it with the connection's
        // final URL.
        this.location = url;
        this.data = data;
        this.statusCode = statusCode;
    }

    public CacheResponse(int statusCode) {
        this(null, null, statusCode);
    }

    public static CacheResponse okResponse() {
        return new CacheResponse(200);
    }

    public static CacheResponse badRequestResponse() {
        return new CacheResponse(400);
    }

    /** A 200 JSON response whose URL is the given name (usually the action's). */
    public static CacheResponse jsonResponse(String name, byte[] json) {
        CacheResponse response = new CacheResponse(name, json, 200);
        response.contentType = "application/json";
        return response;
    }

    public static CacheResponse jsonResponse(JSONObject json) {
        // The body is the object's text in UTF-8, and the URL is null.
        return jsonResponse(null, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the listener, if any: processResponse then requestFinished, or requestFailed. */
    public void notifyListener(WebCache.AsyncRequestListener listener) {
        if (listener == null) {
            return;
        }
        // Only a 2xx status counts as valid; processResponse and requestFinished then run
        // synchronously on the caller's thread, in that order.
        if (isValid()) {
            listener.processResponse(this);
            listener.requestFinished(this);
        } else {
            listener.requestFailed(this);
        }
    }

    /** True for a 2xx status. */
    public boolean isValid() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The URL the body came from, after redirects. */
    public String getLocation() {
        return location;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * After setErrorStatusCode(500), for example, isValid returns false, and notifyListener then
     * calls requestFailed.
     */
    public void setErrorStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getStringValue() {
        // A decoded String value takes precedence over the raw bytes; otherwise the bytes are read
        // as UTF-8, and the result is null when there are no bytes.
        if (value instanceof String) {
            return (String) value;
        }
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The body parsed as a JSON object, parsed once and kept. */
    public synchronized JSONObject getResources() {
        // The body is parsed on the first call only and kept; with no data the result stays null
        // on every call.
        if (resources == null && data != null) {
            resources = new JSONObject(data);
        }
        return resources;
    }

    public JSONObject getJSONResources() {
        return getResources();
    }
}
