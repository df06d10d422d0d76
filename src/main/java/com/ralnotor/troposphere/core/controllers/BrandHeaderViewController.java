/*
 * Shows a branded image in the navigation drawer header. The background image is requested on the
 * first jump, guarded by imageLoaded and requestStarted so that it is fetched only once, and is
 * then set on the header's logo view. Its own cancelDownloadingResources does nothing, so the
 * download survives the general cancellations of other controllers; it calls the base cancellation
 * itself only when the download finishes or fails.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import com.google.android.material.navigation.NavigationView;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.brandheaderview.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.telvono.JSONObject;

@TroposphereController
public class BrandHeaderViewController extends BaseController<View> {

    protected boolean imageLoaded;
    protected boolean requestStarted;

    public BrandHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        NavigationView navigationView = manager.getLayoutManager().getNavigationView();
        if (navigationView != null) {
            // No header is created when the layout has no navigation view.
            view = navigationView.inflateHeaderView(R.layout.brand_header_view);
        }
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        // A request in flight or an image already shown stops a second request on later jumps.
        if (!imageLoaded && !requestStarted) {
            JSONObject background = Config.getJSONObject(getAddress("background"));
            if (background != null) {
                String url = Utils.getAlternativeResourceUrl(background.get("url"));
                if (url != null) {
                    addAsynchronousRequest(url, "background");
                    downloadAdditionalResources();
                    requestStarted = true;
                }
            }
        }
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        // The header view is created here, since the image is only set once it has arrived.
        Drawable drawable = getDrawable("background");
        createView();
        ImageView brandView = (ImageView) view.findViewById(R.id.logo);
        brandView.setImageDrawable(drawable);
        // Calls the base cancellation directly, since this class's override does nothing.
        super.cancelDownloadingResources();
        imageLoaded = true;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        // do nothing
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Clearing the flag lets the next jump request the image again.
        requestStarted = false;
        super.cancelDownloadingResources();
    }
}
