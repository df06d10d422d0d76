package com.ralnotor.troposphere.core.controllers;

import static com.ralnotor.troposphere.StartApp.await;
import static com.ralnotor.troposphere.StartApp.barView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.indexsearchprovider.IndexSuggestionView;
import com.ralnotor.troposphere.models.IndexViewModel;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BookmarksView;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndexView;
import com.ralnotor.troposphere.views.SearchView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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

/** The index page, bookmarks and the index search provider of the app started against stubs/content. */
@RunWith(RobolectricTestRunner.class)
public class IndexBookmarksSearchTest {
    private ContentServer server;
    private NavigationManager manager;

    /**
     * Records each notification as its name and the search_field_value from its extras.
     */
    public static class Seen {
        public final List<String> names = new ArrayList<String>();

        /**
         * Called by name through NotificationCenter, so it must stay public and keep the name
         * passed to addObserver.
         */
        public void on(NotificationCenter.AppMessage message) {
            names.add(message.name + " " + message.extra.get("search_field_value"));
        }
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(Paths.get("stubs/content"), 0).start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Replaces manager with the new activity's, so helpers always reach the activity launched
     * last.
     */
    private void launch() throws Exception {
        TroposphereActivity activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        manager = activity.getNavigationManager();
        await(() -> html().contains("Start page"));
    }


    /**
     * A path such as "index/az.index" is resolved against the server; URLs starting with http go
     * through unchanged.
     */
    private void open(String url) {
        manager.handleUrl(url.startsWith("http") ? url : server.baseUrl() + url);
    }

    private View mainView() {
        ViewGroup main = manager.activity.findViewById(R.id.main_content);
        // Returns null while main_content is empty.
        return main.getChildCount() == 0 ? null : main.getChildAt(0);
    }

    private String html() {
        // Returns "" when there is no page view, no HtmlView or nothing loaded yet, so await
        // conditions need no null checks.
        HtmlView html = mainView() == null ? null : mainView().findViewById(R.id.html);
        return html == null || shadowOf(html).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(html).getLastLoadDataWithBaseURL().data;
    }

    private static String text(ListAdapter adapter, int position, ViewGroup parent) {
        return ((TextView) adapter.getView(position, null, parent)).getText().toString();
    }

    @Test
    public void indexPageFiltersOpensAndRemembersItsEntries() throws Exception {
        Seen seen = new Seen();
        NotificationCenter.addObserver(seen, "index.no_result", "on");
        open("index/az.index");
        await(() -> mainView() instanceof IndexView && mainView().findViewById(R.id.search).getVisibility() == View.VISIBLE);
        IndexView index = (IndexView) mainView();
        SearchView search = index.findViewById(R.id.search);
        TextView noResults = index.findViewById(R.id.no_results);

        // Passing false updates the query without submitting it.
        search.setQuery("a", false);
        await(() -> index.items.getAdapter().getCount() == 3);
        ListAdapter rows = index.items.getAdapter();
        assertEquals("Aspirin (acetylsalicylic acid)", text(rows, 1, index.items));
        // Index 2 is the right drawable; rows 0 and 1 share one Drawable object, while row 2 gets
        // a different one.
        Drawable drug = ((TextView) rows.getView(0, null, index.items)).getCompoundDrawables()[2];
        assertNotNull(drug);
        assertSame(drug, ((TextView) rows.getView(1, null, index.items)).getCompoundDrawables()[2]);
        assertNotSame(drug, ((TextView) rows.getView(2, null, index.items)).getCompoundDrawables()[2]);
        assertEquals(View.GONE, noResults.getVisibility());

        // The no-result notice fires on a miss after a hit, and on misses that share no text.
        for (String query : new String[] {"zzz", "zzzz", "asp", "qq", "xy"}) {
            search.setQuery(query, false);
            // For "asp" it waits for the notice to hide; for each miss it waits until the notice
            // quotes that query.
            await(() -> query.equals("asp") ? noResults.getVisibility() == View.GONE
                    : noResults.getText().toString().contains("\"" + query + "\""));
        }
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No entries match \"xy\"", noResults.getText().toString());
        // Trace: "zzz" follows the "a" hit and fires; "zzzz" extends the "zzz" miss and stays
        // quiet; "asp" hits; "qq" fires after that hit; "xy" shares no text with "qq" and fires.
        assertEquals("[index.no_result zzz, index.no_result qq, index.no_result xy]", seen.names.toString());

        search.setQuery("asp", false);
        await(() -> index.items.getAdapter().getCount() == 1 && noResults.getVisibility() == View.GONE);
        // Row 0 is the only match for "asp", Aspirin.
        index.items.performItemClick(null, 0, 0);
        await(() -> html().contains("<h1>Aspirin</h1>"));

        // Back builds the page again: the last query is restored, and an empty one shows the history.
        manager.activity.onBackPressed();
        // Waits for the rebuilt view's adapter to be an IndexViewModel holding the one "asp" row.
        await(() -> mainView() instanceof IndexView && ((IndexView) mainView()).items.getAdapter() instanceof IndexViewModel
                && ((IndexView) mainView()).items.getAdapter().getCount() == 1);
        IndexView again = (IndexView) mainView();
        assertEquals("asp", again.getSearchText());
        ((SearchView) again.findViewById(R.id.search)).setQuery("", false);
        TextView header = again.findViewById(R.id.last_entries);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The count in the header is the number of entries viewed so far, here only Aspirin.
        assertEquals("Recently viewed (1)", header.getText().toString());
        assertEquals("Aspirin (acetylsalicylic acid)", text(again.items.getAdapter(), 0, again.items));

        // Results of a search that finishes after the field was cleared are dropped.
        ListAdapter history = again.items.getAdapter();
        ((SearchView) again.findViewById(R.id.search)).setQuery("a", false);
        ((SearchView) again.findViewById(R.id.search)).setQuery("", false);
        // About 300 ms gives the search for "a" time to finish after the field was cleared.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertSame(history, again.items.getAdapter());
    }

    @Test
    public void bookmarksFollowTheShownPageAndOutliveARestart() throws Exception {
        open("index/pages/aspirin.html");
        await(() -> html().contains("<h1>Aspirin</h1>"));
        // An action URL bookmarks the shown page under the given title and sets is_bookmarked.
        open("http://troposphere/bookmarks/add?title=Aspirin");
        await(() -> Boolean.TRUE.equals(Environment.env.get("is_bookmarked")));

        open("index/pages/asthma.html");
        await(() -> html().contains("<h1>Asthma</h1>"));
        // Moving to another page resets the flag to that page's state.
        assertEquals(false, Environment.env.get("is_bookmarked"));
        // Toggle adds the page with no title, stored as "Untitled page".
        open("http://troposphere/bookmarks/toggle");
        await(() -> Boolean.TRUE.equals(Environment.env.get("is_bookmarked")));
        JSONArray stored = new JSONArray(new String(Localstorage.get("http://localstorage/user/bookmarks")));
        // The newest bookmark comes first, and urls are stored relative to the server.
        assertEquals("index/pages/asthma.html Untitled page, index/pages/aspirin.html Aspirin",
                stored.getJSONObject(0).getString("url") + " " + stored.getJSONObject(0).getString("title") + ", "
                        + stored.getJSONObject(1).getString("url") + " " + stored.getJSONObject(1).getString("title"));
        // A second toggle removes the asthma bookmark again.
        open("http://troposphere/bookmarks/toggle");
        await(() -> Boolean.FALSE.equals(Environment.env.get("is_bookmarked")));

        // A second launch checks that the Aspirin bookmark survives a restart while the removed
        // one stays gone.
        launch();
        open("index/bookmarks.bookmarks");
        await(() -> mainView() instanceof BookmarksView && html().contains("<li"));
        assertTrue(html().contains(">Aspirin</a>"));
        assertTrue(!html().contains("Untitled page"));
        // The bookmarks page hides its navbar.
        assertEquals(View.GONE, mainView().findViewById(R.id.navbar).getVisibility());

        // Delete takes the full URL of the page, while storage keeps the relative path, leaving
        // "[]".
        open("http://troposphere/bookmarks/delete?url=" + server.baseUrl() + "index/pages/aspirin.html");
        await(() -> new String(Localstorage.get("http://localstorage/user/bookmarks")).equals("[]"));
    }

    @Test
    public void bookmarksConvertedAtLaunchAreTheOnesThePagesGoBy() throws Exception {
        // The config file writes its server address as "$SERVER/", so it is swapped for this
        // server's base URL before it is served.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content/config.json")), StandardCharsets.UTF_8)
                .replace("$SERVER/", server.baseUrl()));
        config.getJSONObject("Bookmarks").put("conversion_map_url", server.baseUrl() + "bookmarks_map.json");
        server.route("/config.json", ex -> ContentServer.send(ex, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8)))
                .route("/bookmarks_map.json", ex -> ContentServer.send(ex, 200, "application/json",
                        "{\"3.0\": {\"index/pages/aspirin-2019.html\": \"index/pages/aspirin.html\"}}".getBytes(StandardCharsets.UTF_8)));
        // Seeded before launch, since the conversion runs while the app starts.
        Localstorage.put("http://localstorage/user/bookmarks",
                "[{\"url\": \"index/pages/aspirin-2019.html\", \"title\": \"Aspirin\", \"version\": \"3.0\"}]".getBytes(StandardCharsets.UTF_8));
        launch();
        // Waits until the stored entry has been rewritten to the new path.
        await(() -> new String(Localstorage.get("http://localstorage/user/bookmarks")).contains("aspirin.html"));

        open("index/pages/aspirin.html");
        await(() -> html().contains("<h1>Aspirin</h1>"));
        // The page at the converted path now counts as bookmarked.
        assertEquals(true, Environment.env.get("is_bookmarked"));
    }

    @Test
    public void theActionBarSearchHostsTheIndexProvider() throws Exception {
        await(() -> barView(manager.activity, "Search") != null);
        barView(manager.activity, "Search").performClick();
        ViewGroup frame = manager.activity.findViewById(R.id.main_frame);
        // The last child of main_frame holds the provider's suggestion view.
        ViewGroup container = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        await(() -> container.getChildCount() == 1);
        IndexSuggestionView suggestions = (IndexSuggestionView) container.getChildAt(0);
        ViewGroup bar = manager.activity.findViewById(androidx.appcompat.R.id.action_bar);
        EditText field = (EditText) bar.getChildAt(bar.getChildCount() - 1); // the expanded item's field

        field.setText("asth");
        // One row for "asth", Asthma, with a left drawable.
        await(() -> suggestions.getListView().getAdapter().getCount() == 1);
        TextView row = (TextView) suggestions.getListView().getAdapter().getView(0, null, suggestions.getListView());
        assertEquals("Asthma", row.getText().toString());
        assertNotNull(row.getCompoundDrawables()[0]);

        field.setText("zzz");
        await(() -> suggestions.getNoResults().getVisibility() == View.VISIBLE);
        assertEquals("Nothing matches zzz", suggestions.getNoResults().getText().toString());

        field.setText("asth");
        await(() -> suggestions.getListView().getAdapter().getCount() == 1);
        // Opening a suggestion shows its page and detaches the container.
        suggestions.getListView().performItemClick(null, 0, 0);
        await(() -> html().contains("<h1>Asthma</h1>"));
        assertNull(container.getParent());

        barView(manager.activity, "Search").performClick();
        // Reopening shows history as two rows: the "Recently viewed" header and the page opened
        // last.
        await(() -> container.getParent() != null && suggestions.getListView().getAdapter().getCount() == 2);
        assertEquals("Recently viewed", text(suggestions.getListView().getAdapter(), 0, suggestions.getListView()));
        assertEquals("Asthma", suggestions.getListView().getAdapter().getItem(1).toString());

        // A background update reloads the data under the open search: a search meanwhile answers
        // NOT_FOUND, and the new list takes the old one's place.
        NotificationCenter.postNotification("background_update.success");
        // Asked straight after the update notice, the provider answers 404 while it reloads.
        assertEquals("[404]", searchAction("asth"));
        // Awaits the new view in place of the old one, leaving a single child.
        await(() -> container.getChildAt(container.getChildCount() - 1) != suggestions);
        assertEquals(1, container.getChildCount());
        // Collapsing detaches the container and empties it.
        barView(manager.activity, "Collapse").performClick();
        assertNull(container.getParent());
        assertEquals(0, container.getChildCount());

        // Once reloaded, the provider answers again; empty text gives no entries.
        assertEquals("[Asthma]", searchAction("asth"));
        assertEquals("[]", searchAction(""));
    }

    /** The labels the search action answers for text, or its failure's status. */
    private static String searchAction(String text) throws Exception {
        List<String> labels = new ArrayList<String>();
        // The provider is reached through an action URL that carries the searched text.
        String url = Utils.createActionUrl("indexsearchprovider", "search", new JSONObject("searched_text", text));
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // A success is a JSON array, and each entry's label is read from "l".
                for (JSONObject entry : new JSONArray(new String(response.getData())).toJSONList()) {
                    labels.add(entry.getString("l"));
                }
                // "done" is added as a marker so await can tell the answer has arrived; the
                // subList below drops it again.
                labels.add("done");
            }

            @Override
            public void requestFailed(CacheResponse response) {
                // A failure records only the status code, such as 404.
                labels.add(String.valueOf(response.getStatusCode()));
                labels.add("done");
            }
        }));
        await(() -> labels.contains("done"));
        return labels.subList(0, labels.size() - 1).toString();
    }
}
