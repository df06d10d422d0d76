/*
 * Pins the org.telvono JSON rules the app relies on. Parsing picks the smallest plain type, and
 * printing escapes "/" and round-trips in compact and indented form. Missing keys give null or the
 * given default, while the required getters throw. Dotted paths with [i] indexes walk nested
 * objects and lists, converting types as asked. mergeAll merges nested objects and lets null
 * replace, and JSONArray iterates, compares and removes like a List.
 */
package org.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JSONRulesTest {

    @Test
    public void parsedTextKeepsPlainTypesAndPrintsBack() {
        JSONObject o = new JSONObject("{\"n\": 5, \"big\": 3000000000, \"d\": 1.5, \"t\": true, \"z\": null,"
                + " \"s\": \"a/\\\"b\\u00e9\", \"a\": [1, {\"k\": []}]}");
        assertEquals(Integer.valueOf(5), o.get("n"));
        // A number too large for int becomes a Long. One that fits stays an Integer, and a decimal
        // becomes a Double.
        assertEquals(Long.valueOf(3000000000L), o.get("big"));
        assertEquals(1.5, o.get("d"));
        // A null value keeps its key.
        assertTrue(o.containsKey("z"));
        assertEquals("a/\"b\u00e9", o.get("s"));
        assertEquals(JSONObject.class, o.getJSONArray("a").get(1).getClass());
        // "/" is printed escaped as "\/", while é stays unescaped.
        assertEquals("{\"s\":\"a\\/\\\"b\u00e9\"}", new JSONObject("s", o.get("s")).toString());
        assertEquals(o, new JSONObject(o.toString()));
        // Indented output with 4 spaces parses back to an equal object.
        assertEquals(o, new JSONObject(o.toString(4)));
        try {
            new JSONArray("[1,");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void missingKeysGiveNullOrDefaultsButRequiredGettersThrow() {
        // Both values are stored as strings, so getInt must convert "7" and optBoolean must read
        // "TRUE" as true.
        JSONObject o = new JSONObject("n", "7", "flag", "TRUE");
        assertNull(o.get("x"));
        assertNull(o.optString("x"));
        assertEquals("d", o.optString("x", "d"));
        // Even the plain getters give null for a missing key here. Only getString and getInt throw
        // below.
        assertNull(o.getJSONArray("x"));
        assertNull(o.getJSONObject("x"));
        // A string value is not an object, so this gives null.
        assertNull(o.optJSONObject("n"));
        assertEquals(-1, o.optInt("x", -1));
        assertEquals(7, o.getInt("n"));
        assertTrue(o.optBoolean("flag"));
        assertFalse(o.optBoolean("x"));
        // getString turns the int 7 into "7".
        assertEquals("7", new JSONObject("n", 7).getString("n"));
        try {
            o.getString("x");
            fail();
        } catch (JSONException expected) {
        }
        try {
            // "TRUE" is not a number, so getInt throws.
            o.getInt("flag");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void dottedPathsWalkObjectsAndListIndexes() {
        JSONObject o = new JSONObject("{\"Questions\": [{\"Answers\": [{}, {\"Id\": 4, \"ok\": false}]}],"
                + " \"Message\": {\"MessageCode\": \"-2\"}}");
        assertEquals(4, o.search("Questions[0].Answers[1].Id"));
        // searchInt converts the string "-2" to -2.
        assertEquals(Integer.valueOf(-2), o.searchInt("Message.MessageCode"));
        // A missing key in the middle of the path gives the default, here null.
        assertNull(o.searchInt("Message.Missing.Code", null));
        // An index past the list's end also falls back to the default, 3.
        assertEquals(Integer.valueOf(3), o.searchInt("Questions[5].Id", 3));
        assertEquals("4", o.searchString("Questions[0].Answers[1].Id"));
        assertEquals("44dpx", o.search("navbar.height", "44dpx"));
        assertFalse(o.searchBoolean("Questions[0].Answers[1].ok"));
        // A missing boolean gives null, not false.
        assertNull(o.searchBoolean("Questions[0].Answers[0].ok"));
        assertTrue(o.searchJSONObject("Questions[0].Answers[0]").isEmpty());
        // "Message" is an object, so asking for an array gives null.
        assertNull(o.searchJSONArray("Message"));
    }

    @Test
    public void mergeAllMergesNestedObjectsAndLetsNullReplace() {
        JSONObject dst = new JSONObject("{\"x\": {\"y\": 5, \"w\": 1}, \"v\": {\"y\": 5}}");
        dst.mergeAll(new JSONObject("{\"x\": {\"y\": 6, \"z\": [1]}, \"v\": null, \"u\": 2}"));
        // x is merged key by key (y replaced, w kept, z added), v is replaced by null, and u is
        // added.
        assertEquals(new JSONObject("{\"x\": {\"y\": 6, \"w\": 1, \"z\": [1]}, \"v\": null, \"u\": 2}"), dst);
    }

    @Test
    public void arraysIterateAsObjectsAndAsJSONObjectList() {
        // Round-trips through getBytes and a String to check byte output parses back.
        JSONArray a = new JSONArray(new String(new JSONArray("[{\"id\": 1}, {\"id\": 2}]").getBytes()));
        List<Object> seen = new ArrayList<>();
        for (Object item : a) {
            seen.add(item);
        }
        // A JSONArray is expected to equal a plain List holding the same elements.
        assertEquals(a, seen);
        int sum = 0;
        for (JSONObject item : a.toJSONList()) {
            sum += item.getInt("id");
        }
        assertEquals(3, sum);
        // Removes the element equal to the given object, not the same instance, which leaves only
        // id 2.
        a.remove(new JSONObject("id", 1));
        assertEquals(1, a.length());
        assertEquals(2, a.getJSONObject(0).getInt("id"));
    }
}
