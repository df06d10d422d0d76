/*
 * Holds parsed JSON as a HashMap and provides the tools around it. The static parse turns text
 * into nested JSONObject, JSONArray and boxed values through a small recursive-descent Parser.
 * write turns such a tree back into text for both this class and JSONArray. number and bool hold
 * the shared conversion rules used by the get, opt and search accessors. The search methods walk
 * the tree with search(path) and then convert the value found, so they all share its rule that a
 * missing or mistyped step yields null. Key order in the output follows HashMap iteration, not
 * insertion order.
 */
package org.telvono;

import com.ralnotor.troposphere.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object as a map of plain values (String, Integer, Long, Double, Boolean, null, JSONObject,
 * JSONArray). {@code get} keeps Map semantics (null when absent); the org.json-style getters read
 * and convert values, and the {@code search*} methods follow dotted paths such as "a.b[0].c".
 */
public class JSONObject extends HashMap<String, Object> {

    public JSONObject() {
    }

    /** Alternating keys and values, e.g. {@code new JSONObject("y", 5, "z", null)}. */
    public JSONObject(Object... keyValues) {
        // keyValues must have an even length with String keys: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A later
        // duplicate key replaces the earlier value.
        for (int i = 0; i < keyValues.length; i += 2) {
            put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** Parses JSON object text; throws JSONException when it is malformed. */
    public JSONObject(String json) {
        // The top-level value must be an object, or the cast fails with ClassCastException.
        super((JSONObject) parse(json));
    }

    public JSONObject(byte[] json) {
        this(new String(json, StandardCharsets.UTF_8));
    }

    /** A shallow copy of map. */
    public JSONObject(Map<String, ?> map) {
        super(map);
    }

    /** The text escaped for use inside a JSON string literal (without the quotes). */
    public static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            int special = "\"\\/\b\f\n\r\t".indexOf(c);
            if (special >= 0) {
                sb.append('\\').append("\"\\/bfnrt".charAt(special));
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public Object opt(String key) {
        return get(key);
    }

    public boolean has(String key) {
        // Also true for a key stored with a JSON null, for which getString still throws.
        return containsKey(key);
    }

    /** Any value as text; throws JSONException when the value is absent or null. */
    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value.toString();
    }

    /** Any value as text, or null when absent. */
    public String optString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String defaultValue) {
        Object value = get(key);
        // A key present with a JSON null also gives defaultValue.
        return value == null ? defaultValue : value.toString();
    }

    /** A number or numeric string as an int; throws JSONException otherwise. */
    public int getInt(String key) {
        return number(get(key), "JSONObject[\"" + key + "\"]").intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        // Numeric strings are accepted, so "12.9" gives 12 after truncation; any other kind falls
        // back to defaultValue.
        Number n = number(get(key), null);
        return n == null ? defaultValue : n.intValue();
    }

    public long getLong(String key) {
        return number(get(key), "JSONObject[\"" + key + "\"]").longValue();
    }

    public long optLong(String key, long defaultValue) {
        Number n = number(get(key), null);
        return n == null ? defaultValue : n.longValue();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    /** A Boolean, or "true"/"false" in any case; defaultValue for anything else. */
    public boolean optBoolean(String key, boolean defaultValue) {
        return bool(get(key), defaultValue);
    }

    /** The value cast to JSONObject: null when absent, ClassCastException when of another kind. */
    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    /** The value when it is a JSONObject, else null. */
    public JSONObject optJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The value cast to JSONArray: null when absent, ClassCastException when of another kind. */
    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    /** The value when it is a JSONArray, else null. */
    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The value at a dotted path: "a.b.c" walks nested maps, "a[2]" picks a list element. Null
     * when any step is missing or of the wrong kind.
     */
    public Object search(String path) {
        Object value = this;
        // "a.b[0].c" splits into the steps "a", "b[0]" and "c"; keys that contain dots cannot be
        // reached.
        for (String step : path.split("\\.")) {
            // "b[0][1]" splits into "b", "0]" and "1]": the name is looked up in a map, then each
            // index picks from a nested list after its closing bracket is dropped.
            String[] parts = step.split("\\[");
            // A step that starts with a bracket skips the map lookup and indexes the current value
            // directly.
            if (!parts[0].isEmpty()) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(parts[0]) : null;
            }
            for (int i = 1; i < parts.length; i++) {
                int index = Integer.parseInt(parts[i].substring(0, parts[i].length() - 1));
                value = value instanceof List && index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
            }
        }
        return value;
    }

    /** The value at path, or defaultValue when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T search(String path, T defaultValue) {
        Object value = search(path);
        // The cast is unchecked, so a value of another type surfaces as a ClassCastException only
        // where the caller uses it as T.
        return value == null ? defaultValue : (T) value;
    }

    public String searchString(String path) {
        return searchString(path, null);
    }

    /** The value at path as text, or defaultValue when there is none. */
    public String searchString(String path, String defaultValue) {
        Object value = search(path);
        return value == null ? defaultValue : value.toString();
    }

    public Integer searchInt(String path) {
        return searchInt(path, null);
    }

    /** The number at path as an Integer, or defaultValue when there is no number there. */
    public Integer searchInt(String path, Integer defaultValue) {
        Number n = number(search(path), null);
        return n == null ? defaultValue : Integer.valueOf(n.intValue());
    }

    /** The boolean at path, or null when there is none. */
    public Boolean searchBoolean(String path) {
        Object value = search(path);
        // A present value that is neither a Boolean nor "true"/"false" text gives false, not null.
        return value == null ? null : bool(value, false);
    }

    /** The "NNdpx" size at path in pixels, or defaultValue unchanged when there is none. */
    public int searchDpx(String path, int defaultValue) {
        String value = searchString(path);
        return value == null ? defaultValue : Utils.dpxString2px(value);
    }

    public JSONObject searchJSONObject(String path) {
        return searchJSONObject(path, null);
    }

    /** The object at path, or defaultValue when there is no object there. */
    public JSONObject searchJSONObject(String path, JSONObject defaultValue) {
        Object value = search(path);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }

    /** The array at path, or null when there is no array there. */
    public JSONArray searchJSONArray(String path) {
        Object value = search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The URL at path (a string or alternative resources) resolved against baseUrl, or null when
     * none resolves.
     */
    public String getUrl(String path, String baseUrl) {
        return Utils.getAlternativeResourceUrl(search(path), baseUrl);
    }

    /**
     * Deep merge of other over this: where both hold an object under a key, they are merged;
     * otherwise other's value, null included, replaces this one's.
     */
    public void mergeAll(JSONObject other) {
        for (Map.Entry<String, Object> entry : other.entrySet()) {
            Object mine = get(entry.getKey());
            // Nested objects of this map are changed in place rather than copied, so other holders
            // of them see the merge.
            if (mine instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                ((JSONObject) mine).mergeAll((JSONObject) entry.getValue());
            } else {
                // A JSON null in other is stored as a null value, so has() stays true for that key
                // afterwards.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Compact JSON text; "/" is written as "\/". */
    @Override
    public String toString() {
        return write(new StringBuilder(), this, 0, 0).toString();
    }

    /** JSON text indented by indent spaces per level. */
    public String toString(int indent) {
        return write(new StringBuilder(), this, indent, 0).toString();
    }

    /** The value as a Number (numeric strings are read); null, or JSONException when what is set. */
    static Number number(Object value, String what) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // A numeric string becomes a Double, so "12" gives 12.0. A null or non-string value
            // throws inside the try and lands in the catch.
            return Double.valueOf((String) value);
        } catch (RuntimeException e) {
            if (what != null) {
                throw new JSONException(what + " is not a number.");
            }
            return null;
        }
    }

    private static boolean bool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value);
        // String.valueOf maps null to "null", which matches neither word and so gives
        // defaultValue. "TRUE" gives true, and "yes" gives defaultValue.
        return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && defaultValue);
    }

    static StringBuilder write(StringBuilder sb, Object value, int indent, int level) {
        // Maps and collections are written the same way, except that for a map each item is an
        // entry whose key is written before its value.
        if (value instanceof Map || value instanceof Collection) {
            boolean isMap = value instanceof Map;
            Collection<?> items = isMap ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value;
            sb.append(isMap ? '{' : '[');
            String separator = "";
            for (Object item : items) {
                // When indenting, each item starts on its own line one level deeper. The separator
                // is written before the item, so no comma trails the last one.
                newline(sb.append(separator), indent, level + 1);
                separator = ",";
                if (isMap) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                    sb.append('"').append(escape(String.valueOf(entry.getKey()))).append(indent > 0 ? "\": " : "\":");
                    item = entry.getValue();
                }
                write(sb, item, indent, level + 1);
            }
            // An empty container stays "{}" or "[]" with no line break. Otherwise the closing
            // bracket goes on its own line at the parent's level, so indent 2 gives {\n  "a":
            // 1\n}.
            if (!items.isEmpty()) {
                newline(sb, indent, level);
            }
            return sb.append(isMap ? '}' : ']');
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written through their own toString, so a Double 1.0 is
            // written as 1.0; every other value is written as quoted text.
            return sb.append(value);
        }
        return sb.append('"').append(escape(value.toString())).append('"');
    }

    private static void newline(StringBuilder sb, int indent, int level) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < indent * level; i++) {
                sb.append(' ');
            }
        }
    }

    /** Parses any JSON value: objects become JSONObject, arrays JSONArray, integers Integer or Long. */
    static Object parse(String json) {
        Parser parser = new Parser(json);
        Object value = parser.value();
        // Anything other than white space after the first value is rejected; next() returns 0 once
        // the text is used up.
        if (parser.next() != 0) {
            throw parser.error();
        }
        return value;
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /** The next character that is not white space, consumed; 0 past the end. */
        char next() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            char c = pos < text.length() ? text.charAt(pos) : 0;
            // pos advances even past the end, so error() can report a position one beyond the last
            // character.
            pos++;
            return c;
        }

        JSONException error() {
            return new JSONException("Malformed JSON at character " + pos);
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                boolean isObject = c == '{';
                Map<String, Object> object = isObject ? new JSONObject() : null;
                JSONArray array = isObject ? null : new JSONArray();
                char close = isObject ? '}' : ']';
                // An empty container closes at once. Otherwise pos-- steps back so that the first
                // element's opening character is read again.
                if (next() == close) {
                    return isObject ? object : array;
                }
                pos--;
                do {
                    if (isObject) {
                        // Keys must be quoted strings, so a bare-word key is malformed.
                        if (next() != '"') {
                            throw error();
                        }
                        String key = string();
                        if (next() != ':') {
                            throw error();
                        }
                        object.put(key, value());
                    } else {
                        array.add(value());
                    }
                    // The loop ends at the first character that is not a comma, and that character
                    // must be the closing bracket. A trailing comma such as [1,] fails because the
                    // next element reads an empty word.
                    c = next();
                } while (c == ',');
                if (c != close) {
                    throw error();
                }
                return isObject ? object : array;
            }
            if (c == '"') {
                return string();
            }
            // Steps back over the character next() consumed, then reads up to a delimiter or white
            // space, so the word for a number or literal never includes either.
            int start = --pos;
            while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            // Empty input ends up here with an empty word, which literal rejects.
            return literal(text.substring(start, pos));
        }

        private Object literal(String word) {
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    try {
                        if (word.matches("-?\\d+")) {
                            long n = Long.parseLong(word);
                            // Whole numbers become Integer when they fit and Long otherwise, so 42
                            // gives an Integer and 3000000000 a Long. Digits beyond the long range
                            // fail to parse and become a JSONException.
                            return n == (int) n ? (Object) (int) n : (Object) n;
                        }
                        // Fractions and exponents become Double, so 1e3 gives 1000.0.
                        return Double.valueOf(word);
                    } catch (NumberFormatException e) {
                        throw error();
                    }
            }
        }

        /** The rest of a string literal whose opening quote is consumed. */
        private String string() {
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                // A backslash at the very end of the text is kept as a plain backslash; the loop
                // then runs out and ends in the error below.
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                    int special = "bfnrt".indexOf(c);
                    if (c == 'u' && pos + 4 <= text.length()) {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if (special >= 0) {
                        // Other escaped characters, such as a quote, a backslash or a slash, are
                        // kept as themselves.
                        c = "\b\f\n\r\t".charAt(special);
                    }
                }
                sb.append(c);
            }
            // Reached only when the text ends before the closing quote.
            throw error();
        }
    }
}
