/*
 * Shows a font settings page and keeps the chosen font in the environment under "settings". On a
 * jump it queues an optional navbar template, the settings template and an optional data URL. The
 * navbar renders as soon as its template arrives and the main HTML once the whole batch completes.
 * "#SetFont" URLs store their fragment parameters in the web cache at SETTINGS_PATH, re-seed the
 * environment from there and ask views to drop their caches. init seeds the environment from
 * stored settings, or from config defaults when nothing is stored.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FontSettingsView;

import java.util.HashMap;

import org.telvono.JSONObject;

@TroposphereController
public class FontSettingsController extends AsynchronousController<FontSettingsView> {
	/**
	 * Cache key written by processUrl and read back by updateEnvironment.
	 */
	public final static String SETTINGS_PATH = "http://localstorage/clinad/settings/font";

	public FontSettingsController(NavigationManager navManager) {
		super(navManager, "application/x-font-settings+json");
	}

	@Override
	protected void createView() {
		view = new FontSettingsView(this);
		view.showIndicator();
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		boolean success;
		super.handleJump(response);
		if (!isResponseValid(response)) {
			success = false;
		} else if (useCachedViewForResponse(response)) {
			success = true;
		} else {
			checkLink(response);
			requestResources();
			manager.getLayoutManager().setMainView(view);
			success = true;
		}
		return success;
	}

	/**
	 * Called from handleJump. Called when response is not cached yet. Must
	 * download all additional resources at this point.
	 */
	private void requestResources() {
		String template_url;

		// Without a nav_bar template the navbar is hidden; otherwise its height comes from a dp
		// string converted to pixels before its template is queued.
		template_url = (String) Utils.getFromMap("subviews.nav_bar.template_url", resources);
		if (template_url == null) {
			view.hideNavbar();
		} else {
			String height = (String) Utils.getFromMap("subviews.nav_bar.height", resources);
			view.getNavbar().getLayoutParams().height = Utils.dpxString2px(height);
			// Relative template URLs are resolved against the URL of the current response.
			template_url = Utils.realUrl(template_url, baseUrl);
			addAsynchronousRequest(template_url, "navbar");
		}

		template_url = resources.searchString("subviews.settings.template_url");
		template_url = Utils.realUrl(template_url, baseUrl);
		// The friendly name "main" is what renderMainView reads once the batch completes.
		addAsynchronousRequest(template_url, "main");

		template_url = resources.searchString("subviews.settings.data_url");
		if (template_url != null) { // data_url is optional
			template_url = Utils.realUrl(template_url, baseUrl);
			addAsynchronousRequest(template_url, "data");
		}

		downloadAdditionalResources();
	}

	protected void renderNavigationBar(CacheResponse response) {
		String navbar_template = response.getStringValue();
		JSONObject ctx = resources.searchJSONObject("subviews.nav_bar.data");
		// The navbar is rendered with the nav_bar data object as its template context.
		String html = renderTemplate(navbar_template, ctx);
		view.getNavbar().loadDataWithBaseUrl(baseLocation, html);
	}

	@Override
	synchronized protected void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);
		// Only the navbar renders early; the main view waits for the whole batch.
		if (isFriendlyNameOfUrl("navbar", response.getURL())) {
			renderNavigationBar(response);
		}
	}
	

	@Override
	protected synchronized void resourcesDownloaded() {
		super.resourcesDownloaded();
		renderMainView();
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		view = null;
		resources = null;
		baseUrl = null;
		baseLocation = null;
	}

	@Override
	public void init() throws Exception {
		updateEnvironment();
	}

	protected void renderMainView() {
		String template = (String) getAsyncState("main").value;
		// Rendered with a null context, so the downloaded "data" response is not passed in here.
		String html = renderTemplate(template, null);
		view.getHtml().loadDataWithBaseUrl(baseLocation, html);
	}
	
	private void updateEnvironment() {
		JSONObject font = null; 
		CacheResponse stored = WebCache.getInstance().get(SETTINGS_PATH);
		// Status 200 means settings were stored by processUrl; any other status falls back to
		// config defaults wrapped as {"font": defaults}.
		if (stored.getStatusCode() == 200) {
			font = stored.getResources();
		}
		if (font == null) {
			JSONObject default_settings = (JSONObject) Utils.getFromMap(
					getAddress("default_settings"), Config.getAsMap());
			font = new JSONObject();
			font.put("font", default_settings);
		}
		
		JSONObject settings = (JSONObject) Environment.getInstance().get("settings");
		if (settings == null) {
			settings = new JSONObject();
		}
		// putAll merges top-level keys, so the whole "font" object is replaced while other keys in
		// settings are kept.
		settings.putAll(font);
		
		Environment.getInstance().put("settings", settings);
	}
	
	@Override
	public void processUrl(String url) {
		if (url.contains("#SetFont")){
			// Parameters are parsed from the last '#' onward; an empty result leaves storage and
			// the environment untouched.
			HashMap<String, String> params = Utils.parseParameters(url.substring(url.lastIndexOf('#')));
			
			if (!params.isEmpty()) {
				// Only the exact string "true" counts as serif; any other value, or no is_serif
				// key, stores false.
				boolean isSerif = params.containsKey("is_serif") && 
							params.get("is_serif").equals("true");
				JSONObject font = new JSONObject(params);
				font.put("is_serif", isSerif);
				JSONObject settings = new JSONObject();
				settings.put("font", font);
				
				byte[] data = settings.toString().getBytes();
				// Stored with no headers at the fixed local path, so updateEnvironment finds it
				// with status 200.
				WebCache.put(SETTINGS_PATH, (HashMap) null, data);
				
				// Re-read from the cache so the environment matches exactly what was just stored.
				updateEnvironment();
				
				NotificationCenter.postNotification("app.invalidate_view_caches", settings);
			}
		} else {
			// URLs without "#SetFont" get the default handling.
			super.processUrl(url);
		}
	}
}
