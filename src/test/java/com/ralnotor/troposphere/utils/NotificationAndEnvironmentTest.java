/*
 * Covers NotificationCenter delivery to methods marked with NotificationMethod or registered by
 * name, plus Environment's criteria matching and persisted values. Listener logs each call, so one
 * string shows both the order and the count of deliveries. Environment.getInstance is shared, so
 * values set in one test can remain for the next. The persist test's saved JSON is read back from
 * the "environment" SharedPreferences.
 */
package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndEnvironmentTest {

    /**
     * Each handler appends to seen, so a double delivery or a wrong order shows up in the final
     * string.
     */
    public static class Listener {
        final List<String> seen = new ArrayList<String>();

        @NotificationMethod("test.plain")
        public void onPlain() {
            seen.add("plain");
        }

        /**
         * One method serves two names through the messages form. Its AppMessage carries the name
         * and the extra, which is null when posted without data and logged as "-".
         */
        @NotificationMethod(messages = {"test.a", "test.b"})
        public void onMessage(NotificationCenter.AppMessage message) {
            seen.add(message.name + " " + (message.extra == null ? "-" : message.extra.get("k")));
        }

        /**
         * Not annotated, so it is reached only through the addObserver by name below.
         */
        public void byName() {
            seen.add("byName");
        }
    }

    @Test
    public void boundMethodsReceiveTheirNotificationsOnce() {
        Listener listener = new Listener();
        NotificationCenter.bind(listener);
        // Binding a second time must not add a second delivery, because the expected log has each
        // entry once.
        NotificationCenter.bind(listener);
        NotificationCenter.addObserver(listener, "test.c", "onMessage");
        // Both observers of "test.c" are expected to run in the order they were added.
        NotificationCenter.addObserver(listener, "test.c", "byName");

        NotificationCenter.postNotification("test.plain");
        NotificationCenter.postNotification("test.a");
        // The key and value after the name become the message's extra, so k reads 5.
        NotificationCenter.postNotification("test.b", "k", 5);
        NotificationCenter.postNotification("test.c", new JSONObject("k", "v"));
        // Has no observer and adds nothing to the log.
        NotificationCenter.postNotification("test.unobserved");

        assertEquals("[plain, test.a -, test.b 5, test.c v, byName]", listener.seen.toString());
    }

    @Test
    public void criteriaAreMetOnlyWhenEveryEnvironmentValueMatches() {
        Environment env = Environment.getInstance();
        env.put("is_logged_in", true);
        env.put("subscription", new JSONObject("is_active", false, "days", 3));

        // "subscription.days" is a dotted path into the nested object, and 3L matches the stored
        // 3, so numbers compare by value. "platform" is expected to match although the test never
        // puts it.
        assertTrue(env.criteriaMet(new JSONObject("is_logged_in", true, "subscription.days", 3L, "platform", "android")));
        assertFalse(env.criteriaMet(new JSONObject("is_logged_in", true, "subscription.is_active", true)));
        // A key the environment lacks makes the criteria fail.
        assertFalse(env.criteriaMet(new JSONObject("region", "us")));
        // The string "true" does not match the boolean true.
        assertFalse(env.criteriaMet(new JSONObject("is_logged_in", "true")));
    }

    @Test
    public void persistMergesIntoPersistAndIsSaved() {
        Environment env = Environment.getInstance();
        env.persist("{\"login\": {\"user_id\": 7}}");
        // Merges into the earlier persist object, so user_id stays beside the new user_data.
        env.persist("{\"login\": {\"user_data\": {\"n\": 1}}, \"inbox\": [1]}");
        assertEquals(7, env.search("persist.login.user_id"));
        assertEquals(1, env.search("persist.login.user_data.n"));

        // A null login replaces the whole login object, so user_id is gone.
        env.persist(new JSONObject("login", null).toString());
        assertNull(env.search("persist.login.user_id"));
        String saved = BaseApp.getInstance().getSharedPreferences("environment", Context.MODE_PRIVATE).getString("persist", null);
        JSONObject persisted = new JSONObject(saved);
        // The saved JSON keeps login as an explicit null key, not a dropped one, and inbox
        // survives.
        assertTrue(persisted.containsKey("login") && persisted.get("login") == null);
        assertEquals(1, persisted.searchJSONArray("inbox").getInt(0));
    }
}
