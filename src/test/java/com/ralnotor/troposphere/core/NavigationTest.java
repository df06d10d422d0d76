/*
 * Checks that each loaded URL reaches the controller registered for the response's MIME type, that
 * back returns to the previous page, that modal pages open over the main view, and that
 * unsupported or missing content shows the configured error text. start() runs a local content
 * server whose routes answer config.json and a few pages with fixed bodies. It points the app at
 * that config through a system property, builds the activity and waits until the HTML start page
 * is on screen. Probe, named in the config, keeps its latest instance in a static field. Tests
 * reach the NavigationManager and Probe's record of calls through it, and otherwise observe only
 * the rendered views.
 */
package com.ralnotor.troposphere.core;

import static com.ralnotor.troposphere.StartApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.ContentServer;

/** The activity started against a content server whose config names the Probe controller below. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The config lists Probe before Html, and each entry names a class to load by name, so the
     * nested class is written with $ as its binary name requires. The lang texts are what the
     * error path shows, and the last test matches them exactly: "Unsupported" for 415, "Not found"
     * for 404.
     */
    private static final String CONFIG = "{\"controllers\": [\"Probe\", \"Html\"],"
            + "\"Probe\": {\"class\": \"com.ralnotor.troposphere.core.NavigationTest$Probe\"},"
            + "\"Html\": {\"class\": \"com.ralnotor.troposphere.core.controllers.HtmlController\"},"
            + "\"first_jump_url\": \"start.html\","
            + "\"lang\": {\"error\": {\"http\": {\"404\": \"Not found\", \"415\": \"Unsupported\", \"other\": \"Error\"}}}}";

    /** Shows application/x-probe+json pages and records what reaches it. */
    @TroposphereController(mimeType = "application/x-probe+json")
    public static class Probe extends BaseController<TextView> {
        /**
         * Each constructor overwrites this, so it points at the controller of the most recently
         * built activity; every test reads the manager from it.
         */
        static Probe instance;
        /**
         * Kept in arrival order: one test reads the last entry, the others test for membership.
         */
        final List<String> seen = new ArrayList<String>();

        public Probe(NavigationManager manager) {
            super(manager);
            instance = this;
        }

        @Override
        protected void createView() {
            // view is the base class's field; the text comes from the page's "text" key, so
            // /probe.json shows "Probe page".
            view = new TextView(this);
            view.setText(resources.getString("text"));
        }

        @Override
        public void handleMetadata(JSONObject metadata, String url) {
            // optString gives an empty string when the title is absent, which would record just
            // "meta ".
            seen.add("meta " + metadata.optString("title"));
        }

        @Override
        public void handleAction(String action, JSONObject params, Object sessionTag,
                NavigationManager.ActionRequestListener listener) {
            // The action name and the n parameter are joined with a space, so action count with n
            // 3 records "count 3".
            seen.add(action + " " + params.get("n"));
        }

        /**
         * The test asserts right after posting "probe.ping", so this must run before
         * postNotification returns.
         */
        @NotificationMethod("probe.ping")
        public void onPing() {
            seen.add("ping");
        }
    }

    private ContentServer server;
    private TroposphereActivity activity;

    @Before
    public void start() throws Exception {
        // The routes answer these paths with fixed bodies and content types, and other paths such
        // as start.html go to the stubs/content directory. baseUrl() carries the port the server
        // ends up on.
        server = new ContentServer(Paths.get("stubs/content"), 0)
                .route("/config.json", ex -> ContentServer.send(ex, 200, "application/json", bytes(CONFIG)))
                .route("/probe.json", ex -> ContentServer.send(ex, 200, "application/x-probe+json",
                        bytes("{\"text\": \"Probe page\", \"meta\": {\"title\": \"Probe title\"}}")))
                .route("/file.bin", ex -> ContentServer.send(ex, 200, "application/zip", bytes("x")))
                .route("/charset.html", ex -> ContentServer.send(ex, 200, "text/html; charset=utf-8", bytes("<h1>Charset page</h1>")))
                .start();
        // Set before the activity is built, because the activity reads its first URL while it
        // starts.
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        // The start page loads asynchronously; the check waits until the main view is the HTML
        // controller's ViewGroup and its web view holds the start page.
        await(() -> mainView() instanceof ViewGroup && loadedHtml().contains("Start page"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * Returns null when main_content has no child yet, so the instanceof checks in the waits fail
     * instead of throwing.
     */
    private View mainView() {
        ViewGroup main = activity.findViewById(R.id.main_content);
        return main.getChildCount() == 0 ? null : main.getChildAt(0);
    }

    private String mainText() {
        // Gives an empty string while another controller's view is shown, so waits keep polling.
        return mainView() instanceof TextView ? ((TextView) mainView()).getText().toString() : "";
    }

    /**
     * Reads the data last passed to loadDataWithBaseURL through the Robolectric shadow. Callers
     * check that mainView() is a ViewGroup first, because a null main view would throw here.
     */
    private String loadedHtml() {
        HtmlView html = mainView().findViewById(R.id.html);
        return html == null || shadowOf(html).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(html).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pagesGoToTheControllerOfTheirTypeAndBackReturnsToThePreviousOne() throws Exception {
        // Every controller shares one manager, so navigation can be driven from the Probe's.
        Probe.instance.manager.handleUrl(server.baseUrl() + "probe.json");
        await(() -> mainText().equals("Probe page"));
        // The page's meta object reaches handleMetadata, so the last recorded entry carries its
        // title.
        assertEquals("meta Probe title", Probe.instance.seen.get(Probe.instance.seen.size() - 1));

        // Back pops the probe page, and the HTML controller shows the start page again.
        activity.onBackPressed();
        await(() -> mainView() instanceof ViewGroup && loadedHtml().contains("Start page"));

        // The content type has a charset parameter, and the page is still expected to reach the
        // Html controller.
        Probe.instance.manager.handleUrl(server.baseUrl() + "charset.html");
        await(() -> mainView() instanceof ViewGroup && loadedHtml().contains("Charset page"));
    }

    @Test
    public void aModalPageOpensOverTheMainViewAndBackClosesIt() throws Exception {
        LayoutManager layoutManager = Probe.instance.manager.getLayoutManager();
        // The second argument asks for the page to open in the modal dialog instead of the main
        // view.
        Probe.instance.manager.handleUrl(server.baseUrl() + "probe.json", true);
        await(() -> layoutManager.getModalDialog().isShowing());
        assertTrue(layoutManager.isModalMode());
        // The main view keeps the start page underneath while the dialog shows.
        assertTrue(loadedHtml().contains("Start page"));

        activity.onBackPressed();
        await(() -> !layoutManager.getModalDialog().isShowing());
        assertFalse(layoutManager.isModalMode());
        assertTrue(loadedHtml().contains("Start page"));
    }

    @Test
    public void configuredControllersGetTheirActionsAndNotifications() throws Exception {
        // The action URL names controller probe, action count and the params; handleUrl delivers
        // it to Probe.handleAction asynchronously, hence the wait.
        Probe.instance.manager.handleUrl(Utils.createActionUrl("probe", "count", new JSONObject("n", 3)));
        await(() -> Probe.instance.seen.contains("count 3"));

        NotificationCenter.postNotification("probe.ping");
        assertTrue(Probe.instance.seen.contains("ping"));
    }

    @Test
    public void templatesRenderAgainstEnvironmentOverlaidWithTheContext() {
        JSONObject context = new JSONObject("title", "T", "items", new JSONArray("[1, 2]"));
        // platform comes from the environment as "android" and title from the context as "T". The
        // section repeats for each item, giving "1,2,", and the missing variable renders as
        // nothing. The result is "android T 1,2, .".
        assertEquals("android T 1,2, .", Probe.instance.renderTemplate("{{platform}} {{title}} {{#items}}{{.}},{{/items}} {{missing}}.", context));
    }

    @Test
    public void unshowableAndFailedPagesReachTheErrorHandlerAndBackLeavesThem() throws Exception {
        // No configured controller takes application/zip, so the error handler shows the 415 text.
        Probe.instance.manager.handleUrl(server.baseUrl() + "file.bin");
        await(() -> mainText().equals("Unsupported"));
        activity.onBackPressed();
        await(() -> mainView() instanceof ViewGroup && loadedHtml().contains("Start page"));

        Probe.instance.manager.handleUrl(server.baseUrl() + "probe.json");
        await(() -> mainText().equals("Probe page"));
        // missing.html has no route; the 404 text is expected.
        Probe.instance.manager.handleUrl(server.baseUrl() + "missing.html");
        await(() -> mainText().equals("Not found"));
        // Back from the error page lands on the probe page, so the error got its own history
        // entry.
        activity.onBackPressed();
        await(() -> mainText().equals("Probe page"));
    }
}
