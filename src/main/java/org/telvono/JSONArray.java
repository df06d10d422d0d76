/*
 * An ArrayList of parsed JSON values with accessors that cast or convert by index. Parsing and
 * JSON writing are delegated to JSONObject's static parse and write, so both types share one
 * grammar and one output format. Every accessor calls get(index), so an index out of range throws
 * IndexOutOfBoundsException even in the opt methods.
 */
package org.telvono;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array: a list of plain values (String, Integer, Long, Double, Boolean, null, JSONObject,
 * JSONArray) with org.json-style getters.
 */
public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(Collection<?> items) {
        super(items);
    }

    /** Parses JSON array text; throws JSONException when it is malformed. */
    public JSONArray(String json) {
        // The top-level value must be an array; text holding an object fails this cast with
        // ClassCastException.
        super((JSONArray) JSONObject.parse(json));
    }

    public int length() {
        return size();
    }

    public JSONObject getJSONObject(int index) {
        // A JSON null element gives null, and any other non-object kind throws ClassCastException.
        return (JSONObject) get(index);
    }

    /** The element at index when it is a JSONObject, else null. */
    public JSONObject optJSONObject(int index) {
        Object value = get(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** Any element as text. */
    public String getString(int index) {
        // String.valueOf turns a null element into the text "null".
        return String.valueOf(get(index));
    }

    public int getInt(int index) {
        // A numeric string counts, so "7" gives 7; the error message names the index.
        return JSONObject.number(get(index), "JSONArray[" + index + "]").intValue();
    }

    /** The element at index as an int, or 0 when it is not a number. */
    public int optInt(int index) {
        Number n = JSONObject.number(get(index), null);
        return n == null ? 0 : n.intValue();
    }

    /** This array seen as a list of objects; reading a non-object element throws ClassCastException. */
    @SuppressWarnings("unchecked")
    public List<JSONObject> toJSONList() {
        // The result is the same list, not a copy, so changes made through either view show in
        // both.
        return (List<JSONObject>) (List<?>) this;
    }

    /** The JSON text as UTF-8 bytes. */
    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return JSONObject.write(new StringBuilder(), this, 0, 0).toString();
    }
}
