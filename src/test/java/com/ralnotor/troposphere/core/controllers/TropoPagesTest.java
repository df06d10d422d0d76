/*
 * Drives tropo pages end to end. Each test starts a local ContentServer over the sample content
 * plus two extra routes, points the app's initial URL at its config.json, launches the activity
 * and opens pages through NavigationManager.handleUrl. Pages are checked through the HtmlView
 * columns a TropoView holds, by reading the last HTML Robolectric saw loaded into each. Every wait
 * goes through await because pages and columns load asynchronously. start also waits for the start
 * page before any test body runs, and stop shuts the server down.
 */
package com.ralnotor.troposphere.core.controllers;

import static com.ralnotor.troposphere.StartApp.await;
import static com.ralnotor.troposphere.StartApp.storeRegion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.tropo.TropoView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.ContentServer;

/** Tropo pages opened through NavigationManager from the stand-in server's sample content. */
@RunWith(RobolectricTestRunner.class)
public class TropoPagesTest {
    /** One column counts its downloads, the other's html_url is missing. */
    private static final String TEST_PAGE = json("{'subviews': {'rows': [{'cols': ["
            + "{'name': 'count', 'html_url': 'count.html', 'pull_to_refresh': true, 'activity_indicator': true},"
            + "{'name': 'broken', 'html_url': 'missing.html'}]}]}}");

    private ContentServer server;
    private TroposphereActivity activity;
    private NavigationManager manager;
    /**
     * Bumped by the count.html route on each request, so the column text shows how often it was
     * downloaded: "Count 1" after the page opens, "Count 2" after one refresh.
     */
    private int count;
    /**
     * The status the count.html route answers with; a test sets it to 500 so the next refresh
     * fails.
     */
    private int countStatus = 200;

    @Before
    public void start() throws Exception {
        // The routes add test.tropo and the counting count.html to the files served from the
        // content directory.
        server = new ContentServer(Paths.get("stubs/content"), 0)
                .route("/tropo/count.html", ex -> ContentServer.send(ex, countStatus, "text/html", bytes("<p>Count " + ++count + "</p>")))
                .route("/tropo/test.tropo", ex -> ContentServer.send(ex, 200, "application/x-tropo+json", bytes(TEST_PAGE)))
                .start();
        // Set before the activity is built, so that launching it loads config.json from this
        // server.
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        storeRegion();
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        manager = activity.getNavigationManager();
        // Setup is complete only once the start page's view, holding an R.id.html child, sits in
        // the main content area.
        await(() -> mainView() != null && mainView().findViewById(R.id.html) != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Lets JSON be written with single quotes inside Java strings; every single quote becomes a
     * double quote, so the text can hold no apostrophes of its own.
     */
    private static String json(String text) {
        return text.replace('\'', '"');
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }


    private View mainView() {
        ViewGroup main = activity.findViewById(R.id.main_content);
        // Null until the first view is placed, which the awaits in start and open rely on.
        return main.getChildCount() == 0 ? null : main.getChildAt(0);
    }

    private TropoView open(String path) throws InterruptedException {
        manager.handleUrl(server.baseUrl() + path);
        // Waiting for either "menu" or "count" suits both sample pages, since page.tropo has a
        // menu column and test.tropo a count column; the wait ends once that column holds some
        // HTML.
        await(() -> mainView() instanceof TropoView && !html("menu", "count").isEmpty());
        return (TropoView) mainView();
    }

    private HtmlView column(String name) {
        return ((TropoView) mainView()).getJumpTarget(name).getHtmlView();
    }

    /** The HTML last loaded into the first named column the page has; "" when none. */
    private String html(String... names) {
        // Names are tried in order, and the first column the current page has decides the result,
        // even when that column has loaded nothing yet.
        for (String name : names) {
            if (mainView() instanceof TropoView && ((TropoView) mainView()).getJumpTarget(name) != null) {
                HtmlView html = column(name);
                return shadowOf(html).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(html).getLastLoadDataWithBaseURL().data;
            }
        }
        return "";
    }

    @Test
    public void aTropoPageShowsInlineTemplateAndDownloadedColumns() throws Exception {
        open("tropo/page.tropo");
        await(() -> html("content").contains("First article") && html("news").contains("This list came from news.json"));
        assertTrue(html("menu").contains("<h3>Menu</h3>"));
        assertTrue(html("news").contains("<h3>News</h3><ul><li>Rows and columns"));
        // The downloaded column's base URL is the file it came from, so relative links inside it
        // resolve against tropo/.
        assertEquals(server.baseUrl() + "tropo/content.html", shadowOf(column("content")).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aTargetedLinkLoadsIntoItsColumnAndOtherLinksNavigate() throws Exception {
        TropoView page = open("tropo/page.tropo");
        HtmlView menu = column("menu");
        // true means the app handled the link itself instead of letting the WebView follow it; the
        // target lands in the content column while the same TropoView stays on screen.
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, server.baseUrl() + "tropo/second.html"));
        await(() -> html("content").contains("Second article"));
        assertSame(page, mainView());
        // The jump state records the URL last loaded into each column under "<name>.last_url".
        assertEquals(server.baseUrl() + "tropo/second.html", page.getJumpState().searchString("content.last_url"));

        HtmlView content = column("content");
        // A link to a plain page leaves the tropo page, and the main view becomes one with an
        // R.id.html child.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, server.baseUrl() + "start.html");
        await(() -> !(mainView() instanceof TropoView) && mainView().findViewById(R.id.html) != null);
    }

    @Test
    public void aFailedColumnShowsTheErrorPageInsideIt() throws Exception {
        open("tropo/test.tropo");
        // The column whose html_url is missing gets the error page, while its neighbour is
        // unaffected and has downloaded exactly once.
        await(() -> html("broken").contains("The page could not be loaded."));
        // With no document of its own, the error page takes the tropo page's URL as its base.
        assertEquals(server.baseUrl() + "tropo/test.tropo", shadowOf(column("broken")).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Count 1</p>", html("count"));
    }

    @Test
    public void pullingAColumnDownRefreshesIt() throws Exception {
        open("tropo/test.tropo");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) column("count").getParent();
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read and
        // onRefresh is called as a pull gesture would call it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // The indicator is already on when onRefresh returns, before the download finishes.
        assertTrue(swipe.isRefreshing());
        // This is the second request to count.html, so the count goes from 1 to 2 and the
        // indicator turns off again.
        await(() -> html("count").equals("<p>Count 2</p>") && !swipe.isRefreshing());

        // A refresh whose request fails shows the error and stops the indicator.
        countStatus = 500;
        listener.onRefresh();
        await(() -> html("count").contains("The page could not be loaded.") && !swipe.isRefreshing());
    }

    @Test
    public void actionsRefreshSubviewsAndCallJavascript() throws Exception {
        open("tropo/page.tropo");
        await(() -> html("news").contains("<h3>News</h3>"));
        // Overwriting both columns makes it visible which of them a refresh reloads.
        column("menu").loadDataWithBaseUrl(null, "cleared");
        column("news").loadDataWithBaseUrl(null, "cleared");
        // With names ["news"], refresh_subviews reloads only that column, and menu keeps its
        // "cleared" text.
        manager.handleUrl(Utils.createActionUrl("tropo", "refresh_subviews", new JSONObject("names", new JSONArray("[\"news\"]"))));
        await(() -> html("news").contains("<h3>News</h3>"));
        assertEquals("cleared", html("menu"));
        // Without names every column reloads, including the inline menu template.
        manager.handleUrl(Utils.createActionUrl("tropo", "refresh_subviews", new JSONObject()));
        await(() -> html("menu").contains("<h3>Menu</h3>"));

        // The action path names the column before call_js; the script runs as a javascript: URL
        // loaded into that column.
        manager.handleUrl(Utils.createActionUrl("tropo", "menu/call_js", new JSONObject("js", "mark(1)")));
        await(() -> "javascript:mark(1)".equals(shadowOf(column("menu")).getLastLoadedUrl()));
    }

    @Test
    public void aCachedPageIsShownAgainUntilTheCacheIsInvalidated() throws Exception {
        TropoView page = open("tropo/page.tropo");
        manager.handleUrl(server.baseUrl() + "start.html");
        await(() -> !(mainView() instanceof TropoView));
        // Coming back to the page shows the very same TropoView object, not a rebuilt one.
        assertSame(page, open("tropo/page.tropo"));

        manager.handleUrl(server.baseUrl() + "start.html");
        await(() -> !(mainView() instanceof TropoView));
        // After invalidate_cache, the next visit builds a new view.
        manager.handleUrl(Utils.createActionUrl("tropo", "invalidate_cache"));
        assertNotSame(page, open("tropo/page.tropo"));
    }

    @Test
    public void theModalTropoPageOpensAsAModalAndBackClosesIt() throws Exception {
        LayoutManager layoutManager = manager.getLayoutManager();
        View start = mainView();
        manager.handleUrl(server.baseUrl() + "tropo/modal.mtropo");
        // A .mtropo URL opens in the LayoutManager's modal dialog instead of replacing the main
        // view.
        await(() -> layoutManager.getModalDialog().isShowing());
        TropoView modal = findTropoView(layoutManager.getModalDialog().getWindow().getDecorView());
        await(() -> shadowOf(modal.getJumpTarget("body").getHtmlView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(modal.getJumpTarget("body").getHtmlView()).getLastLoadDataWithBaseURL().data.contains("a template filled with its data"));
        assertSame(start, mainView());

        // Back closes the modal and leaves modal mode, and the start page underneath was never
        // replaced.
        activity.onBackPressed();
        await(() -> !layoutManager.getModalDialog().isShowing());
        assertFalse(layoutManager.isModalMode());
        assertSame(start, mainView());
    }

    private static TropoView findTropoView(View view) {
        // Depth-first search that returns the first TropoView found, counting the view itself;
        // null when there is none.
        if (view instanceof TropoView) {
            return (TropoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TropoView found = findTropoView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** "*" shares what is left (remainder to the last), dpx is fixed, % is of the whole size. */
    @Test
    public void rowsAndColumnsAreSizedByStarDpxAndPercent() throws Exception {
        // A separate grid built on the page's controller, so parse and measure can be checked
        // without touching the page on screen.
        TropoView grid = new TropoView(open("tropo/page.tropo").getController());
        grid.parse(new JSONObject(json("{'paddings': {'left': '5%', 'right': '5%'}, 'subviews': {'rows': ["
                + "{'height': '100dpx', 'cols': [{'width': '50%'}, {'width': '50%'}]},"
                + "{'height': '25%', 'cols': [{'width': '10dpx'}, {}, {'width': '*'}, {}]},"
                + "{'cols': [{}]}]}}")));
        // At exactly 1000 by 800, the 5% left and right paddings leave 900 for columns, and with
        // no top or bottom padding all 800 remain for rows.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        int dp10 = Utils.dp2px(10);
        // The star-like columns of row two share 900 - dp10; with dp2px(10) at 10 that is 890, so
        // the first gets 890 / 3 = 296, the second (890 - 296) / 2 = 297 and the last the
        // remaining 297.
        int first = (900 - dp10) / 3;
        int second = (900 - dp10 - first) / 2;
        // There is one child per cell in row order: 50% of 900 is 450, row two is 25% of 800 =
        // 200, and the last row, having no height, takes 800 minus the other two.
        int[][] sizes = {{450, Utils.dp2px(100)}, {450, Utils.dp2px(100)}, {dp10, 200}, {first, 200}, {second, 200},
                {900 - dp10 - first - second, 200}, {900, 800 - Utils.dp2px(100) - 200}};
        // Rows add no views of their own, so seven cells give seven children.
        assertEquals(sizes.length, grid.getChildCount());
        for (int i = 0; i < sizes.length; i++) {
            assertEquals("width " + i, sizes[i][0], grid.getChildAt(i).getMeasuredWidth());
            assertEquals("height " + i, sizes[i][1], grid.getChildAt(i).getMeasuredHeight());
        }
        // Children are placed relative to their grid, wherever the grid itself sits.
        TropoView page = (TropoView) mainView();
        View content = page.getChildAt(1); // wrapped, so its frame is kept as laid out
        int left = content.getLeft();
        // Moving the page by 20, 30 must not move its child, whose frame stays relative to the
        // page.
        page.layout(20, 30, 20 + page.getWidth(), 30 + page.getHeight());
        assertEquals(left, content.getLeft());
        assertEquals(0, content.getTop());
    }
}
