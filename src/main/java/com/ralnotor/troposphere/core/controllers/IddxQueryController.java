/*
 * Drives a disease-query screen. On each jump it sets up the view and title, then queues a
 * database download and, when the view wants them, styling images described in the response's
 * resource JSON. Once every download has ended, resourcesDownloaded runs saveDB on its own thread.
 * saveDB writes the database to disk, or reuses the stored copy when the server etag matches the
 * one kept in shared preferences, and openDB swaps in a query model over that file. requestFailed
 * lets a database copy saved earlier stand in when the download fails.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IddxQueryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class IddxQueryController extends AsynchronousController<View> {

	/**
	 * Replaced only inside the synchronized openDB; later models reuse the first model's adapter.
	 */
	private IddxQueryModel model;
	private IddxQueryView iddxQueryView;
	/**
	 * Location of the last jump response; jumpToDisease resolves disease URLs against it.
	 */
	private String baseUrl;
	/**
	 * Format string given the disease id in jumpToDisease; set from the resources in handleJump,
	 * so it is null before the first jump.
	 */
	private String diseaseUrlTemplate;
	/**
	 * Shared-preferences file that holds the etag of the database stored on disk.
	 */
	private static final String PREFERENCE_NAME = "iddx.preferences";

	public IddxQueryController(NavigationManager manager) {
		super(manager, "application/x-iddx-query+json");
	}

	@Override
	protected void createView() {
		iddxQueryView = new IddxQueryView(this);
		view = iddxQueryView.getView();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);

		// A rejected link returns false before any download is queued or the view is touched.
		if (!checkLink(response)) {
			return false;
		}

		diseaseUrlTemplate = (String) resources.get("disease_url_template");
		iddxQueryView.processUrl(response.getURL());
		NotificationCenter
				.postNotification("nav_bar.set_title", "title", iddxQueryView.getTitle());

		baseUrl = response.getLocation();
		// The database URL may be relative and is resolved against the response location.
		String databaseUrl = Utils.realUrl((String) resources.get("database_url"),
				response.getLocation());
		iddxQueryView.setCriteriaNames(resources);
		manager.getLayoutManager().setMainView(iddxQueryView.getView());
		// Queued under the friendly name "db_url", which both requestFailed and saveDB look up.
		addAsynchronousRequest(databaseUrl, "db_url", new JSONObject("no_process", true));
		// Without image resources the loading indicator is hidden here; otherwise
		// resourcesDownloaded hides it after the images arrive.
		if (iddxQueryView.shouldLoadResources()) {
			gatherUrls(response.getLocation());
		} else {
			iddxQueryView.getView().hideIndicator();
		}
		// Starts the queued requests, so every addAsynchronousRequest above must come before it.
		downloadAdditionalResources();
		return true;
	}

	private void gatherUrls(String baseUrl) {

		String friendlyName;

		// Each key of "bar" holds an array of alternative URLs; one is picked and resolved against
		// baseUrl, and the bare key becomes the friendly name.
		JSONObject barResources = resources.getJSONObject("bar");
		Iterator<String> keys = barResources.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String url = Utils.getAlternativeResourceUrl(barResources.getJSONArray(key), baseUrl);
			addAsynchronousRequest(url, key, barResources);
		}

		barResources.put("fill_mode", "ninepatch");

		// Pane backgrounds and navbar images are fetched only on tablets.
		if (Utils.isTablet()) {
			JSONObject tabletBackground = resources.getJSONObject("tablet_pane_background");
			tabletBackground.put("fill_mode", "ninepatch");

			String url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("left"),
					baseUrl);
			addAsynchronousRequest(url, "tablet_pane_background.left", tabletBackground);

			url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("right"), baseUrl);
			addAsynchronousRequest(url, "tablet_pane_background.right", tabletBackground);

			JSONObject navbar = resources.getJSONObject("navbar");
			navbar.put("fill_mode", "ninepatch");

			url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("background"), baseUrl);
			addAsynchronousRequest(url, "navbar.background", navbar);

			url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("back"), baseUrl);
			addAsynchronousRequest(url, "navbar.back", navbar);

		}

		friendlyName = "search_criteria";
		JSONObject searchCriteria = resources.getJSONObject(friendlyName);

		keys = searchCriteria.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = searchCriteria.get(key);
			// Only array values name images; other values in search_criteria are skipped.
			if (value instanceof JSONArray) {
				JSONArray array = searchCriteria.getJSONArray(key);
				String url = Utils.getAlternativeResourceUrl(array, baseUrl);

				JSONObject params = new JSONObject();
				params.put(key, array);
				String fillMode = "ninepatch";
				// The list background is tiled and the two icons are drawn unscaled; every other
				// criteria image is nine-patch.
				if (key.equals("table_list_background")) {
					fillMode = "tile";
				} else if (key.equals("criteria_selected_icon")
						|| key.equals("disclosure_icon")) {
					fillMode = "none";
				}

				params.put("fill_mode", fillMode);
				// The friendly name is prefixed with the section, e.g.
				// "search_criteria.disclosure_icon".
				addAsynchronousRequest(url, String.format("%s.%s", friendlyName, key), params);
			}

		}

		friendlyName = "results";

		JSONObject results = resources.getJSONObject(friendlyName);

		keys = results.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = results.get(key);
			// Every non-string value in results is read as an array; the images are tiled except
			// "disclosure", which is drawn unscaled.
			if (!(value instanceof String)) {
				JSONArray array = results.getJSONArray(key);
				String url = Utils.getAlternativeResourceUrl(array, baseUrl);
				JSONObject params = new JSONObject();
				params.put(key, array);
				String fillMode = "tile";
				if (key.equals("disclosure")) {
					fillMode = "none";
				}

				params.put("fill_mode", fillMode);
				addAsynchronousRequest(url, String.format("%s.%s", friendlyName, key), params);
			}
		}

	}

	@Override
	public void requestFailed(CacheResponse response) {
		String url = response.getURL();
		// Only the first friendly name mapped to the failed URL is checked.
		if (urlToFriendlyNames.get(url).get(0).equals("db_url")) {
			// A previously downloaded database is still usable
			String dbName = url.substring(url.lastIndexOf('/') + 1);
			File db = new File(Utils.getOldDatabaseDir() + dbName);
			if (db.exists()) {
				// Counted as finished, so saveDB opens the older copy.
				requestFinished(response);
				return;
			}
		}
		// Any other failure, or a database with no stored copy, takes the normal failure path.
		super.requestFailed(response);
	}

	private void saveDB() {
		// Null when no "db_url" request was queued for this jump.
		AsyncState state = getAsyncState("db_url");
		if (state != null) {
			CacheResponse response = state.response;
			// Status 200 means fresh data arrived, which is either written to disk or matched
			// against the stored copy by etag.
			if (response != null && response.getStatusCode() == 200) {
				try {
					String url = response.getURL();
					String dbName = url.substring(url.lastIndexOf('/') + 1);
					File db = new File(Utils.getOldDatabaseDir() + dbName);
					String responseEtag = response.getHeader("etag");
					// Saved also after a first download, so a later one with the same etag keeps the file.
					String etag = responseEtag == null ? "" : responseEtag;
					// The stored file is reused only when it exists, the server sent an etag and
					// it equals the saved one; e.g. saved "abc" and received "abc" opens the file
					// unchanged, while a missing response etag always rewrites it.
					if (db.exists()) {
						if (responseEtag != null) {
							if (etag.equals(getEtag())) {
								openDB(db.getAbsolutePath());
								return;
							}
						}
					}
					// The old file is removed first so the new download fully replaces it.
					if (db.exists()) {
						db.delete();
					}
					db.createNewFile();
					FileOutputStream out = new FileOutputStream(db);
					try {
						out.write(response.getData());
						out.flush();
					} finally {
						try {
							out.close();
						} catch (IOException e) {
							// ignore
						}
					}
					// The etag is saved only after the write and open succeed, so a failed write
					// leaves the old etag and the next download rewrites the file.
					openDB(db.getAbsolutePath());
					saveEtag(etag);
				} catch (IOException e) {
					// A disk error is reported as a synthetic response with status 599.
					manager.getErrorHandler().showError(new CacheResponse(null, null, 599));
				}
			} else if (response != null && !response.isValid()) {
				// The download failed; requestFailed found the older copy on disk.
				String url = response.getURL();
				// Opens the same file path that requestFailed found on disk.
				openDB(new File(Utils.getOldDatabaseDir() + url.substring(url.lastIndexOf('/') + 1)).getAbsolutePath());
			}
		}
	}

	private void saveEtag(String etag) {
		SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		// apply() stores the value without waiting for the disk write.
		prefs.edit().putString("etag", etag).apply();
	}

	private String getEtag() {
		return TroposphereActivity.getActivity()
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("etag", "");
	}

	/**
	 * Synchronized because saveDB calls it from a background thread.
	 */
	private synchronized void openDB(String path) {
		final IddxQueryModel old = model;
		if (model == null) {
			model = new IddxQueryModel(path);
		} else {
			BaseAdapter adapter = model.getAdapter();
			// The new model keeps the existing adapter so any list bound to it stays attached; the
			// invalidation is posted because adapter notifications must happen on the UI thread.
			model = new IddxQueryModel(path, adapter);

			TroposphereActivity.handler.post(new Runnable() {

				@Override
				public void run() {
					model.getAdapter().notifyDataSetInvalidated();
				}
			});

		}

		if (iddxQueryView != null) {
			// The view can be null when openDB runs before createView.
			iddxQueryView.setQueryModel(model);
		}
		if (old != null) {
			// Closed on the UI thread after the view has taken the new model.
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					old.close();
				}
			});
		}
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		final IddxQueryView iddxView = iddxQueryView;
		if (iddxView.shouldLoadResources()) {
			iddxView.resourcesDownloaded();
			iddxView.getView().hideIndicator();
		}

		// The file write and database open run off the calling thread.
		new Thread() {
			@Override
			public void run() {
				saveDB();
			}
		}.start();
	}

	public void jumpToDisease(int diseaseId) {
		// E.g. a template "disease/%d.html" with id 42 gives "disease/42.html", resolved against
		// baseUrl; handleJump must have run first.
		String url = String.format(diseaseUrlTemplate, diseaseId);
		processUrl(Utils.realUrl(url, baseUrl));
	}

}
