/*
 * Drives the app as an interactive session: startServer prepares the server and the initial URL
 * property, and the Session test launches the activity and loops over stdin commands. Each command
 * acts on the top window's views or on a web view, after which settle waits until the main looper
 * and WebCache's pending requests are empty, and the window is drawn, printed and saved. The
 * static helpers are shared with other tests, which must call startServer, and storeRegion where
 * needed, before building the activity, and stop the server afterwards.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import server.AccountRoutes;
import server.CmeRoutes;
import server.ContentServer;
import server.PollRoutes;
import server.PushInboxService;

/**
 * The start command: starts the stand-in server and the app against it under Robolectric, prints
 * what the screen shows and writes it to target/screen.png, then reads lines from stdin: a URL
 * (relative ones against the server's config URL, so "#SubmitTest" works too) is tapped in the
 * screen's web view, "back" presses back, "type TEXT" types into the top window's first text field,
 * "enter" presses that field's IME action, "tap TEXT" taps the view showing TEXT, "drawer" opens or
 * closes the drawer, "quit" ends.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        // The server starts on this plain JVM thread before JUnitCore runs Session, and the system
        // property it sets is read inside the Robolectric run; it is stopped before exit.
        ContentServer server = startServer();
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Serves stubs/content on a free port and points the app's initial URL at its config. */
    public static ContentServer startServer() throws IOException {
        // A fresh cache: requests an earlier test left unanswered would keep settle() waiting.
        ReflectionHelpers.setStaticField(WebCache.class, "instance", null);
        Path content = Paths.get("stubs/content");
        // The push inbox, CME, poll and account routes are all added before start, so the first
        // request already finds them.
        ContentServer server = CmeRoutes.addTo(PushInboxService.addTo(new ContentServer(content, 0), content), content);
        PollRoutes.addTo(server);
        new AccountRoutes().addTo(server).start();
        // Read back by Session as the base for relative URLs; port 0 above means this URL carries
        // whatever port was assigned.
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        return server;
    }

    /** Stores a region, as an earlier run has: a test that needs no first-run region picker calls it before the launch. */
    public static void storeRegion() {
        // commit writes synchronously, so the region is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("select_region.region", Context.MODE_PRIVATE).edit().putString("region", "US").commit();
    }

    /** The shown view of the activity's action bar with the text or description, or null. */
    public static View barView(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Assumes the activity has an action bar view; the search covers both text and content
        // descriptions, and the first match wins.
        activity.findViewById(androidx.appcompat.R.id.action_bar).findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Runs the main thread until done holds, for at most 5 s, and asserts that it holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper clock 10 ms and also sleeps 10 ms of real time so
        // background threads can deliver; 500 rounds give the 5 s bound.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // After the bound this throws AssertionError, unlike settle, which returns quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main thread until no request is pending and nothing is queued, for at most 20 s. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The private pending list is read once by reflection and polled as it changes; the idle
        // check alone would miss requests still running on other threads.
        List<?> requests = ReflectionHelpers.getField(WebCache.getInstance(), "requests");
        for (int i = 0; i < 2000 && !(looper.isIdle() && requests.isEmpty()); i++) {
            looper.idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            // A device id, as every device has; the push inbox signs its requests with it.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
            // An install and update time, as an installed app has; the drawer and menu show it.
            PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
            info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
            TroposphereActivity activity = Robolectric
                    .buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
            NavigationManager manager = activity.getNavigationManager();
            String base = System.getProperty("troposphere.initial_url");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Starting with an empty line makes the first pass only settle and print the launch
            // screen.
            String line = "";
            do {
                if (line.equals("back")) {
                    activity.onBackPressed();
                } else if (line.equals("drawer")) {
                    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {
                        drawer.openDrawer(GravityCompat.START);
                    }
                } else if (line.startsWith("type ") || line.equals("enter") || line.startsWith("tap ")) {
                    // For "enter" there is no space, so indexOf gives -1 and text is the whole
                    // line; its match ignores text anyway.
                    String text = line.substring(line.indexOf(' ') + 1);
                    // tap matches a text view's exact text or any view's content description; type
                    // and enter take the first EditText.
                    View view = find(topWindow(activity, manager), line.startsWith("tap ")
                            ? v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)
                                    || text.equals(String.valueOf(v.getContentDescription())) // an icon: the bar's Collapse
                            : v -> v instanceof EditText);
                    if (view == null) {
                        System.out.println("--- nothing shown to " + line);
                    } else if (line.startsWith("type ")) {
                        view.requestFocus();
                        ((TextView) view).setText(text);
                    } else if (line.equals("enter")) {
                        ((TextView) view).onEditorAction(((TextView) view).getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    } else {
                        tapView(view);
                    }
                } else if (!line.isEmpty()) {
                    // Any other non-empty line is a URL, made absolute against the config URL and
                    // handed to tap.
                    tap(activity, manager, Utils.realUrl(line, base));
                }
                // Settling before drawing lets loads started by the command answer first.
                settle();
                // The window is drawn frame by frame, as on a device, so that animations run by drawing
                // (the drawer's) end before the screen is printed.
                View decor = activity.getWindow().getDecorView();
                Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
                // 40 frames of 16 ms advance the looper 640 ms while drawing.
                for (int i = 0; i < 40; i++) {
                    decor.draw(frame);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                }
                System.out.println("--- screen");
                print(activity.getWindow().getDecorView());
                // The modal is printed after the screen, and the latest dialog only when it is
                // another, still showing dialog, so no window is printed twice.
                Dialog modal = manager.getLayoutManager().getModalDialog();
                if (modal.isShowing()) {
                    System.out.println("--- modal");
                    print(modal.getWindow().getDecorView());
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog != modal && dialog.isShowing()) {
                    System.out.println("--- dialog");
                    print(dialog.getWindow().getDecorView());
                }
                // The PNG is rewritten after every command, so it always shows the latest screen.
                writePng(activity.getWindow().getDecorView(), "target/screen.png");
                System.out.println("--- png target/screen.png");
            } while ((line = in.readLine()) != null && !(line = line.trim()).equals("quit"));
        }
    }

    /**
     * Hands the URL to the last visible web view (the modal's first) as a tapped link, so the
     * screen's controller takes it; with no web view on screen, to the navigation manager.
     */
    private static void tap(TroposphereActivity activity, NavigationManager manager, String url) {
        Dialog modal = manager.getLayoutManager().getModalDialog();
        // The modal's web view comes first; if the modal is hidden or has none, the activity's
        // last one is used.
        WebView web = modal.isShowing() ? lastWebView(modal.getWindow().getDecorView()) : null;
        web = web != null ? web : lastWebView(activity.getWindow().getDecorView());
        if (web == null) {
            manager.handleUrl(url);
        } else {
            // The client's return value is ignored; only its handling of the URL matters.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        }
    }

    /** The top window's view: a shown dialog's, else the modal's, else the activity's. */
    private static View topWindow(TroposphereActivity activity, NavigationManager manager) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may be null or a dismissed dialog; both fall back to the modal, and a
        // hidden modal falls back to the activity.
        dialog = dialog != null && dialog.isShowing() ? dialog : manager.getLayoutManager().getModalDialog();
        return (dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** The first visible view, in drawing order, that matches. */
    private static View find(View view, Predicate<View> match) {
        // An invisible view hides its whole subtree; a matching group is returned before its
        // children are searched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view, else its nearest clickable parent; a list row is clicked as its list's item. */
    private static void tapView(View view) {
        // Walks from the view to the root, testing each level for clickability before checking
        // whether its parent is a list; if neither is found, nothing happens.
        for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.isClickable()) {
                row.performClick();
                return;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                // The position comes from the list, so a scrolled list reports the adapter
                // position rather than the child index.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /**
     * Returns the last visible web view in drawing order: a later or deeper match replaces an
     * earlier one, so a layout holding web views A then B gives B; invisible children are skipped,
     * but the starting view's own visibility is not checked.
     */
    private static WebView lastWebView(View view) {
        WebView last = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            WebView found = child.getVisibility() == View.VISIBLE ? lastWebView(child) : null;
            last = found != null ? found : last;
        }
        return last;
    }

    /** Prints the texts of the visible text views and what each visible web view was given. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped; an EditText is a TextView, so its typed text is printed
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // Content given by loadDataWithBaseURL is printed in full; otherwise the last loaded
            // URL, which may be null.
            if (web.getLastLoadDataWithBaseURL() != null) {
                System.out.println("web view, base " + web.getLastLoadDataWithBaseURL().baseUrl + ":\n"
                        + web.getLastLoadDataWithBaseURL().data);
            } else {
                System.out.println("web view, url " + web.getLastLoadedUrl());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View view, String path) throws IOException {
        // The bitmap matches the view's laid-out size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
