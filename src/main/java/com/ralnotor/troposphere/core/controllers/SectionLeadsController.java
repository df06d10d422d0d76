/*
 * Shows a pull-to-refresh list of section leads built from the "sections" array of a jump's
 * resources. On a jump that cannot reuse the cached view, it builds a new SectionLeadsContainer,
 * records the response's etag, and queues downloads of the icon and the drawables named by the
 * DRAWABLE_ constants. resourcesDownloaded checks for a "main" async state. Without one it
 * finishes the first build; with one it ends the refresh spinner and, on a 200 response, replaces
 * the sections.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.SectionLeadsContainer;
import com.ralnotor.troposphere.views.SectionLeadsView;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class SectionLeadsController extends PullToRefreshController<SectionLeadsContainer>implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Tags under which drawables are requested and later looked up with getDrawable; DRAWABLE_ICON
     * is the tag of the icon request.
     */
    public static final String DRAWABLE_MAIN = "drawable_main";
    public static final String DRAWABLE_HEADER_BACKGROUND = "drawable_header_label";
    public static final String DRAWABLE_HEADER_BORDER = "drawable_header_border";
    public static final String DRAWABLE_ITEM = "drawable_item";
    public static final String DRAWABLE_THUMBNAIL_SLIDESHOW = "drawable_thumbnail_slideshow";
    public static final String DRAWABLE_THUMBNAIL_ARTICLE = "drawable_thumbnail_article";
    public static final String DRAWABLE_AD = "drawable_ad";
    public static final String DRAWABLE_MORE = "drawable_more";
    public static final String DRAWABLE_ICON = "icon";
    public static final String DRAWABLE_LEAD_BORDER = "drawable_lead_border";
    public static final String DRAWABLE_TOP_HEADER = "top_header";

    /**
     * Thumbnail scale mode, read once from configuration in init and handed to each new list view.
     */
    private ImageView.ScaleType scaleType;
    /**
     * Sections currently shown, replaced by a new jump or a refresh answered with status 200.
     */
    private JSONArray data;

    public SectionLeadsController(NavigationManager manager) {
        super(manager, "application/x-section-leads+json");
    }

    @Override
    protected void init() throws Exception {
        String scaleTypeString = (String)Config.opt(getAddress("subviews.section_leads.lead.thumbnail.scale_mode"));
        scaleType = Utils.getScaleType(scaleTypeString);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        boolean result = true;
        if (!checkLink(response)) {
            result = false;
        }
        else {
            // mainUrl follows baseUrl on every accepted jump, even when the cached view is reused.
            mainUrl = baseUrl;
            // Only when the cached view cannot be used is view cleared and super.checkView()
            // called, because the overriding checkView below does nothing.
            if (!useCachedViewForResponse(response)) {
                view = null;
                super.checkView();
                urlToEtag.put(response.getURL(), response.getHeader("etag"));
                requestResources();
                // sections is read after the downloads are queued; the list is built from it only
                // once they finish.
                data = resources.getJSONArray("sections");
                manager.getLayoutManager().setMainView(view);
            }
        }
        return result;
    }

    /**
     * Left empty, so the base checkView runs only through handleJump's explicit call.
     */
    @Override
    protected void checkView() {
    }

    /**
     * The icon is requested only when an alternative resource URL exists for the configured icon.
     * Each other drawable is requested by config key and tag, and then all downloads start
     * together.
     */
    protected void requestResources() {
        String resourceUrl = Utils.getAlternativeResourceUrl(Config.opt(getAddress("subviews.section_leads.lead.icon")));
        if (resourceUrl != null) {
            addAsynchronousRequest(resourceUrl, DRAWABLE_ICON, null);
        }

        createDrawableRequest("subviews.section_leads.background", DRAWABLE_MAIN);
        createDrawableRequest("subviews.section_leads.ad", DRAWABLE_AD);
        createDrawableRequest("subviews.section_leads.lead.thumbnail.article.background", DRAWABLE_THUMBNAIL_ARTICLE);
        createDrawableRequest("subviews.section_leads.lead.thumbnail.slideshow.background", DRAWABLE_THUMBNAIL_SLIDESHOW);
        createDrawableRequest("subviews.section_leads.more_button.background", DRAWABLE_MORE);

        createDrawableRequest("subviews.section_leads.section_header.border", DRAWABLE_HEADER_BORDER);
        createDrawableRequest("subviews.section_leads.section_header.label", DRAWABLE_HEADER_BACKGROUND);

        createDrawableRequest("subviews.section_leads.lead.border", DRAWABLE_LEAD_BORDER);
        createDrawableRequest("subviews.section_leads.lead.background", DRAWABLE_ITEM);
        createDrawableRequest("subviews.section_leads.header", DRAWABLE_TOP_HEADER );

        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // No "main" state: the background is set, the indicator hidden and the list created from
        // data. With one, the refresh spinner always stops, but the list is rebuilt only for
        // status 200; otherwise the old sections stay.
        AsynchronousController.AsyncState state = getAsyncState("main");
        if(state == null) {
            View content = view.findViewById(R.id.section_leads_content);
            Utils.setBackground(content, getDrawable(SectionLeadsController.DRAWABLE_MAIN) );
            view.hideIndicator();
            view.getSectionLeadsView().createView(data, this);
        } else{
            completeRefresh(view.getSwipeRefreshLayout());
            if (state.response.getStatusCode() == 200) {
                data = state.response.getResources().getJSONArray("sections");
                view.getSectionLeadsView().createView(data, this);
            }
        }
    }

    /**
     * Exposes baseUrl to code outside the controller.
     */
    public String getBaseUrl(){
        return baseUrl;
    }

    @Override
    protected void createView() {
        TroposphereActivity context = TroposphereActivity.getActivity();
        // The new container is kept as cachedView too, the view useCachedViewForResponse may reuse
        // on a later jump.
        cachedView = view = new SectionLeadsContainer(context);
        view.showIndicator();
        SectionLeadsView sectionLeadView = view.getSectionLeadsView();
        // Ad metadata comes from "meta.ad". The list view also gets the full resources and the
        // scale mode before createView is called on it.
        JSONObject ad = (JSONObject) Utils.getFromMap("meta.ad", resources);
        sectionLeadView.setAdMetadata(ad);
        sectionLeadView.setResources(resources);
        sectionLeadView.setScaleType(scaleType);
        // This controller receives the swipe itself; onRefresh hands the swipe layout on to the
        // base refresh logic.
        view.getSwipeRefreshLayout().setOnRefreshListener(this);
        embededPullToRefreshView(view.getSwipeRefreshLayout());
    }

    @Override
    public void onRefresh() {
        super.onRefresh(view.getSwipeRefreshLayout());
    }
}
