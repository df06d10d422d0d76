/*
 * Starts the app against StartApp's server, inflates a PopoverView into the overlay layout and
 * loads HTML into its view. It then places the popover under a source rectangle, checks the arrow
 * position and top padding, and shows and hides it. Animations run only when animate() advances
 * the Robolectric main looper, so each state check follows such a call.
 */
package com.ralnotor.troposphere.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.TroposphereActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/** The popover over the start page. */
@RunWith(RobolectricTestRunner.class)
public class PopoverViewTest {

    @Test
    public void showsItsHtmlUnderTheSourceAndHidesOnATapOutside() throws Exception {
        ContentServer server = StartApp.startServer();
        try {
            TroposphereActivity activity = Robolectric
                    .buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
            StartApp.settle();
            PopoverView popover = (PopoverView) activity.getLayoutInflater().inflate(R.layout.popover, null);
            activity.getNavigationManager().getLayoutManager().getOverlayLayout().addView(popover);
            popover.getHtmlView().loadDataWithBaseUrl(server.baseUrl(), "<p>Popover text</p>");
            // The source rect spans x 100 to 160 (width 60) and ends at y 90.
            popover.setParameters(280, 250, new Rect(100, 50, 160, 90));
            View arrow = popover.findViewById(R.id.popower_arrow);
            // The arrow is centred under the source: 100 + (60 − arrow width) / 2.
            assertEquals(100 + (60 - arrow.getLayoutParams().width) / 2, ((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin);
            // The top padding equals the source's bottom (90), so the content starts below it.
            assertEquals(90, popover.getPaddingTop());

            popover.show();
            popover.hide(); // ignored while showing
            animate();
            assertTrue(popover.isShowing());
            // getHtmlView is a WebView whose shadow records the last loadDataWithBaseURL, so this
            // proves the HTML reached it.
            assertEquals("<p>Popover text</p>", shadowOf(popover.getHtmlView()).getLastLoadDataWithBaseURL().data);

            // A click on the popover itself stands for a tap outside its content.
            popover.performClick();
            animate();
            assertFalse(popover.isShowing());
        } finally {
            server.stop();
        }
    }

    /**
     * Advances the main looper by 500 ms of Robolectric time, with no real waiting, so the show
     * and hide animations finish.
     */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
