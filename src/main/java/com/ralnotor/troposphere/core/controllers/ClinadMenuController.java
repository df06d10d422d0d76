/*
 * Drives a modal menu with search, opened either by a downloaded image button set as a top-right
 * overlay or by the hardware menu and search keys, both of which call processUrl with the
 * configured menu link. handleResources queues every menu image and both query templates as
 * asynchronous requests; once each has finished or failed, resourcesDownloaded hands them to a
 * freshly built ClinadMenu and starts the modal transition. search, autoComplete and showMore
 * render those templates into request bodies posted to the configured search URL, and all three
 * share one pending request, so any new query cancels the one before it. Background-update
 * progress messages are kept and forwarded to whichever view currently exists.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.HardwareKeyListener;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.ClinadMenu;

import java.util.ArrayList;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class ClinadMenuController extends BaseController<ClinadMenu> implements View.OnTouchListener, HardwareKeyListener {

    /**
     * Menu link from config, opened by the overlay button and hardware keys; reread whenever view
     * caches are invalidated.
     */
    private String overlayLink;
    /**
     * The single in-flight search, autosuggest or show-more request; each new request cancels it,
     * so only the latest answer reaches the view.
     */
    private CacheRequest searchRequest;
    /**
     * Set by the search key and cleared by the menu key or overlay touch; read when the view is
     * shown to decide whether the search field takes focus.
     */
    private boolean focusSearch;
    private ImageButton mOverlay;
    /**
     * Query text of the last full search, reused by showMore to fetch further rows for the same
     * query.
     */
    private String lastSearch;
    /**
     * Most recent background-update message, kept so a view built later can start from the current
     * progress.
     */
    private NotificationCenter.AppMessage lastAppMessage;

    public ClinadMenuController(NavigationManager navManager){
        super(navManager, "application/x-clinad-menu+json", true);

        //Register menu and search keys to use as a shortcut to open menu.
        TroposphereActivity.getActivity().registerHardwareKeyListener(KeyEvent.KEYCODE_MENU, this);
        TroposphereActivity.getActivity().registerHardwareKeyListener(KeyEvent.KEYCODE_SEARCH, this);

    }

    @Override
    public void init() throws Exception {
        overlayLink = Config.getURL(getAddress("menu_button.url"));
        // The modal transition is started by resourcesDownloaded (or onUseCachedView) instead, so
        // the menu only slides in once its images are ready.
        mStartModalTransitionImmediately = false;
        // Registers the @NotificationMethod handlers such as updateProgress.
        NotificationCenter.bind(this);
    }

    @Override
    protected void onNewJump(CacheResponse response) {
		// The overlay button is created once; if the image download fails or is not a Drawable,
		// mOverlay stays null and the next jump tries again.
		if(mOverlay == null){
			downloadButton();
		}
    }

    @Override
    protected void createView() {
        String showMoreLabel = Config.getString(getAddress("lang.label.show_more"));
        String searchLabel = Config.getString(getAddress("lang.label.search_input"));
        String noSearchResultsLabel = Config.getString(getAddress("lang.label.no_search_results"));
        view = new ClinadMenu(this, showMoreLabel, searchLabel, noSearchResultsLabel);

        // Tablets get a fixed content width: 480dp by default, overridden by a "width" resource
        // given either as a dimension string or as a plain integer in dp.
        if(Utils.isTablet()){
            int width = Utils.dp2px(480.0f);
            Object resWidth = resources.opt("width");
            if (resWidth != null) {
                if (resWidth instanceof String) {
                    width = Utils.dpxString2px((String)resWidth);
                } else if (resWidth instanceof Integer) {
                    width = Utils.dp2px(((Integer) resWidth).intValue());
                }
            }
            view.setContentWidth(width);
        }
    }

    @Override
    protected void onUseCachedView() {
        // Cached views still need the current focus choice and the transition start that
        // resourcesDownloaded would otherwise do.
        view.setSearchAutoFocus(focusSearch);
        manager.getLayoutManager().startModalTransition(false);
    }

    /**
     * Each opening builds its view: the search templates are async states, which the cancel on
     * closing drops, so a reused view could not search.
     */
    @Override
    protected boolean isViewCacheEnabled() {
        return false;
    }

    @Override
    protected void handleResources() {
        JSONObject data = resources;
        JSONArray items = data.getJSONArray("menu_items");
        // A missing menu_items array yields no icon requests rather than failing.
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; ++i) {
            JSONObject item = items.getJSONObject(i);
            // Friendly names carry the item index, e.g. item 2 of the list is stored as
            // "icons[2]", so the view can find each image by position.
            put(Utils.format("icons[%d]", i), item, "icon_image");
            put(Utils.format("disclosure_images[%d]", i), item, "disclosure_image");
            JSONArray sub_items = item.optJSONArray("sub_items");
            if (sub_items != null) {
                int subSize = sub_items.size();
                for (int j = 0; j < subSize; ++j) {
                    JSONObject subItem = sub_items.getJSONObject(j);
                    put(Utils.format("disclosure_images[%d][%d]", i, j), subItem, "disclosure_image");
                }
            }
        }
        // The two query templates are fetched like images and later read back through
        // getAsyncState by the search methods.
        String queryTemplateUrl = Utils.getAlternativeResourceUrl(resources.get("search_query_template_url"), baseUrl);
        addAsynchronousRequest(queryTemplateUrl, "search_query_template");

        String autosuggestTemplateUrl = Utils.getAlternativeResourceUrl(resources.get("autosuggest_query_template_url"), baseUrl);
        addAsynchronousRequest(autosuggestTemplateUrl, "autosuggest_query_template");
        put("title_icon", data, "subviews.search_result.result_item.title_icon");

        JSONObject subviews = data.getJSONObject("subviews");
        put("search_field_background", subviews, "search_bar.background_image");
        put("autosuggest_background", subviews, "auto_suggest.item.background.image");
        put("autosuggest_background_selected", subviews, "auto_suggest.item.background.highlight_image");
        JSONObject title = subviews.getJSONObject("title_bar");
        put("title", title, "title_image");
        put("title_background", title, "background_image");
        put("title_cancel", title, "close_menu.image");
        if (!Utils.isTablet()) {
            put("title_back", title, "back_button.image");
        }
        put("search_item_background", subviews, "search_result.result_item.background.image");
        put("search_background", subviews, "search_result.background_image");
        put("search_item_selected", subviews, "search_result.result_item.background.highlight_image");
        put("header_background", subviews, "search_result.header_item.background.image");
        put("search_item_icon", subviews, "search_result.result_item.icon.loading_image");
        // Search sections are optional; each listed section name gets its own header icon request,
        // e.g. section "news" becomes "icon_news".
        final JSONArray searchSections = data.optJSONArray("search_sections");
        if (searchSections != null) {
            for (Object section : searchSections) {
                put("icon_" + section, subviews, "search_result.header_item.icon.images." + section);
            }
        }

        JSONObject sections = subviews.optJSONObject("sections");
        put("background", sections, "background_image");
        put("divider", sections, "divider.image");
        put("last_divider", sections, "divider.last_image");

        JSONObject menuItem = sections.optJSONObject("menu_item");
        put("item", menuItem, "background.image");
        put("item_highlight", menuItem, "background.highlight_image");

        JSONObject headerItem = sections.optJSONObject("header");
        put("header_bg", headerItem, "background.image");
        put("search_bg_list_highlight", data, "subviews.search_result.result_item.background.highlight_image");
        put("search_bg_list", data, "subviews.search_result.result_item.background.image");

        put("show_more_background", subviews, "show_more.background.image");

        downloadAdditionalResources();
    }

    /**
     * Queues one download under friendlyName when the path resolves to a URL; a null name or an
     * unresolvable path is skipped silently.
     */
    private void put(String friendlyName, JSONObject map, String path) {
        if (friendlyName != null) {
            String url = Utils.getAlternativeResourceUrl(map, path, baseUrl);
            if (url != null) {
                addAsynchronousRequest(url, friendlyName);
            }
        }
    }

    public synchronized void search(final String search) {
        // Cancelling first stops a slower earlier query or autosuggest from overwriting these
        // results.
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        view.showIndicator();
        String template = ((String)getAsyncState("search_query_template").value).replace("\n", "");
        this.lastSearch = search;
        StringBuilder body = new StringBuilder();
        // The dictionary is reused for every section; only section_name changes per iteration, and
        // "from" 0 asks for the first page.
        JSONObject dict = new JSONObject("search_string", JSONObject.escape(this.lastSearch), "from", 0);

        // remove all line breaks and spaces from the query template
        template = template.replace("\n", "").replace(" ", "");

        // Search sections are optional, as in handleResources; without them no section is queried.
        final JSONArray sections = resources.has("search_sections") ? resources.getJSONArray("search_sections") : new JSONArray();
        // Builds a newline-delimited multi-search body: for each section an empty header line "{}"
        // followed by that section's query on one line, which is why the template is stripped of
        // line breaks first; the user's text is inserted after stripping, so its spaces survive.
        for (Object section : sections) {
            dict.put("section_name", section);
            body.append("{}\n").append(renderTemplate(template, dict)).append('\n');
        }
        // One request covers all sections; the callback passes the same sections array so the view
        // can match result groups to sections.
        final String url = Utils.realUrl(resources.getString("search_url"), baseUrl) + "/_msearch";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showSearchItems(response.getResources(), sections);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Config.getString(getAddress("lang.label.search_error")));
            }
        }, body.toString().getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    public synchronized void autoComplete(String text) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        // Queries shorter than two characters only cancel the pending request, e.g. typing "a"
        // sends nothing while "ab" queries.
        if (text.length() >= 2) {
            String template = (String)getAsyncState("autosuggest_query_template").value;
            // Text is lowercased before escaping, so "AB" and "ab" produce the same suggestion
            // request.
            JSONObject dict = new JSONObject("search_string", JSONObject.escape(text.toLowerCase()));

            String body = renderTemplate(template, dict);
            final String url = Utils.realUrl(resources.getString("search_url"), baseUrl) + "/_suggest";
            searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    view.showAutoSuggest(response.getResources());
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    view.showError(Config.getString(getAddress("lang.label.search_error")));
                }
            }, body.getBytes());
            WebCache.getInstance().get(searchRequest);
        }
    }

    /**
     * For Search results, a Show More button is added as the last row of the Search items.
     * When clicked, the additional rows are shown within the same section.
     */
    public void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> items, final String section, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem more) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        view.showIndicator();
        // Offset equals the rows already shown, e.g. with 10 items the next page starts at record
        // 10; relies on lastSearch from an earlier search call.
        int from = items.size(); // skip already fetched records
        String template = ((String)getAsyncState("search_query_template").value).replace("\n", "");
        JSONObject dict = new JSONObject("search_string", JSONObject.escape(lastSearch), "from", from, "section_name", section);
        String body = renderTemplate(template, dict);
        // Unlike search, only the one section is queried, so the single-search endpoint is used.
        final String url = Utils.realUrl(resources.getString("search_url"), baseUrl) + "/_search";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showMoreItems(response.getResources(), items, more);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Config.getString(getAddress("lang.label.search_error")));
            }
        }, body.getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    @NotificationMethod(messages = {"background_update.download", "background_update.process"})
    public void updateProgress(final NotificationCenter.AppMessage appMessage) {
        // Stored even when no view exists so resourcesDownloaded can pass it to the next view.
        this.lastAppMessage = appMessage;
        if(view != null) {
            // Notifications may arrive off the UI thread, so the update is posted to the activity
            // handler.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // view is read again inside the runnable because cancelDownloadingResources
                    // may have cleared it after the post.
                    ClinadMenu clinadMenu = view;
                    if(clinadMenu != null) {
                        clinadMenu.updateProgress(appMessage);
                    }
                }
            });
        }
    }

    @Override
    public void onHardwareKey(int keyCode) {
        //Only toggle the menu, if modal transition is not in process.
        if(!manager.getLayoutManager().isModalMode() || (this.view != null && this.view.getParent() != null)){
            // The search key opens the menu with focus on search, or switches an open menu to its
            // search view.
            if(keyCode == KeyEvent.KEYCODE_SEARCH){
                focusSearch = true;

                // If modal transition is finished. just show the search.
                if (this.view != null && this.view.getParent() != null) {
                    this.view.showSearch();
                } else {
                    this.processUrl(this.overlayLink);
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // If the menu is shown, close it.
                if (this.view != null && this.view.getParent() != null) {
                    manager.getLayoutManager().removeModal();
                } else {
                    focusSearch = false;
                    this.processUrl(this.overlayLink);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Opens only on the initial press and only when no modal is shown or being removed, so
        // repeated events or taps during a close do not reopen it.
        if(!this.manager.getLayoutManager().isModalMode() && !this.manager.getLayoutManager().isRemovingModal() && event.getAction() == MotionEvent.ACTION_DOWN){
            focusSearch = false;
            this.processUrl(this.overlayLink);
        }
        // Every touch is consumed, so the button never passes events to views below it.
        return true;
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // A failed resource counts as finished, so one missing image does not keep the menu from
        // opening.
        finishedTasksCount++;
        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        // Pairs with the speed_up posted on cancel, so background updates are throttled while the
        // menu has loaded.
        NotificationCenter.postNotification("background_update.slow_down");
        view.resourceDownloaded(lastAppMessage, this.resources, this.baseUrl);
        // Focus goes to search if the search key opened the menu or the resources set
        // focus_on_search.
        view.setSearchAutoFocus(focusSearch || resources.optBoolean("focus_on_search", false));
        manager.getLayoutManager().startModalTransition(true);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        Logger.logf(TAG, "cancelled resources");
        super.cancelDownloadingResources();
        // Dropping the view makes updateProgress and its posted runnables skip the discarded menu.
        view = null;
        NotificationCenter.postNotification("background_update.speed_up");
    }

    @Override
    public void invalidateViewCaches() {
        super.invalidateViewCaches();
        // The configured menu link may have changed, so it is reloaded with the caches.
        this.overlayLink = Config.getURL(getAddress("menu_button.url"));
    }

	private void downloadButton() {
		String url =  Config.getURL(getAddress("menu_button.image"));
		WebCache.AsyncRequestAdapter listener = new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished (CacheResponse response) {
				if(response.value instanceof Drawable){
					final Drawable value = (Drawable)response.value;
					mOverlay = new ImageButton(TroposphereActivity.getActivity());
					// The controller itself handles touches, so pressing the button runs onTouch
					// and opens the menu.
					mOverlay.setOnTouchListener(ClinadMenuController.this);
                    mOverlay.setImageDrawable(value);
                    mOverlay.setBackgroundColor(Color.TRANSPARENT);
					mOverlay.setPadding(0, 0, 0, 0);

					manager.getLayoutManager().setOverlay(mOverlay, LayoutManager.OVERLAY_POSITION.TOP_RIGHT, true);
				}
			}
	    };
	    WebCache.getInstance().get(url, listener);
	}
}
