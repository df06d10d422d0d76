/*
 * Shows an index list and lets the user search it and open its items. handleResources queues
 * downloads for optional HTML, the list data, one icon per item type and up to three background
 * images. resourcesDownloaded then fills the IndexView with the data, icons keyed by integer type
 * and a recently viewed list, and reapplies a saved search that has not expired. Search text and
 * its expiry time are kept per baseUrl in two maps created in init. cancelDownloadingResources
 * sets view to null, so resourcesDownloaded and onItemClick first check view and return early.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.models.RecentlyViewed;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.IndexView;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Controller that displays an index list.
 *
 */
@TroposphereController(mimeType = "application/x-index+json")
public class IndexController extends BaseController<IndexView> implements AdapterView.OnItemClickListener {

	/**
	 * Taken from metadata "title" and may be null; it is sent with both notifications.
	 */
	private String indexTitle;
	/**
	 * Passed to view.setData; 0 when the resources have no "default_item_type".
	 */
	private int defaultType;

	/**
	 * The config value is multiplied by 1000 and added to System.currentTimeMillis(), so it is in
	 * milliseconds: 300 gives 300000 ms, or five minutes.
	 */
	@ConfigInteger(multiplier=1000, path="user_input_lifetime")
	private long maxLifeTime;

	/**
	 * When absent, getNoResultsText returns an empty string.
	 */
	@ConfigString(isOptional = true, path = "lang.label.search_no_results")
	private String noResultsTemplate;

	/**
	 * Absolute expiry time in milliseconds for the search saved under the same baseUrl; it is
	 * written together with urlToSearch.
	 */
	private HashMap<String, Long> urlToLifetime;

	private HashMap<String, String> urlToSearch;

	public IndexController(NavigationManager manager) {
		super(manager);
	}

	@Override
	protected void init() {
		urlToLifetime = new HashMap<String, Long>();
		urlToSearch = new HashMap<String, String>();
	}

	// Build the view for the Index
	@Override
	protected void createView() {
		view = new IndexView(this);
		// The keyboard is shown on attach unless the base URL contains "#NoKeyboard".
		view.setShowKeyboardOnAttach(!baseUrl.contains("#NoKeyboard"));
	}

	@Override
	protected void handleResources() {
		indexTitle = metadata.optString("title", null);
		defaultType = mResources.containsKey("default_item_type") ? ((Integer)mResources.get("default_item_type")).intValue() : 0;

		String html_url = mResources.optString("html_url", null);
		// HTML is optional; setHasHtml(true) makes resourcesDownloaded read the "html" state.
		if (html_url != null) {
			html_url = Utils.realUrl(html_url, baseUrl);
			addAsynchronousRequest(html_url, "html");
			view.setHasHtml(true);
		}

		String data_url = Utils.realUrl((String)mResources.get("data_url"), baseUrl);
		// The list data is requested under the key "data", which resourcesDownloaded reads back.
		addAsynchronousRequest(data_url, "data", null);

		JSONObject itemTypes = mResources.optJSONObject("item_types");
		if (itemTypes != null) {
			// Each key must be an integer string, because resourcesDownloaded parses the suffix:
			// key "3" is queued as "item_types.3" and its icon lands at index 3.
			for (String key: itemTypes.keySet()) {
				ArrayList alternatives = (ArrayList)itemTypes.get(key);
				String url = Utils.getAlternativeResourceUrl(alternatives, baseUrl);
				addAsynchronousRequest(url, "item_types." + key, null);
			}
		}

		JSONObject backgroundImage = (JSONObject)Utils.getFromMap("row.background.image", mResources);
		if (backgroundImage != null) {
			String url = Utils.getAlternativeResourceUrl(backgroundImage, "url", baseUrl);
			if (null != url){
				// The image's JSON object goes along with the request; the request is skipped when
				// no alternative URL resolves.
				addAsynchronousRequest(url, "row.background.image", backgroundImage);
			}
		}

		backgroundImage = (JSONObject)Utils.getFromMap("background.image", mResources);
		if (backgroundImage != null) {
			String url = Utils.getAlternativeResourceUrl(backgroundImage, "url", baseUrl);
			if (null != url){
				addAsynchronousRequest(url, "background.image", backgroundImage);
			}
		}

		JSONObject headerBackgroundImage = (JSONObject)Utils.getFromMap("header.background.image", mResources);
		if (headerBackgroundImage != null) {
			String url = Utils.getAlternativeResourceUrl(headerBackgroundImage, "url", baseUrl);
			if (null != url){
				addAsynchronousRequest(url, "header.background.image", headerBackgroundImage);
			}
		}

		downloadAdditionalResources();
	}

	// gets called when resources are downloaded and sets data + update the view's data
	@Override
	protected void resourcesDownloaded() {
		if (view == null) {
			// View was destroyed while we were waiting for resources.
			return;
		}

		// Set the HTML for the view
		if (view.hasHtml()) {
			final AsynchronousController.AsyncState s = getAsyncState("html");
			final String html = (String) s.value;
			// The response URL is passed as the base URL for the downloaded HTML.
			view.getHtmlView().loadDataWithBaseUrl(s.response.getURL(), html);
		}

		// View callback
		HashMap<String, Object> rowData = view.resourcesDownloaded(mResources);

		// Set data
		final AsynchronousController.AsyncState s = getAsyncState("data");
		CacheResponse response = s.response;

		// Get item type icons from resources
		final SparseArray<Drawable> icons = new SparseArray<Drawable>();
		for (String key: asyncStates.keySet()) {
			String prefix = "item_types.";
			if (key.startsWith(prefix)) {
				AsynchronousController.AsyncState iconState = asyncStates.get(key);
				// "item_types.12" loses its prefix and is stored at index 12; a non-numeric suffix
				// would throw NumberFormatException.
				icons.put(Integer.parseInt(key.substring(prefix.length())), (Drawable)iconState.value);
			}
		}

		view.setData(response, icons, defaultType);

		// Add recently viewed items
		view.setLastViewed(new LastViewedModel(rowData));

		String savedSearch = urlToSearch.get(baseUrl);
		Long maxSavedSearchTime = urlToLifetime.get(baseUrl);

		// saveSearchText writes both maps together, so the lifetime is present whenever a saved
		// search is. The search runs only before its expiry time.
		if (savedSearch != null && System.currentTimeMillis() < maxSavedSearchTime.longValue()) {
			view.search(savedSearch);
		}

		// The indicator is hidden only after all data is set.
		view.getView().hideIndicator();
	}

	@Override
        public synchronized void cancelDownloadingResources() {
        // Runs only while a view exists; after view is set to null, further calls do nothing and
        // super is not called again.
        if (view != null) {
		        // Remove the view.
		        view.cancel();
		        destroyView(view);
		        view = null;
		        mResources = null;
		        super.cancelDownloadingResources();
                }
	}

	public void noResults() {
		// Reads view.getSearchText(), so this must only be called while the view exists.
		NotificationCenter.postNotification("index.no_result",
			"index_url", baseUrl,
			"index_title", indexTitle,
                        "search_field_value", view.getSearchText());
	}

	/**
	 * The parameter view is the tapped AdapterView and hides the field; this.view is the
	 * IndexView.
	 */
	public void onItemClick(AdapterView<?> view, View child, int position, long id) {
		if (this.view == null) {
			return;
		}

		// Push next controller
		JSONObject item = (JSONObject) view.getItemAtPosition(position);
		// "url" is preferred and "u" is the fallback; with neither, the tap notification is still
		// posted but nothing opens.
		String url = item.optString("url", null);
		if (url == null) {
			url = item.optString("u", null);
		}

		NotificationCenter.postNotification("index.item_tap",
				"index_url", baseUrl,
				"index_title", indexTitle,
				"search_field_value", this.view.getSearchText());

		if (url != null) {
			// The history label is "l" when present, otherwise "title"; the URL is resolved
			// against baseUrl before it is stored and opened.
			RecentlyViewed.add(item.containsKey("l") ? item.getString("l") : item.optString("title"), Utils.realUrl(url, baseUrl));
			processUrl(Utils.realUrl(url, baseUrl));
		}
	}

	public void saveSearchText(String searchText) {
		final String oldSearchText = urlToSearch.get(baseUrl);

		// The expiry is reset only when the text changes. If "abc" is saved at time t with a
		// 300000 ms lifetime, saving "abc" again leaves the expiry at t+300000.
		if (oldSearchText == null || !searchText.equals(oldSearchText)) {
			urlToSearch.put(baseUrl, searchText);
			urlToLifetime.put(baseUrl, System.currentTimeMillis() + maxLifeTime);
		}
	}

	public String getNoResultsText() {
		if(noResultsTemplate == null){
			return "";
		}
		// The template is formatted with the current search text.
		return Utils.format(noResultsTemplate, view.getSearchText());
	}

	/**
	 * Lists the recently viewed history from local storage, styling each row from the rowData map
	 * returned by view.resourcesDownloaded.
	 */
	private class LastViewedModel extends BaseAdapter {
		private JSONArray items;
		private int count;
		private final HashMap<String, Object> rowData;

		LastViewedModel(HashMap<String, Object> rowData) {
			this.rowData = rowData;
			reload();
		}

		void reload() {
			final String url = "http://localstorage/user/history/recently_viewed.json";
			final WebCache cache = WebCache.getInstance();

			CacheResponse response = cache.get(url);
			// count is reset before the read, so any status other than 200 gives an empty list.
			count = 0;
			if (response.getStatusCode() == 200) {
				items = Utils.json2list(response.getStringValue());
				count = items.size();
			}
			notifyDataSetChanged();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) convertView;
			// Styling is applied only to newly created rows; reused rows keep theirs and only get
			// new text.
			if (v == null) {
				v = new TextView(IndexController.this);
				v.setPadding(Utils.dp2px(10), 0, 0, 0);
				v.setTextColor(((Integer)rowData.get("color")).intValue());
				Utils.setBackground(v, (Drawable)rowData.get("background"));
				v.setTypeface((Typeface)rowData.get("typeface"));
				v.setGravity(Gravity.CENTER_VERTICAL);
				// The "height" value from rowData is used as the text size, in pixels.
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Integer)rowData.get("height")).intValue());
				v.setMinHeight(Utils.dp2px(44));
			}

			JSONObject item = items.getJSONObject(position);
			v.setText(Html.fromHtml(item.optString("title", "")));

			return v;
		}

		public int getCount() {
			return count;
		}

		public long getItemId(int position) {
			return 0;
		}
	}
}
