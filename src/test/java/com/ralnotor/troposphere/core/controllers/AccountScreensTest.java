/*
 * Drives the sample config's account screens end to end: sign-in and registration, the account
 * page, gated pages, subscription reminders, region choice and topic groups. The local content
 * server carries AccountRoutes, which answers account and subscription requests. Each test starts
 * from a signed-out Environment and a fresh WebCache, builds the activity, and calls settle() so
 * pending requests end before assertions. Helpers open pages through the NavigationManager,
 * imitate link taps through the web view client, and read the HTML last loaded into a view. A
 * Recorder observes notifications the app posts, so tests can confirm registration, login errors
 * and view cache invalidation.
 */
package com.ralnotor.troposphere.core.controllers;

import static com.ralnotor.troposphere.StartApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.nursedhb2.TroposphereActivity;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.AccountRoutes;
import server.ContentServer;

/** Sign-in, account, gating, subscription, region and topic-group screens, from the sample config. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000, used as the offset for subscription
     * end dates.
     */
    private static final long DAY = 86400000L;

    /** Records the notifications it is added for. */
    public static class Recorder {
        final List<String> seen = new ArrayList<String>();

        /**
         * Registered by the method name "onMessage", so renaming it breaks the observer.
         */
        public void onMessage(NotificationCenter.AppMessage message) {
            seen.add(message.name);
        }
    }

    /**
     * JUnit creates a fresh test instance per test, so seen starts empty each time while start()
     * adds it as an observer again.
     */
    private final Recorder recorder = new Recorder();
    private ContentServer server;
    private AccountRoutes accounts;
    private ActivityController<TroposphereActivity> app;
    private NavigationManager manager;

    @Before
    public void start() throws Exception {
        // Environment outlives the activity: no user of an earlier test stays signed in.
        Environment.getInstance().persist("{\"ralnotor_login\": null}");
        // A fresh cache: requests an earlier test left unanswered would keep settle() waiting.
        ReflectionHelpers.setStaticField(WebCache.class, "instance", null);
        // The sample config: its RegionSelect opens the picker over a first run's first page.
        server = new ContentServer(Paths.get("stubs/content"), 0);
        // Holds the accounts and subscriptions the tests create; addTo installs its routes on the
        // server, which is then started.
        accounts = new AccountRoutes();
        accounts.addTo(server).start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        // Observers are added before the activity is built, so notifications posted during its
        // start are caught.
        for (String name : new String[] {"general.registration", "general.login", "general.login_error", "app.invalidate_view_caches"}) {
            NotificationCenter.addObserver(recorder, name, "onMessage");
        }
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tests can pause and resume it later.
        app = Robolectric.buildActivity(TroposphereActivity.class).setup();
        manager = app.get().getNavigationManager();
        // Lets the startup requests finish, including the first-run region picker that
        // regionSelect relies on.
        StartApp.settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aGatedPageSendsToTheFailUrlOfItsFirstUnmetGater() throws Exception {
        // Opened in the main view, yet the unmet gater's fail page shows in the modal dialog,
        // which the assertions check.
        open("account/cme.account", false);
        assertTrue(modal().isShowing());
        assertTrue(html(modalHtml()).contains("Sign in required"));

        // Meeting the sign-in criterion by hand moves the decision to the next unmet gater, whose
        // fail page asks for a subscription.
        Environment.getInstance().put("is_logged_in", true); // the test's own call meets the criterion
        open("account/cme.account", false);
        assertTrue(html(modalHtml()).contains("Subscribers only"));
        // The main layout, menu included, stays in place while a gate fails.
        assertNotNull(app.get().findViewById(R.id.menu));
    }

    @Test
    public void registrationSignsInAWrongPasswordShowsTheErrorAndSignOutClearsTheUser() throws Exception {
        register("ann@example.com", "pw1");
        assertTrue(recorder.seen.contains("general.registration"));
        assertEquals(true, Environment.getInstance().get("is_logged_in"));
        // AccountRoutes gives ids in registration order: this is "1", and the second registration
        // below gets "2".
        assertEquals("1", Utils.getUserId());
        assertEquals("ann@example.com", Utils.getUserLicense().get("EmailAddress"));
        // The sign-in must store no password in the shared preferences.
        assertNull(app.get().getSharedPreferences("ralnotor_login", Context.MODE_PRIVATE).getString("password", null)); // no password on the device

        // The Logout fragment is handled as an action and clears is_logged_in, user_email and the
        // user id.
        open("account/signin.login#Logout", true);
        assertEquals(false, Environment.getInstance().get("is_logged_in"));
        assertNull(Environment.getInstance().get("user_email"));
        assertNull(Utils.getUserId());

        open("account/signin.login", true);
        HtmlView login = modalHtml();
        // The account was registered with pw1, so pw0 is refused.
        tap(login, "account/signin.html#Login?json=" + Utils.encode("{\"email\": \"ann@example.com\", \"password\": \"pw0\"}"));
        // The refusal arrives as a notification first; settle() then lets the login page reload
        // before its URL is read.
        await(() -> recorder.seen.contains("general.login_error"));
        StartApp.settle();
        // The error text reaches the login view through its last loaded URL, not through its
        // loaded data.
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("Wrong email or password."));
        assertEquals(false, Environment.getInstance().get("is_logged_in"));

        register("dee@example.com", "pw4"); // a second registration in the same run
        assertEquals("2", Utils.getUserId());
    }

    /** Registers through the sign-in page, which then signs the new account in. */
    private void register(String email, String password) throws InterruptedException {
        open("account/signin.login", true);
        // The same fields serve both the registration and the sign-in that follows it, each sent
        // as URL-encoded JSON.
        String fields = new JSONObject("email", email, "password", password).toString();
        tap(modalHtml(), "account/signin.html#Register?registration_json=" + Utils.encode(fields) + "&login_json=" + Utils.encode(fields));
        // user_email changes only once the sign-in after registration completes, so this waits for
        // the whole chain.
        await(() -> email.equals(Environment.getInstance().get("user_email")));
        StartApp.settle(); // the sign-in's requests end in this test, not in the static cache of the next
    }

    @Test
    public void theAccountPageSignsInShowsTheSignedInUserAndSignsOut() throws Exception {
        // Created directly on the server, so the app sees an existing account it has never
        // registered.
        accounts.register(new JSONObject("email", "bo@example.com", "password", "pw2", "first_name", "Bo", "last_name", "Lee"));
        open("account/my.account", false);
        // Fetched once and kept, so the same view can be checked after the sign-in and sign-out
        // re-render it.
        HtmlView page = app.get().findViewById(R.id.html);
        assertTrue(html(page).contains("Sign in to see your account."));
        // The prompt's Register link opens the registration form in the modal.
        tap(page, "account/prompt.html#Register");
        StartApp.settle();
        assertTrue(html(modalHtml()).contains("First name"));

        // The Login link replaces the modal's content with the sign-in form; signing in there
        // re-renders the account page with the user's names.
        tap(page, "account/prompt.html#Login");
        StartApp.settle();
        tap(modalHtml(), "account/signin.html#Login?json=" + Utils.encode("{\"email\": \"bo@example.com\", \"password\": \"pw2\"}"));
        await(() -> html(page).contains("Signed in as Bo Lee"));

        // The Logout link is tapped in the navbar's view, so the action is handled from any page
        // view and not only the modal.
        tap(app.get().findViewById(R.id.navbar), "account/signin.login#Logout");
        StartApp.settle();
        assertTrue(html(page).contains("Sign in to see your account."));
        assertNull(Utils.getUserId());
    }

    @Test
    public void aHeaderWithoutDataRendersAndAFailedSilentSignInFromOldRegistrationDataShowsNothing() throws Exception {
        // The route is added after start, and its type comes from TYPES for the account extension.
        // It serves a page whose header has a template but no data; its title must still show in
        // the header view.
        server.route("/account/header.account", ex -> ContentServer.send(ex, 200, ContentServer.TYPES.get("account"),
                "{\"title\": \"Header page\", \"header\": {\"height\": \"44dpx\", \"template_url\": \"navbar.html\"}, \"login_prompt\": {\"template_url\": \"prompt.html\"}}".getBytes()));
        open("account/header.account", false);
        assertTrue(html(app.get().findViewById(R.id.header)).contains("Header page"));

        // A registration table in the old database directory holds credentials from an earlier
        // install; the next activity start tries a silent sign-in with them.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Utils.getOldDatabaseDir() + "registration.db", null);
        old.execSQL("CREATE TABLE registration (email TEXT, password TEXT)");
        old.execSQL("INSERT INTO registration VALUES ('old@example.com', 'pw9')");
        old.close();
        // A second activity is built; the first one stays.
        Robolectric.buildActivity(TroposphereActivity.class).setup(); // a new start signs in with it: the account is unknown
        StartApp.settle();
        // optBoolean gives false when the key is missing too. The account is unknown to the
        // server, so the sign-in fails and the user stays signed out.
        assertFalse(Environment.getInstance().optBoolean("is_logged_in"));
    }

    @Test
    public void unpaidIsInactiveATestsOwnSubscriptionIsActiveAndRemindsAtItsThreshold() throws Exception {
        // The subscription entry is filled asynchronously after launch.
        await(() -> Environment.getInstance().get("subscription") != null);
        assertEquals(false, Environment.getInstance().search("subscription.is_active"));
        accounts.register(new JSONObject("email", "cy@example.com", "password", "pw3"));
        open("account/store_login.agslogin", true);
        // The store sign-in form sends its fields as query parameters, with @ encoded as %40.
        tap(modalHtml(), "account/store_signin.html#Login?email_address=cy%40example.com&password=pw3");
        await(() -> !modal().isShowing());
        assertEquals(true, Environment.getInstance().get("is_logged_in"));
        // Signed in but without a subscription, so the subscribers-only gate still fails below.
        assertEquals(false, Environment.getInstance().search("subscription.is_active"));
        open("account/cme.account", false);
        assertTrue(html(modalHtml()).contains("Subscribers only"));

        LocalDate today = LocalDate.now();
        // The subscription runs from today to five days ahead, and relaunch() makes the app fetch
        // it again on resume.
        accounts.addSubscription("cy@example.com", "nursedhb2_annual", today.toString(), today.plusDays(5).toString());
        relaunch();
        await(() -> Boolean.TRUE.equals(Environment.getInstance().search("subscription.is_active")));
        open("start.html", false);
        // Five days left lies within a reminder threshold, so opening any page brings the
        // reminder, which states the days left.
        assertTrue(modal().isShowing());
        assertTrue(html(modalHtml()).contains("ends in 5 days"));

        open("account/cme.account", false);
        // With an active subscription every gater is met, so no fail page opens.
        assertFalse(modal().isShowing());
    }

    @Test
    public void theReminderShowsAsItsThresholdsModeAllows() throws Exception {
        // Twenty days out, the threshold's mode shows the reminder once only, so a second page
        // shows none.
        subscribedFor(20 * DAY); // once
        assertTrue(reminds());
        assertFalse(reminds());

        // Five days out, the mode allows one a day; the second page on the same day shows none.
        subscribedFor(5 * DAY); // once a day
        assertTrue(reminds());
        assertFalse(reminds());

        // Half a day out, the mode allows one per launch, and the five-day reminder already used
        // this launch; after relaunch() one shows, then no more.
        subscribedFor(DAY / 2); // on every launch: this launch has shown one already
        assertFalse(reminds());
        relaunch();
        assertTrue(reminds());
        assertFalse(reminds());
    }

    @Test
    public void regionSelectStoresTheChoiceAndInvalidatesTheViews() throws Exception {
        // The Environment was reset, so no region is stored yet.
        assertTrue(modal().isShowing()); // first run: the picker opens over the first page
        assertTrue(html(modalHtml()).contains("United Kingdom"));
        // The choice is stored in the preferences and the Environment, and the invalidation
        // notification is posted, all before tap returns; only closing the modal waits for
        // settle().
        tap(modalHtml(), "account/region_select.regions#RegionSelect?region=GB");
        assertEquals("GB", app.get().getSharedPreferences("select_region.region", Context.MODE_PRIVATE).getString("region", null));
        assertEquals("GB", Environment.getInstance().get("region"));
        assertTrue(recorder.seen.contains("app.invalidate_view_caches"));
        StartApp.settle();
        assertFalse(modal().isShowing());
        open("account/region_select.regions", false);
        assertTrue(html(app.get().findViewById(R.id.html)).contains("Current region: GB"));
    }

    @Test
    public void topicGroupsSelectStoresTheChoiceSendsItAndThePageMarksWhatWasSent() throws Exception {
        // Each tap toggles a group: the first adds oncology, the second adds cardiology beside it,
        // and the third removes oncology again.
        assertTrue(chooseTopicGroup("Oncology").contains("Oncology</a> (chosen)"));
        // The preferences hold the selection as a JSON array string, and the Environment holds the
        // same list as a JSONArray.
        assertEquals("[\"oncology\"]", app.get().getSharedPreferences("topic_groups.selection_list", Context.MODE_PRIVATE).getString("selected", null));
        assertEquals(new JSONArray("[\"oncology\"]"), Environment.getInstance().search("topic_groups.selection_list"));
        String page = chooseTopicGroup("Cardiology");
        assertTrue(page.contains("Cardiology</a> (chosen)") && page.contains("Oncology</a> (chosen)"));
        assertFalse(chooseTopicGroup("Oncology").contains("Oncology</a> (chosen)"));
    }

    /** Taps the group on the topic groups page, then reopens the page and returns it. */
    private String chooseTopicGroup(String group) throws InterruptedException {
        open("service/topic_groups", false);
        HtmlView page = app.get().findViewById(R.id.html);
        // The group's link is found by its href just before the group's label, so the test follows
        // whatever URL the page renders.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + group).matcher(html(page));
        assertTrue(link.find());
        // The href is already a full URL, so it is passed straight to the client instead of
        // through tap().
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        StartApp.settle();
        // Reopened so the returned HTML shows the marks after the tap.
        open("service/topic_groups", false);
        return html(app.get().findViewById(R.id.html));
    }

    @Test
    public void criteriaAreMetOnlyWhenEveryPathHoldsItsValue() {
        Environment env = Environment.getInstance();
        env.put("criteria_test", new JSONObject("n", 2, "flag", true));
        // n was stored as 2 and is met by 2.0, so numbers compare by value, not by type.
        assertTrue(env.criteriaMet(new JSONObject("criteria_test.n", 2.0, "criteria_test.flag", true)));
        // Criteria are met only when all of them hold: n matches, but the flag does not.
        assertFalse(env.criteriaMet(new JSONObject("criteria_test.n", 2, "criteria_test.flag", false)));
        assertFalse(env.criteriaMet(new JSONObject("criteria_test.missing", true)));
        // A missing path counts as null, so it fails when true is required and is met when null is
        // required.
        assertTrue(env.criteriaMet(new JSONObject("criteria_test.missing", null)));
    }

    private void open(String path, boolean modal) throws InterruptedException {
        manager.handleUrl(server.baseUrl() + path, modal);
        // Every open waits for its requests, so assertions see the page and any gate or reminder
        // it caused.
        StartApp.settle();
    }

    /** Opens a page; true when the reminder then shows over it. */
    private boolean reminds() throws InterruptedException {
        open("start.html", false);
        // True only when the modal shows and holds the reminder text; another modal does not
        // count.
        return modal().isShowing() && html(modalHtml()).contains("Your subscription ends");
    }

    private void subscribedFor(long ms) {
        // The subscription is posted as a notification, bypassing the server. end_date is in
        // milliseconds since the epoch, and the remaining time picks the reminder mode.
        NotificationCenter.postNotification("subscription.changed", "subscription",
                new JSONObject("is_active", true, "end_date", System.currentTimeMillis() + ms));
    }

    /** The app goes to the background and comes back. */
    private void relaunch() {
        // Going through pause, stop, start and resume makes the app treat the return as a new
        // launch for the reminder.
        app.pause().stop();
        app.start().resume();
    }

    private Dialog modal() {
        return manager.getLayoutManager().getModalDialog();
    }

    private HtmlView modalHtml() {
        return modal().findViewById(R.id.html);
    }

    /** A link tapped in the view (path relative to the server). */
    private void tap(HtmlView view, String path) {
        // Passing the URL to the view's web view client does what a user's tap on that link would:
        // the app intercepts it there.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + path);
    }

    private static String html(HtmlView view) {
        // Gives an empty string for a missing view or one with nothing loaded yet, so contains
        // checks fail without throwing.
        return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

}
