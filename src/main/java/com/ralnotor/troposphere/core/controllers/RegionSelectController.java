/*
 * Chooses the app's region, stores it in private shared preferences, and shows a settings screen
 * for changing it, either modally or as the main view. On a start with no stored region, init
 * saves "US" and flags the first jump to open the selection modal. A jump lays out a navbar and a
 * settings HtmlView and queues two template downloads, which resourcesDownloaded renders once they
 * arrive. A chosen region returns as a "#RegionSelect?" URL with a region parameter. processUrl
 * saves it, invalidates view caches and, when the choice came from a modal, reloads the first jump
 * URL.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.telvono.JSONObject;

public class RegionSelectController extends AsynchronousController {

    private static final String REGION_PREFERENCES = "select_region.region";

    private HtmlView navbar;
    private HtmlView html;

    /**
     * Set only when init found no stored region, and cleared after the first request so the modal
     * opens once.
     */
    private boolean requestRegionSelectAtFirstJump;

    public RegionSelectController(NavigationManager manager) {
        super(manager, "application/x-regionselect-settings+json");
    }

    @Override
    protected void init() throws Exception {
        String region = getRegion();
        if (region == null) {
            requestRegionSelectAtFirstJump = true;
            // Because the default is saved at once, a later start finds "US" stored and never sets
            // the flag, even if the modal was never shown.
            saveRegion("US"); // default value
        }
        else {
            Utils.setRegion(region);
        }
    }

    @Override
    protected void createView() {
        view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.region_select, getParentView(), false);

        navbar = (HtmlView)view.findViewById(R.id.navbar);
        navbar.setController(this).setScrollEnabled(false).setHasIndicator(false);

        html = (HtmlView)view.findViewById(R.id.html);
        // The content view shows its indicator until resourcesDownloaded loads the rendered page;
        // the navbar has none.
        html.setController(this).setHasIndicator(true).showIndicator();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        if (requestRegionSelectAtFirstJump) {
            requestRegionSelect();
        }

        boolean result = true;
        // When checkLink rejects the response, the jump is declined with false and nothing is laid
        // out or downloaded.
        if (!checkLink(response)) {
            result = false;
        }
        else {
            setNavbarHeight(resources);
            // Modal transitions show the view at 90% of width and height, which needs the inflated
            // layout root to be a ModalLayout.
            if(LayoutManager.isTransitionModal(response.state)) {
                ModalLayout modalView = (ModalLayout)view;
                modalView.setPercentageHeight(90);
                modalView.setPercentageWidth(90);
                manager.getLayoutManager().setModal(view, this);
            }
            else {
                manager.getLayoutManager().setMainView(view);
            }
            // Downloads start only after the view is placed; both pages are filled in later by
            // resourcesDownloaded.
            gatherResources(resources);
        }

        return result;
    }

    private void requestRegionSelect() {
        // Resolves the modal resource address to a full URL and hands it to the manager with true,
        // then clears the flag so later jumps do not reopen it.
        String url = getAddress("modal_resource_url");
        url = Config.getURL(url);
        manager.handleUrl(url, true);
        requestRegionSelectAtFirstJump = false;
    }

    private void setNavbarHeight(JSONObject resources) {
        // The navbar height arrives as a dpx string under "subviews.nav_bar.height" and is applied
        // in pixels.
        String heightDpx = (String) Utils.getFromMap("subviews.nav_bar.height", resources);
        int height = Utils.dpxString2px(heightDpx);

        ViewGroup.LayoutParams params = navbar.getLayoutParams();
        params.height = height;
        navbar.setLayoutParams(params);
        navbar.requestLayout();
    }

    /**
     * Queues the navbar and settings templates, each resolved against baseUrl and sent with its
     * data object as params. The tags "navbar" and "html" are the ones resourcesDownloaded reads
     * back.
     */
    private void gatherResources(JSONObject resources) {
        JSONObject props = (JSONObject) Utils.getFromMap("subviews.nav_bar.data", resources);
        String template = (String) Utils.getFromMap("subviews.nav_bar.template_url", resources);
        template = Utils.realUrl(template, baseUrl);

        addAsynchronousRequest(template, "navbar", props);

        String path = "subviews.settings.data";
        props = (JSONObject) Utils.getFromMap(path, resources);
        template = (String) Utils.getFromMap("subviews.settings.template_url", resources);
        template = Utils.realUrl(template, baseUrl);

        addAsynchronousRequest(template, "html", props);

        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        AsynchronousController.AsyncState state = getAsyncState("navbar");
        // Each template is rendered with the params stored with its request and loaded with
        // baseUrl, so relative links inside resolve against it.
        String content = renderTemplate((String)state.value, state.params);
        navbar.loadDataWithBaseUrl(baseUrl, content);

        state = getAsyncState("html");
        content = renderTemplate((String)state.value, state.params);
        html.loadDataWithBaseUrl(baseUrl, content);
    }

    private static String getRegion() {
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(REGION_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null until a region has been saved.
        return prefs.getString("region", null);
    }

    private static void saveRegion(String region) {
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(REGION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the region is stored before Utils is updated.
        editor.putString("region", region).commit();

        Utils.setRegion(region);
    }

    /**
     * URLs without "#RegionSelect?" go to the base handling. A region URL always closes an open
     * modal first, even when its region parameter is empty.
     */
    @Override
    public void processUrl(String url) {
        if (url.contains("#RegionSelect?")) {
            boolean modal = manager.getLayoutManager().isModalMode();
            if (modal) {
                manager.getLayoutManager().removeModal();
            }

            String region = Utils.parseParameters(url).get("region");

            if (!TextUtils.isEmpty(region)) {
                String currentRegion = getRegion();
                // Choosing the region already stored does nothing further.
                if (!TextUtils.isEmpty(currentRegion) && region.equals(currentRegion)) {
                    return;
                }

                saveRegion(region);
                NotificationCenter.postNotification("app.invalidate_view_caches");
                // Only a choice made in the modal reloads the first jump URL; otherwise the
                // current page stays as it is.
                if (modal) {
                    super.processUrl(Config.getURL("first_jump_url"));
                }
            }
        }
        else {
            super.processUrl(url);
        }
    }

    /**
     * Besides cancelling downloads, drops the views and resources, leaving them null until they
     * are set again.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        view = null;
        navbar = null;
        html = null;
        resources = null;
    }
}
