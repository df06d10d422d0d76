/*
 * Checks the start page flow end to end: the first page arrives through WebCache into the
 * HtmlView, a followed link replaces it, and back restores the first page at its old scroll
 * offset. pageFinished calls the client's page-finished callback by hand, and each settle waits
 * for loads to answer before the view is looked up again.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/** The app started against the stand-in server, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void showsTheStartPageOpensItsLinkAndBackReturnsToItsScroll() throws Exception {
        ContentServer server = StartApp.startServer();
        // A stored region keeps the first-run region picker from covering the start page.
        StartApp.storeRegion();
        try {
            TroposphereActivity activity = Robolectric
                    .buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
            StartApp.settle();
            HtmlView html = activity.findViewById(R.id.html);
            assertEquals(server.baseUrl() + "start.html", shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Start page"));
            // The second child of the web view's parent is the loading indicator, visible until
            // the page has finished.
            View spinner = ((ViewGroup) html.getParent()).getChildAt(1);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            pageFinished(html);
            assertEquals(View.GONE, spinner.getVisibility());

            html.scrollTo(0, 120);
            // true means the app took the link itself instead of letting the web view load it.
            assertTrue(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, server.baseUrl() + "second.html"));
            StartApp.settle();
            html = activity.findViewById(R.id.html);
            assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Second page"));
            html.scrollTo(0, 40); // the second page scrolled elsewhere

            activity.onBackPressed();
            StartApp.settle();
            html = activity.findViewById(R.id.html);
            assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Start page"));
            pageFinished(html);
            // 120 is the start page's offset before the link, not the 40 the second page was left
            // at.
            assertEquals(120, html.getScrollY());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    /** What the web engine does once it has laid out the page. */
    private static void pageFinished(HtmlView html) {
        shadowOf(html).getWebViewClient().onPageFinished(html, shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
    }
}
