/*
 * Runs a layered page whose view is built once per controller, with its navbar hidden unless the
 * config enables it, and stored as "back_view" in the jump state. Each time the page is shown,
 * from fresh resources or a cached view, sendStatistics posts layer close and open notifications
 * when the transition layer changes. With a navbar, its mustache template is downloaded and
 * rendered with the page resources.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.LayerView;

import org.telvono.JSONObject;

@TroposphereController
public class LayerController extends BaseController<LayerView> {
	private boolean usesNavbar;
	private JSONObject lastState;
	private String lastName;

	public LayerController(NavigationManager navManager) {
		super(navManager, "application/x-layer+json");
	}

	@Override
	protected void init() throws Exception {
		// Defaults to false when the config has no entry.
		this.usesNavbar = Config.opt(getAddress("uses_navbar"), false);
	}

	@Override
	protected void createView() {
		view = new LayerView(TroposphereActivity.getActivity());
		if (!usesNavbar) {
			view.hideNavbar();
		}
		view.loadFirst(baseUrl, resources, this);
		mJumpState.put("back_view", view);
	}

	@Override
	protected void handleResources() {
		sendStatistics();
		String navbarUrl = Utils.realUrl(resources.searchString("navbar.template_url"), baseUrl);
		// The navbar template is requested only when the navbar is enabled and the resources give
		// a template URL.
		if (usesNavbar && navbarUrl != null) {
			addAsynchronousRequest(navbarUrl, "navbar");
			downloadAdditionalResources();
		}
	}

	@Override
	protected void onUseCachedView() {
		sendStatistics();
		view.updateNavbar();
	}

	/**
	 * Compares this jump's "transition.layer" with the previous jump's; e.g. 1 then 2 closes the
	 * previous layer name and opens the new one, while 2 then 2 posts nothing.
	 */
	private void sendStatistics() {
		Integer lastLayer = null;
		if (lastState != null) {
			lastLayer = lastState.searchInt("transition.layer", null);
		}
		Integer currentLayer = mJumpState.searchInt("transition.layer", null);
		if (currentLayer != null && !currentLayer.equals(lastLayer)) {
			if (lastName != null) {
				NotificationCenter.postNotification("layer.close", "layer_name", lastName);
			}
			NotificationCenter.postNotification("layer.open", "layer_name",
					resources.get("layer_name"));
		}
		// Recorded after the comparison, so the next call compares against this jump.
		lastState = mJumpState;
		lastName = resources.getString("layer_name");
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Dropping view and resources makes the next page build them again.
		this.view = null;
		this.resources = null;
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		String navbarTemplate = (String) getAsyncState("navbar").value;
		// The navbar template is rendered with the page resources as its data.
		String navbarHtml = renderTemplate(navbarTemplate, resources);
		view.getNavbar().loadDataWithBaseUrl(baseUrl, navbarHtml);
	}
}
