/*
 * Drives the layer, slideshow, section leads, font and poll screens end to end under Robolectric.
 * Before each test the content server is started, then a fresh activity; after each test the
 * server is stopped. A test opens a screen by handing a server URL to the navigation manager and
 * then inspects whatever view becomes the first child of main_content. Helpers read the HTML a web
 * view was given from its Robolectric shadow, fire link taps through the web view client, and walk
 * view trees to collect views of a type or the text on show. Every navigation, swipe or tap is
 * followed by StartApp.settle, so pending loads and main-looper work finish before the assertions
 * run.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.LayerView;
import com.ralnotor.troposphere.views.SectionLeadsContainer;
import com.ralnotor.troposphere.views.TouchImageView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.ContentServer;

/** The layer, slideshow, section leads, font settings and poll screens, opened against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LayerSlideshowLeadsFontPollTest {
    /**
     * Started again for every test, and stopped after it; tests add their own routes to it while
     * they run.
     */
    private ContentServer server;
    private TroposphereActivity activity;

    @Before
    public void start() throws Exception {
        server = StartApp.startServer();
        activity = startActivity();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds the nursedhb2 activity subclass through its whole lifecycle and settles pending work.
     * It returns the activity instead of assigning the field, so the font test can call it a
     * second time to start the app again.
     */
    private static TroposphereActivity startActivity() throws Exception {
        TroposphereActivity activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        StartApp.settle();
        return activity;
    }

    /**
     * Navigation puts the screen it opens as child 0 of main_content, so the view returned is the
     * one just opened. Settling first matters, because the screen is built after the load
     * finishes.
     */
    private View open(String path) throws Exception {
        activity.getNavigationManager().handleUrl(server.baseUrl() + path);
        StartApp.settle();
        return ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
    }

    /**
     * Reads the cache's private actionHandlers map by reflection and returns the controller
     * registered under the given name. The test uses it to look inside a controller's jump state.
     */
    private static Controller<?> controller(String name) {
        Map<String, ?> handlers = ReflectionHelpers.getField(WebCache.getInstance(), "actionHandlers");
        return (Controller<?>) handlers.get(name);
    }

    /**
     * Returns the content last given to loadDataWithBaseURL. If the view has not loaded any data
     * yet, this throws a NullPointerException rather than returning an empty string.
     */
    private static String html(HtmlView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Imitates a link tap by calling shouldOverrideUrlLoading on the view's client directly. Its
     * return value is ignored, and the work the tap queues is then settled.
     */
    private static void tap(HtmlView view, String url) throws Exception {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        StartApp.settle();
    }

    /**
     * Walks the tree depth first and checks each view before its children, taking the children in
     * index order. Matches therefore come in layout order, and the one list passed down collects
     * them all.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Keeps only text views that are shown, and puts a '|' after each one. For example, the second
     * slide gives "2 of 3|Green slide|The second slide.|". Hidden views add nothing, so an
     * expected string names only what is visible.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        for (TextView text : find(view, TextView.class, new ArrayList<TextView>())) {
            if (text.isShown()) {
                sb.append(text.getText()).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void layerPagesLoadAndSwipeAndTheCurrentPageStaysInTheJumpState() throws Exception {
        LayerView layer = (LayerView) open("layer/one.layer");
        ViewPager pager = layer.findViewById(R.id.pager);
        // At this point the pager holds exactly two page views, and each one is checked against
        // its own template output.
        List<HtmlView> pages = find(pager, HtmlView.class, new ArrayList<HtmlView>());
        assertEquals(2, pages.size());
        assertTrue(html(pages.get(0)).contains("<h1>Layer page one</h1>"));
        assertTrue(html(pages.get(1)).contains("<h1>Layer page two</h1>"));
        assertTrue(html(layer.getNavbar()).contains("Sample layer"));

        pager.setCurrentItem(1);
        StartApp.settle();
        // Paging away tells the page left behind, through a javascript: URL, that it is no longer
        // active.
        assertEquals("javascript: setLayerPageDeactivated()", shadowOf(pages.get(0)).getLastLoadedUrl());

        // Leaving the layer and pressing back must restore the same LayerView instance. The layer
        // controller keeps it in its jump state as back_view, and the pager stays on the page it
        // was left on.
        open("start.html");
        activity.onBackPressed();
        StartApp.settle();
        assertSame(layer, ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0));
        assertSame(layer, controller("layer").getJumpState().get("back_view"));
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2); // the ad slot: no ad block, so nothing to load
        StartApp.settle();
        pager.setCurrentItem(3);
        StartApp.settle();
        // The list is collected again because moving through the pager changes which page views
        // exist.
        pages = find(pager, HtmlView.class, new ArrayList<HtmlView>());
        assertTrue(html(pages.get(3)).contains("<h1>Layer page three</h1>"));

        // A page with both inline data and a data_url renders its inline data.
        server.route("/layer/both.layer", ex -> ContentServer.send(ex, 200, "application/x-layer+json",
                "{\"layer_name\": \"Both\", \"template_url\": \"page.html\", \"data_url\": \"two.json\", \"data\": {\"title\": \"Inline\"}}".getBytes(StandardCharsets.UTF_8)));
        // The route above sets both inline data and data_url, and the rendered title proves the
        // inline data wins.
        assertTrue(html(open("layer/both.layer").findViewById(R.id.html)).contains("<h1>Inline</h1>"));
    }

    @Test
    public void slidesShowTheirImagesMoveAndAMissingImageShowsTheErrorTitle() throws Exception {
        // The #2 fragment is 1-based, so the screen opens on the second of three slides and its
        // counter reads "2 of 3".
        View slideshow = open("slideshow/show.slideshow#2");
        ViewPager pager = slideshow.findViewById(R.id.pager);
        assertEquals("2 of 3|Green slide|The second slide.|", texts(slideshow));

        // The counter and the caption follow setCurrentItem without settling. The third slide's
        // image load does need settling before its error title replaces the caption.
        pager.setCurrentItem(0, false);
        assertEquals("1 of 3|Blue slide|The first slide.|", texts(slideshow));
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        StartApp.settle();
        assertEquals("3 of 3|The page could not be loaded.|", texts(slideshow));

        // Every image view the pager still holds must end with a bitmap. The check on the count
        // makes sure at least two slides were checked.
        List<TouchImageView> images = find(pager, TouchImageView.class, new ArrayList<TouchImageView>());
        int loaded = 0;
        for (TouchImageView image : images) {
            loaded += image.getDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        assertEquals(images.size(), loaded);
        assertTrue(images.size() >= 2);
    }

    @Test
    public void sectionLeadsShowWithImagesAndPullToRefreshReloadsOrKeepsThemOnFailure() throws Exception {
        // Serves a copy of the stored leads file in which "Screens" becomes "Edition n" on the nth
        // request. The status is 200 while the call count is below 3, so the first load and the
        // first refresh succeed and the second refresh gets 500.
        String page = new String(Files.readAllBytes(Paths.get("stubs/content/leads/news.leads")), StandardCharsets.UTF_8);
        // A one-element array lets the route lambda count its calls, because a lambda cannot
        // assign a local variable.
        int[] calls = {0};
        server.route("/leads/live.leads", exchange -> {
            calls[0]++;
            byte[] body = page.replace("\"Screens\"", "\"Edition " + calls[0] + "\"").getBytes(StandardCharsets.UTF_8);
            ContentServer.send(exchange, calls[0] < 3 ? 200 : 500, "application/x-section-leads+json", body);
        });
        SectionLeadsContainer leads = (SectionLeadsContainer) open("leads/live.leads");
        assertTrue(texts(leads).startsWith("Section leads|Edition 1|A layer of two pages|A slideshow|Back to the start|"));
        for (ImageView image : find(leads.getSectionLeadsView(), ImageView.class, new ArrayList<ImageView>())) {
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
        }

        SwipeRefreshLayout swipe = leads.getSwipeRefreshLayout();
        // Takes the refresh listener from SwipeRefreshLayout's private field, so a refresh can
        // start without a pull gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        StartApp.settle();
        assertTrue(texts(leads).contains("|Edition 2|A layer of two pages|"));
        assertFalse(swipe.isRefreshing());

        // This third request fails. The Edition 2 content stays on screen, the spinner stops, and
        // the same container is still the current screen.
        listener.onRefresh();
        StartApp.settle();
        assertTrue(texts(leads).contains("|Edition 2|A layer of two pages|"));
        assertFalse(swipe.isRefreshing());
        assertSame(leads, ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0));
    }

    @Test
    public void aFontChoiceIsStoredReadBackAtStartAndRendersPagesAgain() throws Exception {
        // The setting is stored as the string "16" before any font is chosen.
        assertEquals("16", Environment.getInstance().search("settings.font.size"));
        LayerView layer = (LayerView) open("layer/one.layer");
        View font = open("font/settings.font");
        HtmlView settings = font.findViewById(R.id.html);
        assertTrue(html(settings).contains("Text size now: 16"));
        assertTrue(html(settings).contains(">Large serif</a>"));

        // SetFont stores the size as a string and is_serif as a Boolean in the environment.
        tap(settings, "tropo://module/#SetFont?size=20&is_serif=true");
        assertEquals("20", Environment.getInstance().search("settings.font.size"));
        assertEquals(true, Environment.getInstance().search("settings.font.is_serif"));
        // Opening the layer again builds a new view rather than reusing the old one, and the new
        // view carries the chosen size and family in its CSS.
        LayerView again = (LayerView) open("layer/one.layer");
        assertNotSame(layer, again);
        assertTrue(html(again.findViewById(R.id.html)).contains("font-size: 20px; font-family: serif;"));

        // Dropping the settings node from memory before starting a new activity shows that the
        // value of 20 comes back from what was stored.
        Environment.getInstance().remove("settings");
        startActivity();
        assertEquals("20", Environment.getInstance().search("settings.font.size"));
    }

    @Test
    public void aVoteIsSentAndItsResultShownWhileASecondVoteIsRefused() throws Exception {
        View poll = open("poll/sample.poll");
        HtmlView content = poll.findViewById(R.id.html);
        assertTrue(html(content).contains("<h3>Was this screen useful?</h3>"));
        // A second answer to question 1 replaces the first, so only answer 1, "Yes", is counted.
        tap(content, "tropo://module/#SaveAnswer?question_id=1&answer_id=2");
        tap(content, "tropo://module/#SaveAnswer?question_id=1&answer_id=1");
        // answer_ids takes a comma-separated list for a question that allows several answers.
        tap(content, "tropo://module/#SaveAnswer?question_id=2&answer_ids=1,3");
        tap(content, "tropo://module/#SubmitPoll");
        String results = html(content);
        assertTrue(results.contains("Yes</label> 100% (1 votes)"));
        assertTrue(results.contains("No</label> 0% (0 votes)"));
        assertTrue(results.contains("Slideshow</label> 0% (0 votes)"));
        assertTrue(results.contains("Section leads</label> 100% (1 votes)"));
        // Once the vote is in, the results page no longer carries a submit link.
        assertTrue(results.contains("Your vote is in.") && !results.contains("#SubmitPoll"));

        // A second vote is refused, so the count for "No" stays at zero.
        tap(content, "tropo://module/#SaveAnswer?question_id=1&answer_id=2");
        tap(content, "tropo://module/#SubmitPoll");
        assertTrue(html(content).contains("No</label> 0% (0 votes)"));

        // The #ShowResults fragment opens the poll directly on the stored results, which still
        // mark the vote as cast.
        content = open("poll/sample.poll#ShowResults").findViewById(R.id.html);
        assertTrue(html(content).contains("Yes</label> 100% (1 votes)") && html(content).contains("Your vote is in."));
    }
}
