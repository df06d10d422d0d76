/*
 * Shows an image slideshow for responses of the slideshow content type. handleResources queues
 * downloads of the tap-indicator icons and the error image, and createView builds the view with
 * configured indicator margins on a black modal background. Once resources arrive, the start page
 * comes from the URL fragment and the "images" array is handed to the view. Cancelling drops both
 * the resources and the view.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.SlideshowView;

import org.telvono.JSONArray;

@TroposphereController
public class SlideshowController extends BaseController<SlideshowView> {
    private String  errorImageUrl;
    
    public SlideshowController(NavigationManager manager) {
        super(manager, "application/x-slideshow+json");
    }
    
    @Override
    public void init() throws Exception {
        // Read in init, so the error image URL is fixed for the controller's lifetime.
        errorImageUrl = Config.getURL(getAddress("error_image_url"));
    }

    @Override
    public void handleResources() {
        String url;
        
        // Each icon URL is mapped through getAlternativeResourceUrl and queued under a name
        // ("icon_collapsed", "icon_expanded") before the batch is started.
        url = Utils.getAlternativeResourceUrl(Config.opt(getAddress("tap_indicator.icon_collapsed_url")));
        addAsynchronousRequest(url, "icon_collapsed");
        
        url = Utils.getAlternativeResourceUrl(Config.opt(getAddress("tap_indicator.icon_expanded_url")));
        addAsynchronousRequest(url, "icon_expanded");
        
        addAsynchronousRequest(errorImageUrl, "error_image");
        
        downloadAdditionalResources();
    }

    @Override
    protected void createView() {
        view = new SlideshowView(TroposphereActivity.getActivity());

        String margin = Config.getString(getAddress("tap_indicator.left_margin"));
        // Margins are config strings converted from density-independent values to pixels and
        // applied as left and top padding of the tap indicator.
        int leftPadding = Utils.dpxString2px(margin);

        margin = Config.getString(getAddress("tap_indicator.top_margin"));
        int topPadding = Utils.dpxString2px(margin);

        view.findViewById(R.id.tap_notifier).setPadding(leftPadding, topPadding, 0, 0);
        
        manager.getLayoutManager().setModalBackgroundColor(Color.BLACK);
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        int index = 0;
        
        // The fragment is a 1-based page number, e.g. "#3" gives index 2. A fragment of "0", a
        // fragment that is not all digits, or a number past the last image falls back to the first
        // page.
        String fragment = Utils.getFragment(baseUrl);
        
        if (fragment != null && fragment.matches("\\d+")) {
            index = Integer.parseInt(fragment)-1;
        }
        
        JSONArray pages = resources.getJSONArray("images");
        
        if (index < 0 || index >= pages.size()) {
            index = 0;
        }
        
        view.init(index, pages, baseUrl, this);
    }

    @Override
    public void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Both are cleared after cancelling, so a later download builds fresh state.
        resources = null;
        
        view = null;
    }
}
