/*
 * Drives the action-bar search. It first fetches a resources document from actionUrl, builds the
 * ClinadSearchView, and then downloads every image and query template the document names. When
 * each of those downloads has finished, failed or been cancelled, the view receives the images and
 * initialized is set; search and onTextChange do nothing before that. search renders the search
 * template once per section into one multi-search body, onTextChange renders the autosuggest
 * template, and showMore asks for the next page of a single section. All three share searchRequest
 * and cancel the previous request first.
 */
package com.ralnotor.troposphere.actionbar;

import android.graphics.drawable.Drawable;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class ClinadSearch extends SearchEngine {

	private JSONObject resources;
	private ClinadSearchView view;
	/**
	 * Maps each downloaded URL to its identifier; a URL queued more than once holds several
	 * identifiers, which the listener reads back as an array.
	 */
	private JSONObject urlToFriendlyName = new JSONObject();
	/**
	 * Every queued download; its size is the number of outcomes to count before initialization
	 * finishes.
	 */
	private ArrayList<CacheRequest> requests = new ArrayList<CacheRequest>();
	/**
	 * Downloaded values are stored by type: a Drawable goes to images and a String goes to
	 * templates, under its identifier.
	 */
	private HashMap<String, Drawable> images = new HashMap<String, Drawable>();
	private HashMap<String, String> templates = new HashMap<String, String>();
	private RequestListener requestListener = new RequestListener();
	/**
	 * Set once every queued download has reported; until then search and onTextChange return
	 * early.
	 */
	private boolean initialized;
	/**
	 * The single in-flight query, cancelled before another is started.
	 */
	private CacheRequest searchRequest;
	/**
	 * Kept so showMore repeats the last query at a later offset.
	 */
	private String lastSearch;

	public ClinadSearch(final ActionBarController controller, final String actionUrl) {
		super(controller, actionUrl);
		
		CacheRequest request = new CacheRequest(actionUrl, new WebCache.AsyncRequestAdapter() {
			
			@Override
			public void requestFinished(CacheResponse response) {
				resources = response.getResources();
				view = new ClinadSearchView(resources, actionUrl, ClinadSearch.this);
				downloadAdditionalResources();
			}
			
			@Override
			public void requestFailed(CacheResponse response) {
				controller.showRequestError(response);
			}
		});
		WebCache.getInstance().get(request);
	}
	
	/**
	 * Queues all requests before starting any, so requests.size() already holds the full total
	 * when the listener begins counting outcomes.
	 */
	private void downloadAdditionalResources() {
		JSONArray menuItems = resources.getJSONArray("menu_items");
		final int menuItemsSize = menuItems == null ? 0 : menuItems.size();
		for (int i = 0; i < menuItemsSize; ++i) {
			JSONObject item = menuItems.getJSONObject(i);
			// Identifiers carry the position, e.g. "icons[2]" for menu item 2 and
			// "disclosure_images[2][0]" for its first sub-item.
			put(Utils.format("icons[%d]", i), item, "icon_image");
			put(Utils.format("disclosure_images[%d]", i), item, "disclosure_image");
			JSONArray subItems = item.optJSONArray("sub_items");
			if (subItems != null) {
				final int subItemsSize = subItems.size();
				for (int j = 0; j < subItemsSize; ++j) {
					JSONObject subItem = subItems.getJSONObject(j);
					put(Utils.format("disclosure_images[%d][%d]", i, j), subItem, "disclosure_image");
				}
			}
		}
		// Template URLs are resolved against mActionUrl; their text responses end up in templates.
		String search_url = Utils.getAlternativeResourceUrl(resources.get("search_query_template_url"), mActionUrl);
		put("search_query_template", search_url);
		search_url = Utils.getAlternativeResourceUrl(resources.get("autosuggest_query_template_url"), mActionUrl);
		put("autosuggest_query_template", search_url);
		
		put("title_icon", resources, "subviews.search_result.result_item.title_icon");
		
		JSONObject subviews = resources.getJSONObject("subviews");
		put("search_field_background", subviews, "search_bar.background_image");
		put("autosuggest_background", subviews, "auto_suggest.item.background.image");
		put("autosuggest_background_selected", subviews, "auto_suggest.item.background.highlight_image");
		put("search_item_background", subviews, "search_result.result_item.background.image");
		put("search_background", subviews, "search_result.background_image");
		put("search_item_selected", subviews, "search_result.result_item.background.highlight_image");
		put("search_item_icon", subviews, "search_result.result_item.icon.loading_image");
		
		JSONArray sections = resources.optJSONArray("search_sections");
		if (sections != null) {
			for (Object section : sections) {
				// One header icon per section, e.g. section "news" gives identifier "icon_news"
				// from the path ending in "images.news".
				put("icon_" + section, subviews, "search_result.header_item.icon.images." + section);
			}
		}
		
		put("search_bg_list_highlight", resources, "subviews.search_result.result_item.background.highlight_image");
		put("search_bg_list", resources, "subviews.search_result.result_item.background.image");
		put("show_more_background", subviews, "show_more.background.image");
		
		startRequests();
	}
	
	/**
	 * A key that resolves to no URL queues nothing, so it is not counted toward completion.
	 */
	private void put(String identifier, JSONObject map, String key) {
		String url = Utils.getAlternativeResourceUrl(map, key, mActionUrl);
		if (url != null) {
			CacheRequest request = new CacheRequest(url, requestListener);
			requests.add(request);
			urlToFriendlyName.accumulate(url, identifier);
		}
	}
	
	private void put(String identifier, String url) {
		if (url != null) {
			CacheRequest request = new CacheRequest(url, requestListener);
			requests.add(request);
			urlToFriendlyName.accumulate(url, identifier);
		}
	}
	
	private void startRequests() {
		WebCache webCache = WebCache.getInstance();
		for (CacheRequest request : requests) {
			webCache.get(request);
		}
	}
	
	/**
	 * Failures and cancellations count as outcomes too, so one missing image does not block
	 * initialization.
	 */
	private class RequestListener implements WebCache.AsyncRequestListener {
		
		int requestCount;
	
		@Override
		public void requestFinished(CacheResponse response) {
			Object value = response.value;
			JSONArray names = urlToFriendlyName.optJSONArray(response.getURL());
			if (names != null) {
				for (int i = 0; i < names.length(); ++i) {
					String friendlyName = names.getString(i);
					if (value instanceof Drawable) {
						images.put(friendlyName, (Drawable)value);
					} else if (value instanceof String) {
						templates.put(friendlyName, (String)value);
					}
				}
			} else {
				// A URL with a single identifier is stored as a plain string.
				String friendlyName = urlToFriendlyName.optString(response.getURL());
				if (value instanceof Drawable) {
					images.put(friendlyName, (Drawable)value);
				} else if (value instanceof String) {
					templates.put(friendlyName, (String)value);
				}
			}
			
			++requestCount;
			if (requestCount == requests.size()) {
				view.requestsCompleted(images);
				initialized = true;
			}
		}
	
		@Override
		public void requestFailed(CacheResponse response) {
			mController.showRequestError(response);
			++requestCount;
			if (requestCount == requests.size()) {
				view.requestsCompleted(images);
				initialized = true;
			}
		}
	
		@Override
		public void processResponse(CacheResponse response) {
			Utils.processResponse(response, null, response.getContentType());
		}
	
		@Override
		public void onCancel() {
			++requestCount;
			if (requestCount == requests.size()) {
				view.requestsCompleted(images);
				initialized = true;
			}
		}
	
	}
	
	@Override
	public synchronized void search(String search) {
		if (!initialized) return;
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		view.showIndicator();
		// A template whose download failed leaves nothing to search with.
		if (templates.get("search_query_template") == null) {
			view.showError("Search error");
			return;
		}
		String template = templates.get("search_query_template").replace("\n", "");
		lastSearch = search;
		
		StringBuilder body = new StringBuilder();
		// The query is escaped before rendering; "from" 0 asks for the first page.
		JSONObject searchMap = new JSONObject("search_string", lastSearch == null ? null : JSONObject.escape(lastSearch), "from", 0);
		template = template.replace("\n", "").replace(" ", "");
		// The same sections array goes to the view so results can be matched to sections in order.
		final JSONArray sections = resources.getJSONArray("search_sections");
		for (Object section : sections) {
			searchMap.put("section_name", section);
			String request = mController.renderTemplate(template, searchMap);
			body.append("{}\n").append(request).append('\n');
		}
		
		String url = resources.get("search_url") + "/_msearch";
		searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse cacheResponse) {
				JSONObject response = cacheResponse.getResources();
				view.showSearchItems(response, sections);
			};
			
			@Override
			public void requestFailed(CacheResponse response) {
				view.showError("Search error");
			};
		}, body.toString().getBytes());
		WebCache.getInstance().get(searchRequest);
	}

	@Override
	public synchronized void onTextChange(String text) {
		if (!initialized) return;
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		if (text.length() < 2) {
			view.clear();
			return;
		}
		String template = templates.get("autosuggest_query_template");
		if (template == null) {
			view.showError("Search error");
			return;
		}
		// Suggestions are requested in lowercase.
		JSONObject map = new JSONObject("search_string", JSONObject.escape(text.toLowerCase()));
		String body = mController.renderTemplate(template, map);
		String url = resources.get("search_url") + "/_suggest";
		
		searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
			
			@Override
			public void requestFinished(CacheResponse response) {
				final JSONObject suggestions = response.getResources();
				view.showAutoSuggest(suggestions);
			};
			
			@Override
			public void requestFailed(CacheResponse response) {
				view.showError("Search error");
			};
			
		}, body.getBytes());
		WebCache.getInstance().get(searchRequest);
	}

	/**
	 * Continues the last query for one section from the count already shown, e.g. 10 items gives
	 * "from" 10, sent to _search.
	 */
	public void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> items, final String section, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem more) {
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		view.showIndicator();
		int correctFrom = items.size();
		String template = templates.get("search_query_template").replace("\n", "");
		JSONObject searchMap = new JSONObject("search_string", lastSearch == null ? null : JSONObject.escape(lastSearch), "from", correctFrom, "section_name", section);
		String body = mController.renderTemplate(template, searchMap);
		String url = resources.get("search_url") + "/_search";
		searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse cacheResponse) {
				JSONObject response = cacheResponse.getResources();
				view.showMoreItems(response, items, more);
			};
			
			@Override
			public void requestFailed(CacheResponse response) {
				view.showError("Search error");
			};
		}, body.getBytes());
		WebCache.getInstance().get(searchRequest);
	}

	@Override
	public ClinadSearchView getView() {
		return view;
	}

}
