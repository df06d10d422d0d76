/*
 * Enforces gating through a modal. Metadata can list gating keys, and each key maps to a config
 * entry under "gaters." with criteria and a fail_url. The first gater whose criteria the
 * environment does not meet supplies a URL, which the manager then loads on the handler thread.
 * The same check runs again on the "gater.check" notification. A jump downloads a template and
 * renders it into an HtmlView inside a modal sized to 90% by 90%, and back press navigates history
 * back.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class GatingController extends AsynchronousController<ModalLayout> implements BackHandler{
	private JSONObject metadata;
	private HtmlView htmlView;
	
	public GatingController(NavigationManager manager) {
		super(manager, "application/x-gating-modal+json");
	}
	
	@Override
	protected void init() throws Exception {
		NotificationCenter.bind(this);
	}

	@Override
	protected void createView() {
		this.view = (ModalLayout) TroposphereActivity.getActivity()
				.getLayoutInflater().inflate(R.layout.gating, getParentView(), false);
		this.view.setPercentageHeight(90);
		this.view.setPercentageWidth(90);
		htmlView = (HtmlView) view.findViewById(R.id.html);
		htmlView.setHasIndicator(true);
		htmlView.setController(this);
	}

	@Override
	public void handleMetadata(JSONObject metadata, String url) {
		if (!manager.getLayoutManager().isModalMode()) {
			// Metadata arriving while a modal is shown is not stored, so the gating list of the
			// page underneath stays in force.
			this.metadata = metadata;
		}
		// getFailUrl reads the stored field, which in modal mode may still be the earlier page's
		// metadata.
		if (metadata.get("gating") != null) {
			final String failUrl = getFailUrl();
			if (failUrl != null){
				// Navigation is posted to the handler, so it runs later rather than inside the
				// metadata callback.
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						manager.handleUrl(failUrl, true);
					}
				});
			}
		}
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		boolean success = false;
		super.handleJump(response);
		// Both a valid response and a passing link check are required; otherwise the jump reports
		// failure.
		if (response.isValid() && checkLink(response)){
			requestTemplate();
			// The back handler is set before the modal is shown, so back press follows history
			// while the modal is open.
			TroposphereActivity.getActivity().setModalBackHandler(this);
			manager.getLayoutManager().setModal(view, this);
			success = true;
		}
		return success;
	}
	
	private void requestTemplate(){
		String url = resources.optString("template_url");
		if (url != null){
			// Calls super so that pending downloads are dropped without this class's override
			// clearing view and htmlView.
			super.cancelDownloadingResources();
			url = Utils.realUrl(url, baseUrl);
			addAsynchronousRequest(url, "main", null);
			downloadAdditionalResources();
		}
	}
	
	private String getFailUrl(){
		String result = null;
		JSONArray gating = (JSONArray)Utils.getFromMap("gating", metadata);
		if (gating != null) {
			Environment env = Environment.getInstance();
			// Gaters are checked in list order and the first failing one wins: with
			// ["age","login"], age met and login not, login's fail_url is returned. Keys without
			// config entries are skipped.
			for (int i = 0; i < gating.size(); ++i) {
				String key = gating.getString(i);
				JSONObject gater = Config.getJSONObject(getAddress(String.format("gaters.%s", key)));
				if (gater != null) {
					JSONObject criteria = gater.getJSONObject("criteria");
					if (!env.criteriaMet(criteria)) {
						return gater.getString("fail_url");
					}
				}
			}
		}
		return result;
	}

	@Override
	public void resourcesDownloaded() {
		// The template is rendered with a null context.
		String template = (String) getAsyncState("main").value;
		htmlView.loadDataWithBaseUrl(baseLocation, renderTemplate(template, null));
	}

	@NotificationMethod(messages="gater.check")
	public void onGaterCheck() {
		final String url = getFailUrl();
		if (url != null) {
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					manager.handleUrl(url, true);
				}
			});

		}
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Both references are cleared, so createView must run before the modal can be shown again.
		view = null;
		htmlView = null;
	}
	
	@Override
	public void backPressed() {
		manager.handleUrl("http://troposphere/history/back", true);
	}
}
