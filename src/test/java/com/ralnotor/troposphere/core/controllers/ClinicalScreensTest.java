/*
 * Opens the drug interactions, monograph and differential-diagnosis screens by URL against a
 * ContentServer serving stubs/content and checks what each screen shows and does. start() launches
 * the server, points the app at its config and waits for the start page. The tests then call
 * handleUrl and poll with this class's own await, which drives the main looper. The tree walkers
 * first, texts and find search the view hierarchy depth first, because these screens are built
 * from nested views rather than one HtmlView.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.InteractionsTextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.ContentServer;

/** The interactions, monograph and differential-diagnosis samples opened in the app started against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClinicalScreensTest {
    private ContentServer server;
    private TroposphereActivity activity;
    private NavigationManager manager;

    /** Keeps the last title posted to the navigation bar. */
    public static class NavBar {
        /**
         * Holds the most recent title, or null if none was posted.
         */
        String title;

        /**
         * Called by name through NotificationCenter, so it must stay public and keep the name
         * passed to addObserver.
         */
        public void setTitle(NotificationCenter.AppMessage message) {
            title = message.extra.getString("title");
        }
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(Paths.get("stubs/content"), 0).start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        manager = activity.getNavigationManager();
        // The start page is the signal that the config has loaded and navigation is ready.
        await(() -> html().contains("Start page"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void twoDrugsShowTheirInteractionItsDetailAndComeBackAfterwards() throws Exception {
        manager.handleUrl(server.baseUrl() + "clinical/interactions/drugs.interactions");
        // Both the search field and the list area must be present before pick() can type into the
        // field.
        await(() -> activity.findViewById(R.id.searchView) != null && activity.findViewById(R.id.list_parent).isShown());
        InteractionsTextView field = activity.findViewById(R.id.searchView);
        // Typed text is matched regardless of case, so "AS" finds Aspirin just as "war" finds
        // Warfarin.
        pick(field, "war", "Warfarin");
        pick(field, "AS", "Aspirin");
        ListView list = activity.findViewById(R.id.drugs);
        // Three rows are the two drugs plus a summary row; Aspirin comes first although it was
        // picked second, so rows are not in pick order.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Aspirin", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.trade_name)).getText().toString());
        assertEquals("View 1 interaction", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());

        // The click is given only position 2, the summary row, with no view.
        list.performItemClick(null, 2, 0);
        await(() -> html().contains("Aspirin + Warfarin"));
        assertTrue(html().contains("href=\"tropo://#ViewInteraction?id=0\""));
        HtmlView html = activity.findViewById(R.id.html);
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "tropo://#ViewInteraction?id=0");
        await(() -> html().contains("NSAIDs and anticoagulants"));
        assertTrue(html().contains("Major interaction") && html().contains("Interaction 0."));

        // The first back returns to the interaction list; the second returns to the drug list.
        activity.onBackPressed();
        await(() -> html().contains("Aspirin + Warfarin"));
        activity.onBackPressed();
        // The drug screen is rebuilt, so list() looks up the new ListView, which still holds both
        // drugs.
        await(() -> activity.findViewById(R.id.list_parent).isShown() && list().getAdapter().getCount() == 3);
        ListView restored = list();
        View warfarin = restored.getAdapter().getView(1, null, restored);
        // Removing Warfarin, row 1, leaves Aspirin and a summary that now reads "View 3
        // interactions".
        warfarin.findViewById(R.id.delete).performClick();
        await(() -> restored.getAdapter().getCount() == 2
                && "View 3 interactions".equals(((TextView) restored.getAdapter().getView(1, null, restored)).getText().toString()));
        restored.getAdapter().getView(0, null, restored).findViewById(R.id.delete).performClick();
        // With the last drug gone, the summary row goes too, leaving no rows.
        assertEquals(0, restored.getAdapter().getCount());
        pick(activity.findViewById(R.id.searchView), "ibu", "Ibuprofen");
        TextView clearAll = activity.findViewById(R.id.result_button);
        // After a new pick, the result button reads "Clear all", and clicking it empties the list
        // and shows the instructions.
        assertTrue(clearAll.isEnabled() && clearAll.getText().toString().equals("Clear all"));
        clearAll.performClick();
        assertEquals(0, restored.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.instructions).isShown());

        // Going to another page and back checks that the cleared state is what the rebuilt screen
        // shows.
        manager.handleUrl(server.baseUrl() + "start.html");
        await(() -> html().contains("Start page"));
        activity.onBackPressed();
        await(() -> activity.findViewById(R.id.list_parent) != null && activity.findViewById(R.id.list_parent).isShown());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void theMonographShowsItsSections() throws Exception {
        manager.handleUrl(server.baseUrl() + "clinical/monograph/aspirin.monograph");
        // Waits for "Contraindications" before reading all texts, so the other sections are
        // expected to be in place too.
        await(() -> texts(activity.findViewById(R.id.main_content)).contains("Contraindications"));
        List<String> texts = texts(activity.findViewById(R.id.main_content));
        assertTrue(texts.toString(), texts.containsAll(List.of("Aspirin", "Sample Pharma", "Indications", "Dosage", "Interactions")));
        assertTrue(texts.toString(), texts.contains("Children under 16, active peptic ulcer, bleeding disorders."));
        TextView related = find(activity.findViewById(R.id.main_content), "Check the interactions of aspirin");
        // Index 0 of getCompoundDrawables() is the left drawable, so the related link must carry
        // an icon on its left.
        assertNotNull(related.getCompoundDrawables()[0]);
    }

    @Test
    public void theQueryFormPostsItsTitleAndOpensTheBestMatch() throws Exception {
        NavBar navBar = new NavBar();
        // Registered before the URL is handled, so the title posted while the form loads is
        // caught.
        NotificationCenter.addObserver(navBar, "nav_bar.set_title", "setTitle");
        manager.handleUrl(server.baseUrl() + "clinical/iddx/query.iddx?title=Differential%20diagnosis&criteria=1");
        // Six rows are the full result list before any criterion is chosen.
        await(() -> results() != null && results().getAdapter() != null && results().getAdapter().getCount() == 6);
        assertEquals("Differential diagnosis", navBar.title);

        // Each click selects a criterion; the numbers in parentheses come with the reordered
        // results.
        find(activity.findViewById(R.id.main_content), "Cough").performClick();
        find(activity.findViewById(R.id.main_content), "Rash").performClick();
        ListView results = results();
        assertEquals("Measles (3)", ((TextView) results.getAdapter().getView(0, null, results)).getText().toString());
        assertEquals("Bacterial meningitis (2)", ((TextView) results.getAdapter().getView(1, null, results)).getText().toString());

        // Passes the adapter's own item id, since the screen may open the match by id.
        results.performItemClick(null, 0, results.getAdapter().getItemId(0));
        await(() -> html().contains("<h1>Measles</h1>"));
        assertTrue(html().contains("<li>Rash</li>"));
    }

    @Test
    public void theQueryFormUsesTheDatabaseLeftOnDiskWhenItsDownloadFails() throws Exception {
        // Files.copy throws if the target exists, so this relies on an empty old-database
        // directory at the start of the test.
        Files.copy(Paths.get("stubs/content/clinical/iddx/iddx.db"), Paths.get(Utils.getOldDatabaseDir() + "iddx.db"));
        // Replaces the database route so its download answers 503, leaving only the copy on disk.
        server.route("/clinical/iddx/iddx.db", ex -> ContentServer.send(ex, 503, "text/plain", "down".getBytes()));
        manager.handleUrl(server.baseUrl() + "clinical/iddx/query.iddx?criteria=1");
        await(() -> results() != null && results().getAdapter() != null && results().getAdapter().getCount() == 6);
        assertNotNull(find(activity.findViewById(R.id.main_content), "Cough"));
    }

    /** Types text and picks the suggestion named name. */
    private void pick(InteractionsTextView field, String text, String name) throws Exception {
        field.requestFocus();
        field.setText(text);
        // Waits for exactly one suggestion, so the typed text must be specific enough to match a
        // single drug.
        await(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        // Reads the field's private mPopup by reflection to reach the suggestion list, which no
        // public method exposes.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals(name, ((TextView) row).getText().toString());
        suggestions.performItemClick(row, 0, 0);
        // Picking a suggestion clears the field, ready for the next pick.
        assertEquals("", field.getText().toString());
    }

    /**
     * Runs up to 1000 rounds, each advancing the main looper by 10 ms and sleeping 10 ms so
     * background work can progress, which is about ten seconds at most; the final assert fails the
     * test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private ListView list() {
        return activity.findViewById(R.id.drugs);
    }

    /**
     * Returns the first ListView anywhere under the shown page, or null while main_content is
     * empty.
     */
    private ListView results() {
        ViewGroup main = activity.findViewById(R.id.main_content);
        return main.getChildCount() == 0 ? null : first(main.getChildAt(0), ListView.class);
    }

    private String html() {
        HtmlView html = activity.findViewById(R.id.html);
        // Also requires the HtmlView to be shown, so a hidden one left from an earlier screen does
        // not match.
        return html == null || !html.isShown() || shadowOf(html).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(html).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Walks depth first and checks the view itself before its children, so the outermost match
     * wins.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects the trimmed text of every TextView in depth-first order, checking each view before
     * its children.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Needs an exact, untrimmed match, and returns the first in depth-first order or null when
     * none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
