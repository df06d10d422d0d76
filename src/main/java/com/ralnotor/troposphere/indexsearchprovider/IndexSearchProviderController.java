/*
 * Acts as the "index" search provider: the constructor registers it with SearchManager.
 * downloadResources requests the index data and one icon per item type, but only while model is
 * null. resourcesDownloaded then builds an ActionBarSuggestionsModel and rebuilds the
 * IndexSuggestionView inside the container given to startSearch. Text changes filter the model. A
 * tap records the item as recently viewed, clears the edit text and opens its URL. Background
 * updates, subscription or login changes and invalidateViewCaches set model to null and download
 * again. The cancelDownloadingResources override does nothing, so internal cancels call super
 * directly.
 */
package com.ralnotor.troposphere.indexsearchprovider;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ModController;
import com.ralnotor.troposphere.models.RecentlyViewed;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.telvono.JSONObject;

@TroposphereController
public class IndexSearchProviderController extends ModController<IndexSuggestionView, Mod> implements SearchManager.SearchProvider {
	private static final String PROVIDER_TYPE = "index";
	/**
	 * Stored here so that a model built later gets the same color.
	 */
	private int itemBackgroundColor = Color.WHITE;
	/**
	 * Relative item and icon URLs are resolved against this, and onLoginSessionChanged compares it
	 * with a fresh lookup.
	 */
	private String indexDataUrl;
	/**
	 * Null until the data arrives; a null model also lets downloadResources request the data
	 * again.
	 */
	private ActionBarSuggestionsModel model;
	private EditText editText;
	/**
	 * Set by startSearch and cleared by endSearch; createView adds the view only while it is set.
	 */
	private ViewGroup container;

	public IndexSearchProviderController(NavigationManager manager) {
		super(manager);
		SearchManager.getInstance().setProvider(PROVIDER_TYPE, this);
	}

	@Override
	protected void init() {
		indexDataUrl = Config.getURL(getAddress("search_subview.index_url"));
	}

	@Override
	protected void createView() {
		// A view built again for reloaded data takes the old one's place in the container.
		LayoutManager.clearParentView(view);
		view = new IndexSuggestionView(this);
		// The lambda's view parameter is the tapped row, not the field.
		view.getListView().setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				ActionBarSuggestionsModel adapter = (ActionBarSuggestionsModel)(parent.getAdapter());
				adapter.setItemBackgroundColor(itemBackgroundColor);
				final String url = adapter.getUrl(position);
				if (url == null) {
					return;
				}
				RecentlyViewed.add(String.valueOf(adapter.getItem(position)), Utils.realUrl(url, indexDataUrl));
				// The edit text is cleared before navigating away.
				editText.setText(null);

				processUrl(Utils.realUrl(url, indexDataUrl));
		});

		view.getListView().setAdapter(model);
		if (container != null) container.addView(view);
		view.getListView().setOnNoItemClickListener(() -> {
			// Here view is the field; a tap outside any item is forwarded to its parent.
			View parent = (View) view.getParent();
			if (parent != null) parent.callOnClick();
		});
	}

	public void textChanged(String span) {
		search(span);
	}

	public void search(String span) {
		if (model != null)
			model.getFilter().filter(span);
	}

	public void startSearch(ViewGroup container, Object extras, EditText editText) {
		this.editText = editText;
		this.container = container;
		// The IndexSuggestionView may be still attached to another parent
		if (view != null) {
			LayoutManager.clearParentView(view);
			container.addView(view);
		}
		// Pan mode is used while searching; endSearch restores ADJUST_RESIZE.
		manager.getLayoutManager().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		handleResources();
	}

	@Override
	public void endSearch() {
		LayoutManager.clearParentView(view);
		manager.getLayoutManager().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		container = null;
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();

		// Set data
		final AsynchronousController.AsyncState state = getAsyncState("search_data");
		// Without a "search_data" state, no model or view is built.
		if (state != null) {
			CacheResponse response = state.response;
			// Defaults to -1 when no default item type is configured.
			int defaultType = Config.opt(getAddress("search_subview.default_item_type"), Integer.valueOf(-1));

			SparseArray<Drawable> icons = getSearchItemTypes();

			model = new ActionBarSuggestionsModel(getActivity(), response, icons, defaultType,
					mod, (hasResults, searchText) -> onNewResults(hasResults, searchText));

			model.setItemBackgroundColor(itemBackgroundColor);

			createView();
		}
	}

	private void onNewResults(Boolean newResults, String searchText) {
		TextView noResults = view.getNoResults();
		// The label is shown only when there are no results, the text is not empty and the mod has
		// a no-results label. Its wording comes from the config key, formatted with the search
		// text.
		if (!newResults && !TextUtils.isEmpty(searchText) && mod.getNoResultsLabel() != null) {
			noResults.setText(
					Html.fromHtml(Utils.format(
							Config.opt(getAddress("lang.label.search_no_results"), ""),
							searchText
					))
			);
			noResults.setVisibility(View.VISIBLE);
		} else {
			noResults.setVisibility(View.GONE);
		}
	}

	private SparseArray<Drawable> getSearchItemTypes() {
		SparseArray<Drawable> icons = new SparseArray<>();

		JSONObject indexItems = (JSONObject) Config.opt(getAddress("search_subview.index_item_types"));

		if (indexItems != null) {
			for (String key : indexItems.keySet()) {
				Drawable drawable = getDrawable("icon_" + key);
				// Keys must be integer strings; each drawable is read from the "icon_" + key state
				// that downloadResources queued.
				icons.put(Integer.parseInt(key), drawable);
			}
		}

		return icons;
	}

	@NotificationMethod(messages = "background_update.success")
	public void onBackgroundUpdateSuccess() {
		Localstorage.remove("http://localstorage/user/history/recently_viewed.json");

		// The adapter reset is posted to TroposphereActivity.handler, while model is set to null
		// at once so that downloadResources reloads the data.
		TroposphereActivity.handler.post(() -> {
			if (view != null) {
				view.getListView().setAdapter(null);
			}
		});

		model = null;
		downloadResources();
	}

	@Override
	public void handleMetadata(JSONObject metadata, String baseUrl) {
		super.handleMetadata(metadata, baseUrl);

		downloadResources();
	}

	@NotificationMethod(messages = {"subscription.changed", "login.session.changed"})
	public void onLoginSessionChanged() {
		String newIndexDataUrl = Config.getURL(getAddress("search_subview.index_url"));

		// Reloads only when the resolved URL differs; super is called because this class's cancel
		// override does nothing.
		if (!newIndexDataUrl.equals(indexDataUrl)) {
			// Data URL changed. We have to reload the data.
			model = null;
			indexDataUrl = newIndexDataUrl;
			super.cancelDownloadingResources();
			downloadResources();
		}
	}

	private void downloadResources() {
		if (model == null) {
			super.cancelDownloadingResources();
			addAsynchronousRequest(indexDataUrl, "search_data");

			JSONObject indexItems = (JSONObject) Config.opt(getAddress("search_subview.index_item_types"));
			if (indexItems != null) {
				for (String key : indexItems.keySet()) {
					Object urls = indexItems.get(key);
					String url = Utils.getAlternativeResourceUrl(urls, indexDataUrl);
					// Item types with no resolvable URL get no icon request.
					if (url == null) {
						continue;
					}

					addAsynchronousRequest(url, "icon_" + key);
				}
			}

			downloadAdditionalResources();
		}
	}

	@Override
	public void requestFailed(CacheResponse response) {
		TropoLogger.e(TAG, "Failed to load " + response.getURL());
		String url = response.getURL();
		// A failure on a URL not ending in "bin" counts as a finished task, so the results still
		// arrive. With 3 tasks, 2 done and the icon failing, the count reaches 3 and
		// resourcesDownloaded runs. "bin" failures go to super unless debug is enabled.
		if (!url.endsWith("bin")) {
			finishedTasksCount++;
			if (finishedTasksCount >= totalTasksCount) {
				resourcesDownloaded();
			}
		} else {
			if (Utils.isDebugEnabled()) {
				return;
			}

			super.requestFailed(response);
		}
	}

	/**
	 * Drops both the view and the model, so the next download builds both again.
	 */
	public void invalidateViewCaches() {
		LayoutManager.clearParentView(view);
		view = null;
		model = null;
		downloadResources();
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		// We don't want to destroy the view here.
	}

	@NotificationMethod("app.color_scheme_updated")
	public void onColorSchemeChanged() {
		this.refreshMod();
	}

	@Override
	public void handleAction(String name, JSONObject arguments, Object sender, NavigationManager.ActionRequestListener listener) {
		// Only the "search" action is handled; any other name, or a search before the data has
		// loaded, answers NOT_FOUND.
		if (name.equals("search")) {
			final String searchedText = arguments.getString("searched_text");

			if (model != null) {
				model.search(searchedText, listener);
			} else {
				Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
			}
		} else {
			Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
		}
	}

	@Override
	public int getImeOptions() {
		// The keyboard shows a Done action for this provider.
		return EditorInfo.IME_ACTION_DONE;
	}

	@Override
	public void setItemBackgroundColor(int color) {
		itemBackgroundColor = color;
		if (model != null) {
			model.setItemBackgroundColor(color);
		}
	}
}
