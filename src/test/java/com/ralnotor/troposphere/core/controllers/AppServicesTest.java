/*
 * Exercises the sample config's service controllers as they run inside the started app: share,
 * Flurry and Adobe analytics, the push inbox and local notifications. start() first clears what
 * earlier tests left behind: pending requests, notification observers, the Flurry session, the
 * persisted inbox and recorded Adobe states. It then serves the sample config with the Probe
 * controller added and waits until the inbox is fetched and its refresh notification observed. A
 * Robolectric shadow replaces Adobe's trackState and records each call as text, and Flurry events
 * are read from the agent's sessions. Tests therefore compare strings, waiting with await because
 * the controllers act on other threads.
 */
package com.ralnotor.troposphere.core.controllers;

import static com.ralnotor.troposphere.StartApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.flurry.android.FlurryAgent;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.ContentServer;
import server.PushInboxService;

/**
 * The sample config's service controllers, started with the app against the stand-in server; a probe
 * page (NavigationTest's Probe) brings page metadata. Adobe's trackState calls are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppServicesTest.ShadowAnalytics.class, instrumentedPackages = "com.adobe.mobile")
public class AppServicesTest {

    @Implements(Analytics.class)
    public static class ShadowAnalytics {
        /**
         * Synchronized because tracking may happen off the test thread; readers copy it before
         * streaming.
         */
        static final List<String> STATES = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static void trackState(String state, Map<String, Object> contextData) {
            // TreeMap sorts the keys so the text is stable, for example "share {pageName=share,
            // share=1}".
            STATES.add(state + " " + new TreeMap<String, Object>(contextData));
        }
    }

    /**
     * The probe page's meta carries a Flurry event whose os variable is a template rendered as
     * "android", and a sitecatalyst pageName.
     */
    private static final String PROBE = "{\"text\": \"Probe\", \"meta\": {"
            + "\"flurry\": {\"events\": [{\"name\": \"Probe viewed\", \"is_timed\": false, \"vars\": {\"os\": \"{{platform}}\"}}]},"
            + "\"sitecatalyst\": {\"vars\": {\"pageName\": \"Probe page\"}}}}";

    private ContentServer server;
    private ActivityController<com.ralnotor.troposphere.nursedhb2.TroposphereActivity> controller;
    private NavigationManager manager;
    /**
     * Each inbox carried by a push_inbox.refresh notification; start() waits until one has
     * arrived.
     */
    private final List<JSONArray> refreshed = new ArrayList<JSONArray>();

    @Before
    public void start() throws Exception {
        // Controllers of earlier tests' activities would still observe the app's notifications,
        // once the requests those tests left have answered.
        StartApp.settle();
        Thread.sleep(500); // and their Flurry tracks, sent 400 ms after their page
        // Clears every observer, this test's included, so it has to come before this test adds its
        // own and builds the activity.
        ReflectionHelpers.<Map<?, ?>>getStaticField(NotificationCenter.class, "observers").clear();
        FlurryAgent.onEndSession(RuntimeEnvironment.getApplication()); // and their open session
        // With no persisted inbox, the launch fetches a fresh one with four entries.
        Environment.getInstance().persist("{\"push_inbox\": null}");
        ShadowAnalytics.STATES.clear();
        NotificationCenter.addObserver(this, "push_inbox.refresh", "onInboxRefresh");
        // A fixed ANDROID_ID gives the app a known device identifier.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Path content = Paths.get("stubs/content");
        // The sample config is read from disk, Probe is appended to its controllers, and the
        // result is served at /config.json in place of the file.
        JSONObject config = new JSONObject(Files.readAllBytes(content.resolve("config.json")));
        config.getJSONArray("controllers").add("Probe");
        config.put("Probe", new JSONObject("class", "com.ralnotor.troposphere.core.NavigationTest$Probe"));
        // addTo installs the push inbox routes and returns the server, so the other routes chain
        // onto it.
        server = PushInboxService.addTo(new ContentServer(content, 0), content)
                .route("/config.json", ex -> ContentServer.send(ex, 200, "application/json", bytes(config.toString())))
                .route("/probe.json", ex -> ContentServer.send(ex, 200, "application/x-probe+json", bytes(PROBE)))
                .start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        controller = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup();
        manager = controller.get().getNavigationManager();
        // Waits for both the persisted inbox and the refresh notification, because the tests use
        // both.
        await(() -> inbox() != null && !refreshed.isEmpty());
    }

    @After
    public void stop() {
        // Skipped when a test has already stopped the activity itself.
        if (controller.get().isForeground()) {
            controller.pause().stop();
        }
        server.stop();
    }

    /**
     * Registered by this method name in start(); the notification's extra holds the inbox under
     * "push_inbox".
     */
    public void onInboxRefresh(NotificationCenter.AppMessage message) {
        refreshed.add((JSONArray) message.extra.get("push_inbox"));
    }

    @Test
    public void shareOpensTheChooserWithTheTitleAndUrl() throws Exception {
        // The share action opens a chooser titled "Share with" whose send intent's text is the
        // title and the URL joined by a space.
        manager.handleUrl(Utils.createActionUrl("share", "share", new JSONObject("title", "Dosing", "url", "http://example.org/d")));
        // peek leaves the started intent in place, so getNextStartedActivity can take it next.
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Dosing http://example.org/d", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void flurryGetsTheSessionAndTheEventsOfMessagesMetadataAndTrackActions() throws Exception {
        manager.handleUrl(server.baseUrl() + "probe.json");
        manager.handleUrl(Utils.createActionUrl("flurry", "track", new JSONObject("event", "share", "params", new JSONObject("title", "Dosing"))));
        // Launch comes from the app start and Inbox refreshed from the inbox message. Probe viewed
        // comes from the page's meta, with the platform rendered. Share comes from the track
        // action and is timed.
        List<String> expected = List.of("Launch {platform=android}", "Inbox refreshed {entries=4}",
                "Probe viewed {os=android}", "Share {title=Dosing} timed");
        await(() -> flurryEvents().containsAll(expected));
        // The earlier session was ended in start(), so the last session belongs to this test.
        FlurryAgent.Session session = last(FlurryAgent.getSessions());
        assertEquals("SAMPLE-FLURRY-KEY", session.apiKey);
        assertEquals(2, session.pageViews); // Launch and Probe viewed; the others are no page views

        // Stopping the activity ends the Flurry session.
        controller.pause().stop();
        assertFalse(session.open);
    }

    @Test
    public void adobeTracksPagesWithTheJumpDefaultsAndMessagesWithTheirVars() throws Exception {
        String start = server.baseUrl() + "start.html";
        String second = server.baseUrl() + "second.html";
        manager.handleUrl(second);
        manager.handleUrl(server.baseUrl() + "probe.json");
        manager.handleUrl(Utils.createActionUrl("sitecatalyst", "track", new JSONObject("event", "share", "params", new JSONObject("title", "Dosing"))));
        // Pages are tracked by their URL unless their meta gives a pageName, with channel and
        // platform added as defaults. The inbox message has its extra merged in, and the share
        // track adds share=1 and shared_title. Each expected text is matched as a prefix because
        // the inbox state is long.
        List<String> expected = List.of(start + " {channel=app, pageName=" + start + ", platform=android}",
                second + " {channel=app, pageName=" + second + ", platform=android}",
                "Probe page {channel=app, pageName=Probe page, platform=android}",
                "Inbox refreshed {pageName=Inbox refreshed, push_inbox=[{", // the message's extra is merged in
                "share {pageName=share, share=1, shared_title=Dosing, title=Dosing}");
        // STATES is copied before streaming, since other threads may append while it is read.
        await(() -> expected.stream().allMatch(state -> new ArrayList<String>(ShadowAnalytics.STATES).stream().anyMatch(s -> s.startsWith(state))));
    }

    @Test
    public void adobeTracksEachMessageWithItsOwnValuesAlsoWithoutConfiguredMessages() throws Exception {
        manager.handleUrl(Utils.createActionUrl("sitecatalyst", "track", new JSONObject("event", "share", "params", new JSONObject("title", "Dosing"))));
        manager.handleUrl(Utils.createActionUrl("sitecatalyst", "track", new JSONObject("event", "share")));
        // The second share has no title, and its state has only share=1: the first call's values
        // do not carry over.
        await(() -> ShadowAnalytics.STATES.contains("share {pageName=share, share=1}"));

        // Built directly, this controller has no configured app messages, so the same event tracks
        // only pageName.
        new SiteCatalystController(manager).handleAction("track", new JSONObject("event", "share"), null, null); // no app_messages
        await(() -> ShadowAnalytics.STATES.contains("share {pageName=share}"));
    }

    @Test
    public void theInboxIsFetchedOnLaunchAndEntriesAreMarkedReadByTheirPageOrMarkRead() throws Exception {
        // The fetch brings four entries, stored with ids 4 down to 1.
        assertEquals(4, refreshed.get(0).size());
        assertEquals("[4, 3, 2, 1]", ids(false) + "");
        // start.html is on screen, and only its entry is marked visited.
        await(() -> ids(true).equals(List.of("1"))); // start.html, the page on screen

        manager.handleUrl(server.baseUrl() + "second.html?x=1");
        manager.handleUrl(Utils.createActionUrl("pushinbox", "mark_read", new JSONObject("ids", new JSONArray("[\"4\"]"))));
        // second.html with a query marks entry 2, and mark_read marks entry 4, so three entries
        // end up visited.
        await(() -> ids(true).equals(List.of("4", "2", "1")));

        // A direct request to the device endpoint with an Authorization header the server does not
        // accept is refused with 401.
        HttpURLConnection wrongAuth = (HttpURLConnection) new URL(server.baseUrl() + "push_inbox/nursedhb2/device").openConnection();
        wrongAuth.setDoOutput(true);
        wrongAuth.setRequestProperty("Authorization", "Basic bnVyc2VkaGIyOng=");
        wrongAuth.getOutputStream().write(bytes("{}"));
        assertEquals(401, wrongAuth.getResponseCode());
    }

    @Test
    public void theEarliestReminderIsScheduledShownAtItsTimeAndCancelled() throws Exception {
        // Dates are in seconds; the alarm trigger times below are in milliseconds.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(200, action("schedule", new JSONObject("id", "later", "date", now + 7200, "alert", "Later")));
        assertEquals(200, action("schedule", new JSONObject("id", "soon", "date", now + 3600, "alert", "Soon", "show_in_foreground", true)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        // Only the earliest reminder holds an alarm, even though two are scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 3600 seconds ahead × 1000 gives the trigger time in milliseconds, so the "soon"
        // reminder, scheduled second, was chosen.
        assertEquals((now + 3600) * 1000, alarm.triggerAtTime);

        // Starting the service with the alarm's saved intent does what the alarm would. "soon" has
        // show_in_foreground, so it shows as notification 1, and the "later" reminder is scheduled
        // next.
        Robolectric.buildService(LocalNotificationsController.ScheduledService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().triggerAtTime == (now + 7200) * 1000);
        assertEquals("Soon", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // Cancelling the only remaining reminder leaves no alarm.
        action("cancel", new JSONObject("id", "later"));
        await(() -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aReminderDueWhileTheAppIsInFrontIsDroppedAndTheNextIsScheduled() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        action("schedule", new JSONObject("id", "later", "date", now + 7200, "alert", "Later"));
        action("schedule", new JSONObject("id", "soon", "date", now + 3600, "alert", "Soon"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        // "soon" has no show_in_foreground, and the activity is in front when it fires, so it is
        // dropped while "later" still gets its alarm.
        Robolectric.buildService(LocalNotificationsController.ScheduledService.class,
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()).create().startCommand(0, 1);
        await(() -> alarms.peekNextScheduledAlarm().triggerAtTime == (now + 7200) * 1000);
        assertNull(shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void schedulesWithoutIdDateOrTextAreBadRequests() throws Exception {
        // A missing id, a missing date, or an empty alert each make the schedule action answer
        // 400.
        assertEquals(400, action("schedule", new JSONObject("date", 4102444800L, "alert", "No id")));
        assertEquals(400, action("schedule", new JSONObject("id", "a", "alert", "No date")));
        assertEquals(400, action("schedule", new JSONObject("id", "a", "date", 4102444800L, "alert", "")));
    }

    /** The status a local notifications action answers with. */
    private static int action(String name, JSONObject params) throws InterruptedException {
        // A one-element array lets the callback write the status; 0 means no answer has arrived
        // yet.
        int[] status = {0};
        WebCache.getInstance().get(Utils.createActionUrl("localnotifications", name, params), new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                status[0] = response.getStatusCode();
            }

            @Override
            public void requestFailed(CacheResponse response) {
                status[0] = response.getStatusCode();
            }
        });
        // Only schedule waits for its answer; callers of cancel wait for its effect on the alarms
        // instead.
        if (name.equals("schedule")) {
            await(() -> status[0] != 0);
        }
        return status[0];
    }

    private static JSONArray inbox() {
        // The inbox the app persisted, found under the persist path.
        return Environment.getInstance().searchJSONArray("persist.push_inbox");
    }

    /** The ids in the persisted inbox, all or only the visited ones. */
    private static List<String> ids(boolean visited) {
        List<String> ids = new ArrayList<String>();
        for (Object entry : inbox()) {
            // With visited false every entry counts; with visited true only entries whose visited
            // flag is set.
            if (!visited || ((JSONObject) entry).optBoolean("visited")) {
                ids.add(((JSONObject) entry).getString("id"));
            }
        }
        return ids;
    }

    private static List<String> flurryEvents() {
        List<String> events = new ArrayList<String>();
        synchronized (FlurryAgent.class) { // the agent records on other threads too
            for (FlurryAgent.Event event : last(FlurryAgent.getSessions()).events) {
                // Builds, for example, "Share {title=Dosing} timed", with the keys sorted by the
                // TreeMap.
                events.add(event.name + " " + new TreeMap<String, String>(event.parameters) + (event.timed ? " timed" : ""));
            }
        }
        return events;
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; the callers read lists that already hold entries.
        return list.get(list.size() - 1);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

}
