/*
 * Launches the app against the sample content and checks the navigation drawer built from the
 * basement_menu config: its items and group, checking an item, badges set by URL actions,
 * rebuilding after the config changes, and the header logo. start waits until the menu has its
 * three top-level entries and the first has its icon, because the drawer fills in asynchronously.
 */
package com.ralnotor.troposphere.models;

import static com.ralnotor.troposphere.StartApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.views.BadgeText;
import com.ralnotor.troposphere.views.IndexView;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONObject;

import server.ContentServer;

/** The drawer built from the basement menu of stubs/content, and its brand header. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuHeaderTest {
    private ContentServer server;
    private TroposphereActivity activity;
    private NavigationView navigation;

    @Before
    public void start() throws Exception {
        server = new ContentServer(Paths.get("stubs/content"), 0).start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        NavigationManager manager = activity.getNavigationManager();
        navigation = manager.getLayoutManager().getNavigationView();
        // The three top-level entries are two items and the "More" group.
        await(() -> navigation.getMenu().size() == 3 && navigation.getMenu().getItem(0).getIcon() != null);
    }

    @After
    public void stop() {
        server.stop();
    }


    private void open(String url) {
        activity.getNavigationManager().handleUrl(url);
    }

    private BadgeText badge(int id) {
        // Each item's action view carries the BadgeText looked up here.
        return navigation.getMenu().findItem(id).getActionView().findViewById(R.id.badgeText);
    }

    @Test
    public void drawerListsItsItemsAndGroupOpensAndChecksAnItemAndAnswersItsActions() throws Exception {
        Menu menu = navigation.getMenu();
        assertEquals("Start page", menu.getItem(0).getTitle().toString());
        assertEquals("A-Z index", menu.getItem(1).getTitle().toString());
        Menu group = menu.getItem(2).getSubMenu();
        // Reads the group's title and its two children in one string.
        assertEquals("More: App services, Menu", menu.getItem(2).getTitle() + ": " + group.getItem(0).getTitle() + ", " + group.getItem(1).getTitle());

        // Item id 1 is run as a tap would run it; it becomes the checked item and shows the
        // IndexView in the main content.
        assertTrue(menu.performIdentifierAction(1, 0));
        assertTrue(menu.findItem(1).isChecked());
        await(() -> ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0) instanceof IndexView);

        // The badge goes to the item named "services" and to the drawer's toggle.
        assertEquals(View.GONE, badge(3).getVisibility());
        // set_badge finds the item by its name, here the one with id 3, and shows the text on it.
        open("http://troposphere/basementmenu/set_badge?name=services&text=3");
        await(() -> badge(3).getVisibility() == View.VISIBLE);
        assertEquals("3", badge(3).getText().toString());
        // The same text also appears on the drawer toggle's arrow drawable, so the badge can be
        // seen with the drawer closed.
        assertEquals("3", ((BadgeDrawerArrowDrawable) activity.drawerToggle.getDrawerArrowDrawable()).text);
        // Item 4 had no badge set and stays hidden.
        assertEquals(View.GONE, badge(4).getVisibility());

        // The live config is changed in place and reload rebuilds the menu from it; the group
        // gains a third child, and the badge on item 3 survives the rebuild.
        Config.getAsMap().searchJSONArray("basement_menu.items").add(new JSONObject("name", "second", "label", "Second page", "jump_url", "second.html"));
        open("http://troposphere/basementmenu/reload");
        await(() -> menu.getItem(2).getSubMenu().size() == 3);
        assertEquals("Second page", menu.getItem(2).getSubMenu().getItem(2).getTitle().toString());
        assertEquals("3", badge(3).getText().toString());

        int[] status = {0};
        // A basementmenu URL with an action the menu does not know fails through WebCache with
        // status 404.
        WebCache.getInstance().get(new CacheRequest("http://troposphere/basementmenu/fly", new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFailed(CacheResponse response) {
                status[0] = response.getStatusCode();
            }
        }));
        await(() -> status[0] == 404);
    }

    @Test
    public void drawerHeaderShowsTheBrandImage() throws Exception {
        await(() -> navigation.getHeaderCount() == 1
                && ((ImageView) navigation.getHeaderView(0).findViewById(R.id.logo)).getDrawable() != null);
        BitmapDrawable brand = (BitmapDrawable) ((ImageView) navigation.getHeaderView(0).findViewById(R.id.logo)).getDrawable();
        // The header holds exactly one view, and its logo is a BitmapDrawable 240 pixels wide.
        assertEquals(240, brand.getBitmap().getWidth());
    }
}
