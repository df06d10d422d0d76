/*
 * Runs the screen for "application/x-drug-monograph+json" responses. On a jump it either reuses a
 * cached view or builds a DrugMonographView and queues icon downloads: the manufacturer URL and
 * phone buttons, plus one icon per entry in the configured related-resources map. Once the batch
 * finishes it hands the response resources to the view. Cancelling saves the view state and drops
 * both view and resources, so the next jump must rebuild them.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class DrugMonographController extends AsynchronousController<DrugMonographView>{
	private JSONObject relatedResources;

	public DrugMonographController(NavigationManager navManager) {
		super(navManager, "application/x-drug-monograph+json");
	}
	
	@Override
	protected void init() throws Exception {
		NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChanged");
		// Read once at init and reused on every jump; when the config key is absent this stays
		// null and related icons are skipped.
		relatedResources = Config.opt(getAddress("related_resources_icon_types"), null);
	}

	@Override
	protected void createView() {
		view = new DrugMonographView(this);
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		boolean success;
		// An invalid response fails, and a cached view for the response succeeds without new
		// downloads; only the last branch rebuilds.
		if (!isResponseValid(response)){
			success = false;
		} else if (useCachedViewForResponse(response)) {
			success = true;
		} else {
			checkView(true);
			view.setHistoryState(response.state);
			// resources and baseUrl must be set before downloads start, because
			// resourcesDownloaded passes both to the view.
			resources = response.getResources();
			baseUrl = response.getURL();
			gatherResources();
			manager.getLayoutManager().setMainView(view);
			success = true;
		}
		return success;
	}
	
	private void gatherResources(){
		JSONArray urls = Config.getArray(getAddress("manufacturer.manufacturer_button.icon_url"));
		String urlIcon = Utils.getAlternativeResourceUrl(urls, null);
		addAsynchronousRequest(urlIcon, "url_icon", null);
		
		urls = Config.getArray(getAddress("manufacturer.phone_button.icon_url"));
		String phoneIcon = Utils.getAlternativeResourceUrl(urls, null);
		addAsynchronousRequest(phoneIcon, "phone_icon", null);
		
		if (relatedResources != null) {
			for (String relatedResource : relatedResources.keySet()) {
				String url = Utils.getAlternativeResourceUrl(relatedResources.get(relatedResource));
				// Each map key becomes the friendly name "related_" plus the key, so a key "pdf"
				// is tracked as "related_pdf".
				addAsynchronousRequest(url, "related_" + relatedResource);
			}
		}
		
		// Starts the batch queued above.
		downloadAdditionalResources();
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		view.setData(resources, baseUrl);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if (view != null){
			view.saveState();
		}
		// Clearing the view also turns onOrientationChanged into a no-op until a new view is
		// built.
		view = null;
		resources = null;
	}

	public void onOrientationChanged(){
		if (view != null){
			view.refreshAd();
		}
	}
}
