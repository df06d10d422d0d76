/*
 * Shows drug-interaction pages in three modes chosen by the URL fragment: a drug list, search
 * results for a set of drug names, or one interaction's details. handleJump restores scroll state,
 * picks the mode and queues the shared data JSON plus the templates or icons that mode needs. When
 * all downloads end, resourcesDownloaded renders a mustache template into the HTML view for the
 * search and results modes. processUrl rewrites interaction links so they resolve against the
 * current page, and cancelDownloadingResources saves and drops the view between pages.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.InxSearch;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.InteractionsView;

import java.util.HashMap;

import org.telvono.JSONObject;

public class InteractionsController extends AsynchronousController {
	public static final String FRAGMENT_SEARCH_INTERACTIONS = "SearchInteractions";
	public static final String FRAGMENT_VIEW_INTERACTIONS = "ViewInteraction";

	public enum InteractionViewType {
		DRUGS, SEARCH, RESULTS
	}

	private InteractionsView interactionsView;
	private String[] drugs;
	private InteractionViewType viewType;

	public InteractionsController(NavigationManager navigationManager) {
		super(navigationManager, "application/x-interactions+json");
	}

	@Override
	protected void createView() {
		interactionsView = new InteractionsView(this);
		view = interactionsView.getView();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);

		// A new page of this controller first drops the page it shows, which saves its state.
		if (interactionsView != null && isResponseValid(response)) {
			cancelDownloadingResources();
		}

		if (!checkLink(response)) {
			return false;
		}

		restoreState(response);
		setViewType(response);

		String dataUrl = Utils.realUrl(resources.getString("data_link"), baseUrl);
		addAsynchronousRequest(dataUrl, "data_url", null);

		if (viewType == InteractionViewType.SEARCH) {
			// Names come from the "names" URL parameter; resourcesDownloaded later chooses the
			// template by their count.
			drugs = getDrugsFromUrl(baseUrl);

			String singleTemplate = Utils.realUrl(
					resources.getString("search_result_single_template"), baseUrl);
			addAsynchronousRequest(singleTemplate, "single", null);

			String crossTemplate = Utils.realUrl(
					resources.getString("search_result_cross_template"), baseUrl);
			addAsynchronousRequest(crossTemplate, "cross", null);

		} else if (viewType == InteractionViewType.RESULTS) {

			String interactionTemplate = Utils.realUrl(
					resources.getString("interaction_template"), baseUrl);
			addAsynchronousRequest(interactionTemplate, "interaction", null);

			// The "id" parameter names the interaction file, e.g. id=123 gives "123.data.json"
			// resolved against the data URL without its fragment.
			HashMap<String, String> params = Utils.parseParameters(baseUrl);

			String interactionDataUrl = Utils.realUrl(params.get("id") + ".data.json",
					Utils.removeFragment(dataUrl));

			addAsynchronousRequest(interactionDataUrl, "interaction_json", null);

		} else {
			// In drug-list mode the icons come from the app config at this controller's address,
			// not from the response resources.
			String deleteIconUrl = Utils.getAlternativeResourceUrl(Utils.getFromMap(getAddress("find_interactions_view.delete_icon"), Config.getAsMap()), null);

			addAsynchronousRequest(deleteIconUrl, "deleteIcon", null);

			String resultIconUrl = Utils.getAlternativeResourceUrl(Utils.getFromMap(getAddress("find_interactions_view.result_icon"), Config.getAsMap()), null);

			addAsynchronousRequest(resultIconUrl, "resultIcon", null);

		}

		downloadAdditionalResources();
		manager.getLayoutManager().setMainView(view);
		// Cleared once every request is queued; resourcesDownloaded reads only the download
		// states.
		resources = null;
		return true;
	}

	private static String[] getDrugsFromUrl(String url) {
		String names = Utils.decodeParamFromUrl(url, "names");
		String[] drugs = null;
		if (names != null) {
			// The regex "[|]" matches a literal pipe, so "aspirin|warfarin" gives two names; null
			// is returned when the parameter is absent.
			drugs = names.split("[|]");
		}
		return drugs;
	}

	private void setViewType(CacheResponse response) {
		String url = response.getURL();
		String fragment = Utils.getFragment(url);

		// Any fragment other than the two known prefixes, or none, means the drug list. The match
		// is by prefix, so "ViewInteraction?id=5" selects the results mode.
		viewType = InteractionViewType.DRUGS;
		if (fragment != null) {
			if (fragment.startsWith(FRAGMENT_SEARCH_INTERACTIONS)) {
				viewType = InteractionViewType.SEARCH;
			} else if (fragment.startsWith(FRAGMENT_VIEW_INTERACTIONS)) {
				viewType = InteractionViewType.RESULTS;
			}
		}

		if (Utils.isLoggingEnabled()) {
			Logger.logf(TAG, "viewType: %s", viewType);
		}

		interactionsView.setViewType(viewType);
		interactionsView.setResponse(response);

	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		// The view is null when the page was cancelled before its downloads finished.
		if (interactionsView == null) {
			if (Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "rD: view is null");
			}
			return;
		}

		CacheResponse data = getAsyncState("data_url").response;
		interactionsView.setData(data);
		String html = "";
		switch (viewType) {
		case RESULTS:
			JSONObject interaction = (JSONObject) getAsyncState("interaction_json").value;
			// URL parameters are merged into the interaction data, and the value of its "class"
			// field becomes a true key, e.g. class "major" adds "major": true, so the template can
			// branch on it.
			interaction.putAll(Utils.parseParameters(baseUrl));
			interaction.put(interaction.getString("class"), true);

			String interactionMustache = (String) getAsyncState("interaction").value;
			html = renderTemplate(interactionMustache, interaction);
			String interactionLocation = getAsyncState("interaction").response.getLocation();
			interactionsView.getHtmlView().loadDataWithBaseUrl(interactionLocation, html);
			if (Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "rD: results rendered");
			}
			break;
		case SEARCH:
			InxSearch search = interactionsView.getInxSearch();
			try {
				HashMap<String, Object> inx = search.getInteractions(drugs);
				// More than one drug name selects the cross template, one name the single
				// template.
				String template = (String) getAsyncState(drugs.length > 1 ? "cross" : "single").value;
				html = renderTemplate(template, inx);
				html = html.replace("\"#View", "\"tropo://#View");
				interactionsView.getHtmlView().loadDataWithBaseUrl(baseLocation, html);
				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "rD: search rendered");
				}
			} catch (Exception e) {
				// Any rendering or lookup failure is shown as a synthetic response with status 599
				// for the base URL.
				ErrorHandler handler = manager.getErrorHandler();
				if (handler != null) {
					handler.showError(new CacheResponse(this.baseUrl, null, 599));
				}
				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "rD: error found");
				}

			}
			break;
		// The drug list renders nothing here.
		default:
			break;
		}

	}

	@Override
	public void processUrl(String url) {
		if (url.contains("#" + FRAGMENT_VIEW_INTERACTIONS)) {
			url = Utils.removeFragment(baseUrl) + url.substring(url.indexOf('#'));
		}
		if (Utils.isLoggingEnabled()) {
			Logger.logf(TAG, "processing: %s", url);
		}
		super.processUrl(url);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if (interactionsView != null) {
			// State is saved before the view is dropped so the next page can restore it.
			interactionsView.saveState();
			interactionsView = null;
			view = null;
		}
	}

	private void restoreState(CacheResponse response) {
		// The "html_scroll" entry is the saved scroll position of the HTML view; setting it is
		// posted to the UI thread.
		final Integer scrollPosition = (Integer) response.state.get("html_scroll");
		if (scrollPosition != null) {
			final HtmlView htmlView = interactionsView.getHtmlView();
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					htmlView.setScrollToRestore(scrollPosition);
				}
			});
		}

	}
}
