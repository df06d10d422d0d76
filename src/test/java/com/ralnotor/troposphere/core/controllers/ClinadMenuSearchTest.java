/*
 * Drives the app's menu dialog and its search through Robolectric against a ContentServer that
 * serves stubs/content. start() routes every menu search request to a MenuSearch over the menu's
 * documents file and records each one in sent. It then points the app at the server's config.json
 * and waits until the start page and the single overlay button are up. Each test opens the menu
 * with a touch on that button and polls with await while the lists load asynchronously. The search
 * test ends by checking the bodies recorded in sent, and stop() shuts the server after every test.
 */
package com.ralnotor.troposphere.core.controllers;

import static com.ralnotor.troposphere.StartApp.await;
import static com.ralnotor.troposphere.StartApp.storeRegion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndexView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONObject;

import server.ContentServer;
import server.MenuSearch;

/** The menu of stubs/content and its search, in the app started against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClinadMenuSearchTest {
    private ContentServer server;
    /**
     * Taken from the activity built in start(), so each test gets a fresh one.
     */
    private NavigationManager manager;
    /** The search requests, as "op body", answered by the server's own search. */
    private final List<String> sent = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        // The server's address is read back through baseUrl() wherever a URL is needed, so no host
        // or port is written into the tests.
        server = new ContentServer(Paths.get("stubs/content"), 0).start();
        MenuSearch search = new MenuSearch(Paths.get("stubs/content/menu/documents.json"));
        // The path after the prefix names the operation; the tests see "_suggest", "_msearch" and
        // "_search" arrive here.
        server.route("/menu/search/_", exchange -> {
            // For a request to "/menu/search/_msearch", op becomes "_msearch".
            String op = exchange.getRequestURI().getPath().substring("/menu/search/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Recorded before the answer is built, so the assertions at the end of the search test
            // see the request exactly as the app sent it.
            sent.add(op + " " + body);
            ContentServer.send(exchange, 200, "application/json", search.answer(op, body).toString().getBytes(StandardCharsets.UTF_8));
        });
        // Set before the activity is built below, where the app starts and loads its config.
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        storeRegion();
        TroposphereActivity activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        manager = activity.getNavigationManager();
        // The overlay must hold exactly one child because openMenu() takes child 0 as the menu
        // button.
        await(() -> html().contains("Start page") && manager.getLayoutManager().getOverlayLayout().getChildCount() == 1);
    }

    @After
    public void stop() {
        server.stop();
    }


    /**
     * Answers "" when main_content is empty, holds no HtmlView or nothing was loaded yet, so await
     * conditions can call contains() without null checks.
     */
    private String html() {
        ViewGroup main = manager.activity.findViewById(R.id.main_content);
        HtmlView html = main.getChildCount() == 0 ? null : main.getChildAt(0).findViewById(R.id.html);
        return html == null || shadowOf(html).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(html).getLastLoadDataWithBaseURL().data;
    }

    private Dialog modal() {
        return manager.getLayoutManager().getModalDialog();
    }

    /** Opens the menu by a touch on its button and waits for its sections. */
    private ListView openMenu() throws InterruptedException {
        View button = manager.getLayoutManager().getOverlayLayout().getChildAt(0);
        // Only an ACTION_DOWN is dispatched, and that alone opens the menu.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The dialog can be showing before its sections list has an adapter, so both are awaited
        // before the list is returned.
        await(() -> modal().isShowing() && modal().findViewById(R.id.sections) != null
                && ((ListView) modal().findViewById(R.id.sections)).getAdapter() != null);
        return modal().findViewById(R.id.sections);
    }

    private static String text(ListView list, int position) {
        // Reads the row as the adapter builds it, independent of which rows the ListView has laid
        // out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // The freshly built row is passed as the clicked view, with its position also used as the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void menuOpensFromItsButtonShowsSubItemsOpensJumpsAndBackOrCloseLeaveIt() throws Exception {
        ListView sections = openMenu();
        // Seven rows, of which the first six are checked by text; row 0 is disabled, so it acts as
        // a header and cannot be picked.
        assertEquals(7, sections.getAdapter().getCount());
        assertEquals("Browse A-Z index Conditions More Tropo page App services", text(sections, 0) + " " + text(sections, 1) + " "
                + text(sections, 2) + " " + text(sections, 3) + " " + text(sections, 4) + " " + text(sections, 5));
        assertFalse(sections.getAdapter().isEnabled(0));

        // Row 2, "Conditions", flips the dialog to its sub-items; back flips it to the sections
        // again without closing.
        click(sections, 2);
        ListView subsections = modal().findViewById(R.id.subsections);
        ViewFlipper flipper = modal().findViewById(R.id.flipper);
        assertEquals("Asthma Bronchitis", text(subsections, 0) + " " + text(subsections, 1));
        assertEquals(subsections, flipper.getCurrentView());
        modal().findViewById(R.id.back).performClick();
        assertEquals(sections, flipper.getCurrentView());

        // Both the system back and nav_cancel close the dialog, each checked from a freshly opened
        // menu.
        manager.activity.onBackPressed();
        await(() -> !modal().isShowing());
        openMenu();
        modal().findViewById(R.id.nav_cancel).performClick();
        await(() -> !modal().isShowing());

        sections = openMenu();
        // Row 1, "A-Z index", shows its sub-items and then jumps: the dialog closes by itself and
        // an IndexView fills main_content.
        click(sections, 1);
        subsections = modal().findViewById(R.id.subsections);
        assertEquals("Aspirin Insulin", text(subsections, 0) + " " + text(subsections, 1));
        await(() -> !modal().isShowing() && ((ViewGroup) manager.activity.findViewById(R.id.main_content)).getChildAt(0) instanceof IndexView);
    }

    @Test
    public void searchSuggestsListsHitsBySectionShowsMoreOpensAHitAndSaysWhenNothingMatches() throws Exception {
        openMenu();
        EditText search = modal().findViewById(R.id.search);
        ListView results = modal().findViewById(R.id.searchList);
        search.requestFocus();
        // Focusing the field is enough to show the results list.
        assertEquals(View.VISIBLE, results.getVisibility());

        // Typed as "As", but the suggest body asserted below carries "as", so suggestions are
        // requested in lower case.
        search.setText("As");
        LinearLayout suggestions = modal().findViewById(R.id.autosuggest);
        await(() -> suggestions.getChildCount() == 2);
        assertEquals("aspirin", ((TextView) suggestions.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("asthma", ((TextView) suggestions.getChildAt(1).findViewById(R.id.text)).getText().toString());

        search.setText("a");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Eight rows are two sections, each a header, two hits and a Show more row, matching the
        // size of 2 per section in the msearch body.
        await(() -> results.getAdapter().getCount() == 8);
        assertEquals("DRUGS|Aspirin|Acetaminophen|Show more|CONDITIONS|Asthma|Bronchitis|Show more", rows(results));
        // Row 3 is the DRUGS Show more; the app sends a _search with from 2, and the two extra
        // drugs take that row's place, giving nine rows.
        click(results, 3);
        await(() -> results.getAdapter().getCount() == 9 && rows(results).contains("Insulin"));
        assertEquals("DRUGS|Aspirin|Acetaminophen|Insulin|Warfarin|CONDITIONS|Asthma|Bronchitis|Show more", rows(results));

        // The quotes check that the text is escaped inside the JSON body, and nothing matches it.
        search.setText("no \"such\" thing");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView error = modal().findViewById(R.id.error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No search results", error.getText().toString());
        assertEquals(0, results.getAdapter().getCount());

        search.setText("insulin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows are the one header and the Insulin hit; clicking row 1 opens that hit and
        // closes the dialog.
        await(() -> results.getAdapter().getCount() == 2);
        click(results, 1);
        await(() -> !modal().isShowing() && html().contains("<h1>Insulin glargine</h1>"));

        // The bodies come from the menu's templates: the text escaped for JSON, spaces kept,
        // suggestions in lower case, one query per section after an empty header line.
        assertEquals("_suggest {\"suggest\": {\"text\": \"as\", \"completion\": {\"field\": \"suggest\", \"size\": 5}}}\n", sent.get(0));
        // The quoted-text msearch is the one checked, because its escaping is the hardest case.
        String msearch = sent.stream().filter(s -> s.startsWith("_msearch ") && s.contains("such")).findFirst().get();
        // split() drops the trailing empty string, so the body's final newline does not add a
        // fifth line.
        String[] lines = msearch.substring("_msearch ".length()).split("\n");
        // Four lines are a "{}" header and a query for each of the two sections, drugs then
        // conditions.
        assertEquals(4, lines.length);
        assertEquals("{}", lines[0]);
        assertEquals("{\"query\":{\"bool\":{\"must\":{\"match\":{\"text\":\"no \\\"such\\\" thing\"}},\"filter\":{\"term\":{\"section\":\"drugs\"}}}},\"from\":0,\"size\":2}", lines[1]);
        assertEquals("conditions", new JSONObject(lines[3]).searchString("query.bool.filter.term.section"));
        // substring(8) strips the "_search " prefix, which is eight characters.
        JSONObject more = new JSONObject(sent.stream().filter(s -> s.startsWith("_search ")).findFirst().get().substring(8));
        // The Show more request repeats the text "a" for the drugs section, starting from 2, the
        // count of hits already shown.
        assertEquals("a drugs 2", more.searchString("query.bool.must.match.text") + " "
                + more.searchString("query.bool.filter.term.section") + " " + more.optInt("from"));
    }

    @Test
    public void aMenuWithoutSearchSectionsFindsNothing() throws Exception {
        // The replace matches this exact text in the menu file, so the entry is removed only if
        // the file keeps that spacing.
        String menu = new String(Files.readAllBytes(Paths.get("stubs/content/menu/menu.cmenu")), StandardCharsets.UTF_8);
        server.route("/menu/plain.cmenu", ex -> ContentServer.send(ex, 200, "application/x-clinad-menu+json",
                menu.replace("\"search_sections\": [\"drugs\", \"conditions\"],", "").getBytes(StandardCharsets.UTF_8)));
        // Opening the menu URL directly shows the dialog without the overlay button.
        manager.handleUrl(server.baseUrl() + "menu/plain.cmenu");
        await(() -> modal().isShowing() && modal().findViewById(R.id.sections) != null
                && ((ListView) modal().findViewById(R.id.sections)).getAdapter() != null);
        EditText search = modal().findViewById(R.id.search);
        search.setText("a");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView error = modal().findViewById(R.id.error);
        await(() -> error.getVisibility() == View.VISIBLE);
        // With no search sections to query, any search ends in the no-results message.
        assertEquals("No search results", error.getText().toString());
    }

    /** The first text of each result row: header, hit title or show more. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // When a row's first child isn't a TextView, its text is taken from the second child.
            int first = row.getChildAt(0) instanceof TextView ? 0 : 1;
            // "|" goes before every row but the first, giving "DRUGS|Aspirin|…".
            rows.append(i == 0 ? "" : "|").append(((TextView) row.getChildAt(first)).getText());
        }
        return rows.toString();
    }
}
