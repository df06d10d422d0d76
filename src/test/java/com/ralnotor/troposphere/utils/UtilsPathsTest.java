/*
 * Covers the URL and path helpers in Utils. realUrl resolves relative paths, fragments and "../"
 * against a base URL and leaves absolute and custom-scheme URLs alone. The fragment helpers split
 * off and decode "#Name?params". getFromMap walks dotted paths with [i] indexes through both JSON
 * objects and plain HashMaps.
 */
package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class UtilsPathsTest {

    @Test
    public void realUrlResolvesAgainstTheBase() {
        String base = "http://cdn.example/app/1.2/config/troposphere.json#Top";
        // The base's file name and fragment are dropped, and the path is resolved from the config/
        // folder.
        assertEquals("http://cdn.example/app/1.2/config/img/a.png", Utils.realUrl("img/a.png", base));
        // Each "../" climbs one folder from config/, so two of them reach app/.
        assertEquals("http://cdn.example/app/x.json", Utils.realUrl("../../x.json", base));
        // A fragment-only reference keeps the base's file and replaces only the fragment.
        assertEquals("http://cdn.example/app/1.2/config/troposphere.json#Note", Utils.realUrl("#Note", base));
        assertEquals("http://other.example/p", Utils.realUrl("http://other.example/p", base));
        // A custom scheme is returned unchanged rather than joined to the base.
        assertEquals("tropo://module/#Done", Utils.realUrl("tropo://module/#Done", base));
        assertNull(Utils.realUrl(null, base));
        assertEquals("Login", Utils.getFragmentWithoutParams("page.html#Login?email=a%40b.c"));
        // The fragment's query is decoded ("%40" becomes "@"), and the valueless "x" does not
        // break parsing.
        assertEquals("a@b.c", Utils.parseParameters("page.html#Login?email=a%40b.c&x").get("email"));
        // The first non-null entry, "b.png", is chosen and resolved against the base.
        assertEquals("http://cdn.example/app/1.2/config/b.png",
                Utils.getAlternativeResourceUrl(new JSONArray("[null, \"b.png\", \"c.png\"]"), base));
    }

    @Test
    public void getFromMapFollowsDottedPathsAndIndexes() {
        JSONObject course = new JSONObject("{\"Content\":{\"Questions\":[{\"Answers\":[7]}]}}");
        assertEquals(new JSONArray("[7]"), Utils.getFromMap("Content.Questions[0].Answers", course));
        // An out-of-range index or a missing key gives null rather than throwing.
        assertNull(Utils.getFromMap("Content.Questions[3].Answers", course));
        assertNull(Utils.getFromMap("Content.Missing.Answers", course));

        HashMap<String, Object> state = new HashMap<String, Object>();
        HashMap<String, Object> html = new HashMap<String, Object>();
        html.put("scroll", 120);
        state.put("html", html);
        assertEquals(120, Utils.getFromMap("html.scroll", state));
        // A null map gives null.
        assertNull(Utils.getFromMap("html.scroll", null));
    }
}
