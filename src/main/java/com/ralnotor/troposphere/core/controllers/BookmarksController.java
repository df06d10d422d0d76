/*
 * Keeps the user's bookmarks in local storage and renders them as an HTML list built from a
 * downloaded template. The stored list holds URLs relative to the configured bookmark base URL,
 * while the list cached in memory and published in the environment holds resolved URLs. Add,
 * delete and toggle arrive as notifications or actions and act on the page recorded from the
 * latest metadata or URL change. Each change writes storage, clears the cached list and reloads
 * it. On app launch, stored URLs are rewritten through a versioned conversion map whenever the
 * saved version differs from the project version.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BookmarksView;

import java.util.List;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController(mimeType = "application/x-bookmarks-list+json", preferences = "bookmarks")
public class BookmarksController extends BaseController<BookmarksView> {

    /**
     * Preferences key holding the project version the stored bookmarks were last converted to;
     * "0.0" is assumed when absent.
     */
    private static final String PREFERENCES_KEY = "bookmarks_version";

    /**
     * When true, every change to the stored list is also pushed to the device data manager.
     */
    private boolean sendToDeviceData;
    private String defaultTitle;
    private String bookmarksBaseUrl;
    /**
     * In-memory list with resolved URLs; null means it must be reloaded from storage by
     * getBookmarks.
     */
    private JSONArray bookmarks;

    /**
     * Current page URL with the bookmark base URL removed, set by update and used by the add,
     * delete and toggle paths.
     */
    private String currentUrl;
    private String currentTitle;

    public BookmarksController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        sendToDeviceData = Config.opt(getAddress("send_to_device_data"), false);
        defaultTitle = Config.getString(getAddress("lang.unnamed_bookmark_title"));
        bookmarksBaseUrl = Config.getURL(getAddress("base_url"));
        // Loads and publishes the list before any device data is sent.
        getBookmarks();
        if (sendToDeviceData) {
            // Clears the "bookmarked_urls" entry on the device before the full stored list is sent
            // below.
            DeviceDataManager.getInstance().send(new JSONObject("bookmarked_urls", null));
            updateDeviceDataManager(null);
        }
    }

    @Override
    protected void createView() {
        view = new BookmarksView(this);
        // The navigation bar and its resources are used only when the controller is shown modally.
        if (manager.getLayoutManager().isModalMode()) {
            view.findViewById(R.id.navbar).setVisibility(View.VISIBLE);
            view.setResources(mResources, this);
        } else {
            view.findViewById(R.id.navbar).setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleResources() {
        JSONArray bookmarks = getBookmarks();
        for (int i = 0; i < bookmarks.size(); ++i) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            String url = bookmark.optString("data_url", null);
            if (url != null) {
                url = Utils.realUrl(url, baseUrl);
                addAsynchronousRequest(url, String.format("bookmark_data_%s", url));
            }
        }

        String url = mResources.searchString("subviews.list_view.template_url");
        url = Utils.realUrl(url, baseUrl);
        addAsynchronousRequest(url, "template", null);

        if (LayoutManager.isTransitionModal(mJumpState)) {
            JSONObject image = mResources.searchJSONObject("subviews.nav_bar.background_image");
            url = Utils.getAlternativeResourceUrl(image, "url", baseUrl);
            if (url != null) {
                addAsynchronousRequest(url, "subviews.nav_bar.background_image", image);
            }
            image = mResources.searchJSONObject("subviews.nav_bar.done_button_image_normal");
            url = Utils.getAlternativeResourceUrl(image, "url", baseUrl);
            if (url != null) {
                addAsynchronousRequest(url, "subviews.nav_bar.done_button_image_normal", image);
            }
            image = mResources.searchJSONObject("subviews.nav_bar.done_button_image_pressed");
            url = Utils.getAlternativeResourceUrl(image, "url", baseUrl);
            if (url != null) {
                addAsynchronousRequest(url, "subviews.nav_bar.done_button_image_pressed", image);
            }
        }

        downloadAdditionalResources();
    }

    @Override
    public void handleMetadata(JSONObject meta, String url) {
        // In modal mode the metadata belongs to this list, not to a page the user could bookmark,
        // so the current page is left unchanged.
        if (!manager.getLayoutManager().isModalMode()) {
            update(url, meta);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderHtml();
    }

    private void renderHtml() {
        // The view is null after cancelDownloadingResources; nothing is rendered then.
        if (view != null) {
            AsynchronousController.AsyncState state = getAsyncState("template");
            String template = (String) state.value;

            // Fetched data for each bookmark is merged into the cached bookmark object itself, so
            // it stays in the list published to the environment until the cache is cleared.
            JSONArray bookmarks = getBookmarks();
            int length = bookmarks.size();
            for (int i = 0; i < length; ++i) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                String url = bookmark.optString("data_url", null);
                if (url != null) {
                    url = Utils.realUrl(url, baseUrl);
                    AsynchronousController.AsyncState asyncState = getAsyncState(String.format("bookmark_data_%s", url));
                    if (asyncState != null && asyncState.value instanceof JSONObject) {
                        JSONObject data = (JSONObject) asyncState.value;
                        bookmark.putAll(data);
                    }
                }
            }

            // The template receives an object with a single "bookmarks" key, and the page's base
            // URL is the one the template was served from.
            JSONObject resources = new JSONObject("bookmarks", bookmarks);
            String html = renderTemplate(template, resources);
            view.getHtmlView().loadDataWithBaseUrl(state.response.getURL(), html);
        }
    }

    @NotificationMethod(messages = "bookmark.add")
    public void addBookmark() {
        addBookmark(currentUrl, currentTitle, null);
    }

    private void addBookmark(String url, String title, JSONObject data) {
        JSONArray bookmarks = getStoredBookmarks();

        // Stored URLs are relative: the URL is resolved against the bookmark base URL and every
        // occurrence of that base is then removed from it.
        String relativeUrl = Utils.realUrl(url, bookmarksBaseUrl).replace(bookmarksBaseUrl, "");
        boolean isUnique = true;

        // Duplicates are matched against the stored relative URLs; a duplicate is not added, but
        // storage is still rewritten and device data is still sent.
        List<JSONObject> bookmarksList = bookmarks.toJSONList();
        for (JSONObject bookmark : bookmarksList) {
            String bookmarkUrl = bookmark.optString("url", null);
            if (bookmarkUrl != null && bookmarkUrl.equals(relativeUrl)) {
                isUnique = false;
                break;
            }
        }

        if (isUnique) {
            JSONObject toNotification;
            boolean silent = false;
            JSONObject bookmark;
            if (data == null) {
                bookmark = new JSONObject();
            } else {
                bookmark = new JSONObject(data);
                silent = bookmark.optBoolean("silent", false);
                bookmark.remove("source");
                bookmark.remove("silent");
            }
            bookmark.put("url", relativeUrl);
            bookmark.put("title", title);
            bookmark.put("version", Utils.getProjectVersion());
            // New bookmarks go to the front of the list.
            bookmarks.add(0, bookmark);
            Environment.env.put("is_bookmarked", true);
            if (!silent) {
                if (data == null) {
                    toNotification = new JSONObject();
                } else {
                    toNotification = new JSONObject(data);
                }
                toNotification.put("url", url);
                toNotification.put("title", title);
                // The page callback runs only on the UI thread and only while a view exists.
                if (view != null && Utils.isUiThread()) {
                    view.getHtmlView().loadUrl(String.format("javascript:bookmark_added(%s)", toNotification.toString()));
                }
                // The notification carries the URL as given, not the relative stored form.
                NotificationCenter.postNotification("bookmark.added", toNotification);

                String action = Utils.createActionUrl("hud", "show", new JSONObject("text", Config.getString(getAddress("lang.label.bookmark_added_message")), "image", "add_bookmark"));
                manager.handleUrl(action);
            }
            invalidateViewCaches();
            // Clears the cache so the reload at the end picks up the new entry.
            this.bookmarks = null;
        }
        updateDeviceDataManager(bookmarks);
        storeBookmarks(bookmarks);
        getBookmarks();
    }

    private JSONArray getStoredBookmarks() {
        byte[] data = Localstorage.get("http://localstorage/user/bookmarks");
        // Missing or empty storage yields an empty list rather than a parse of empty text.
        return (data == null || data.length == 0) ? new JSONArray() : new JSONArray(new String(data));
    }

    private void storeBookmarks(JSONArray bookmarks) {
        Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes());
    }

    /**
     * A null argument means the list is read from storage here; an empty list is sent as null, so
     * the device sees no list instead of an empty one.
     */
    private void updateDeviceDataManager(JSONArray bookmarks) {
        if (sendToDeviceData) {
            byte[] data = Localstorage.get("http://localstorage/user/bookmarks");
            if (bookmarks == null) {
                if (data != null && data.length > 0) {
                    bookmarks = new JSONArray(new String(data));
                }
            } else if (bookmarks.length() == 0) {
                bookmarks = null;
            }
            DeviceDataManager.getInstance().send(new JSONObject("bookmarks", bookmarks));
        }
    }

    @NotificationMethod(messages = "bookmark.delete")
    public void deleteBookmark() {
        deleteBookmark(currentUrl, true, false);
    }

    public void deleteBookmark(String url, boolean updateUi, boolean silent) {
        // Filled only if a matching bookmark is found; otherwise the notification carries an empty
        // object.
        JSONObject deletedBookmark = new JSONObject();
        JSONArray bookmarks = getStoredBookmarks();
        String realUrl = Utils.realUrl(url, bookmarksBaseUrl);
        for (JSONObject bookmark: bookmarks.toJSONList()) {
            String bookmarkUrl = bookmark.getUrl("url", bookmarksBaseUrl);
            if (bookmarkUrl != null && bookmarkUrl.equals(realUrl)) {
                deletedBookmark.putAll(bookmark);
                // The deleted bookmark's stored URL is encoded before it goes into the page
                // callback and the notification.
                deletedBookmark.put("url", Utils.encode(bookmark.getString("url")));
                bookmarks.remove(bookmark);
                if (!silent && view != null && Utils.isUiThread()) {
                    String js = String.format("bookmark_deleted(%s)", deletedBookmark.toString());
                    view.getHtmlView().loadUrl("javascript:" + js);
                }
                break;
            }
        }

        // The cached list is cleaned as well, so a render before the reload below no longer shows
        // the deleted entry.
        JSONArray cached = getBookmarks();
        for (JSONObject bookmark: cached.toJSONList()) {
            if (bookmark.optString("url").equals(realUrl)) {
                cached.remove(bookmark);
                break;
            }
        }

        updateDeviceDataManager(bookmarks);
        // Clears the cache before isBookmarked runs, so that check reloads from the updated
        // storage.
        this.bookmarks = null;
        Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes());
        Environment.env.put("is_bookmarked", isBookmarked());
        if (!silent) {
            NotificationCenter.postNotification("bookmark.deleted", deletedBookmark);
            String action = Utils.createActionUrl("hud", "show", new JSONObject("text", Config.getString(getAddress("lang.label.bookmark_deleted_message")), "image", "delete_bookmark"));
            manager.handleUrl(action);
        }
        // Re-renders the cached list, which no longer holds the deleted entry.
        if (updateUi) {
            renderHtml();
        }
        invalidateViewCaches();
        getBookmarks();
    }

    private boolean isBookmarked() {
        // Compares resolved URLs: the cached list stores them resolved, and currentUrl is resolved
        // here against the same base.
        boolean bookmarked = false;
        JSONArray bookmarks = getBookmarks();
        if (bookmarks != null) {
            String realUrl = Utils.realUrl(currentUrl, bookmarksBaseUrl);
            for (JSONObject bookmark : bookmarks.toJSONList()) {
                String bookmarkUrl = bookmark.optString("url", null);
                if (bookmarkUrl != null && bookmarkUrl.equals(realUrl)) {
                    bookmarked = true;
                    break;
                }
            }
        }
        return bookmarked;
    }

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void convertBookmarks() {
        String currentVersion = getCurrentVersion();
        if (!currentVersion.equals(Utils.getProjectVersion())) {
            String url = (String) Config.opt(getAddress("conversion_map_url"));
            if (url != null) {
                CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        convertBookmarks(response);
                    }
                });
                WebCache.getInstance().get(request);
            }
        }
    }

    private void convertBookmarks(CacheResponse conversionResponse) {
        String projectVersion = Utils.getProjectVersion();
        JSONArray bookmarks = getStoredBookmarks();
        JSONObject map = conversionResponse.getJSONResources();

        // Each bookmark is converted with the map for its own version, missing versions counting
        // as "0.0", and is then stamped with the current project version. A URL absent from the
        // map is kept unchanged.
        for (int i = 0; i < bookmarks.length(); ++i) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            String bookmarkUrl = bookmark.optString("url");
            if (bookmarkUrl != null) {
                String version = bookmark.optString("version", "0.0");
                JSONObject conversionMap = getConversionMap(version, map);
                bookmark.put("version", projectVersion);
                if (conversionMap != null) {
                    bookmarkUrl = conversionMap.optString(bookmarkUrl);
                    if (bookmarkUrl != null) {
                        bookmark.put("url", bookmarkUrl);
                    }
                }
            }
        }

        storeBookmarks(bookmarks);
        // The cached list is read again from storage, as after an add.
        this.bookmarks = null;
        getBookmarks();
        // The version is saved only after the converted list is stored.
        saveCurrentVersion(projectVersion);
    }

    /**
     * Map keys are "major.minor" versions. An exact match wins; otherwise the smallest key above
     * the bookmark's version is used. For version "1.2" and keys "1.0", "1.5" and "2.0", "1.0" is
     * lower, "1.5" becomes closest and "2.0" does not replace it, so the "1.5" map is returned. If
     * no key matches or is higher, null is returned; a key that is not a valid version throws.
     */
    private JSONObject getConversionMap(String version, JSONObject map) {
        String minSuitableEntry = null;

        MajorMinor currentVersion = new MajorMinor(version);
        MajorMinor closestVersion = null;

        for (String entry : map.keySet()) {
            MajorMinor entryVersion = new MajorMinor(entry);
            if (entryVersion.isEqual(currentVersion)) {
                minSuitableEntry = entry;
                break;
            }
            if (entryVersion.isGreater(currentVersion)) {
                if (closestVersion == null || closestVersion.isGreater(entryVersion)) {
                    minSuitableEntry = entry;
                    closestVersion = entryVersion;
                }
            }
        }

        return minSuitableEntry == null ? null : map.getJSONObject(minSuitableEntry);
    }

    private String getCurrentVersion() {
        SharedPreferences prefs = prefs();
        return prefs.getString(PREFERENCES_KEY, "0.0");
    }

    private void saveCurrentVersion(String version) {
        SharedPreferences prefs = prefs();
        prefs.edit().putString(PREFERENCES_KEY, version).apply();
    }

    /**
     * Returns the cached list or reloads it from storage, resolving every stored URL against the
     * bookmark base URL; a bookmark without a URL is given the resolved empty string. Each reload
     * also republishes the list as "list" under "bookmarks" in the environment.
     */
    private JSONArray getBookmarks() {
        if (bookmarks != null) {
            return bookmarks;
        }
        byte[] data = Localstorage.get("http://localstorage/user/bookmarks");
        if (data != null && data.length > 0) {
            bookmarks = new JSONArray(new String(data));
            int length = bookmarks.length();
            for (int i = 0; i < length; ++i) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                String bookmarkUrl = bookmark.optString("url", "");
                bookmarkUrl = Utils.realUrl(bookmarkUrl, bookmarksBaseUrl);
                bookmark.put("url", bookmarkUrl);
            }
        } else {
            bookmarks = new JSONArray();
        }
        JSONObject env = Environment.env.optJSONObject("bookmarks");
        if (env == null) {
            env = new JSONObject();
            Environment.env.put("bookmarks", env);
        }
        env.put("list", bookmarks);
        return bookmarks;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // The cached list is dropped only when a view existed; without one the cache is kept.
        if (view != null) {
            view = null;
            bookmarks = null;
        }
    }

    private void update(String url, JSONObject meta) {
        // Only the base URL is removed; a URL outside the base is kept whole.
        currentUrl = url.replace(bookmarksBaseUrl, "");
        Environment.env.put("is_bookmarked", isBookmarked());
        // The title falls back from "bookmark_name" to "title" to the configured default; metadata
        // with only a "title" of "News" gives "News".
        currentTitle = meta.optString("bookmark_name", null);
        if (currentTitle == null) {
            currentTitle = meta.optString("title", null);
        }
        if (currentTitle == null) {
            currentTitle = defaultTitle;
        }
    }

    @NotificationMethod(messages = "bookmark.change_url")
    public void onChangeUrl(NotificationCenter.AppMessage message) {
        String url = (String) message.extra.get("bookmark_url");
        JSONObject meta = (JSONObject) message.extra.get("meta");
        update(url, meta);
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener callback) {
        // For "add", the params become the bookmark's extra fields. "delete" never re-renders the
        // list. "toggle" acts on the current page. Other actions answer NOT_FOUND.
        switch (action) {
            case "add":
                String url = params.optString("url", currentUrl);
                String title = params.optString("title", currentTitle);
                addBookmark(url, title, params);
                break;
            case "delete":
                url = params.optString("url", currentUrl);
                deleteBookmark(url, false, params.optBoolean("silent", false));
                break;
            case "toggle":
                if (isBookmarked()) {
                    deleteBookmark(currentUrl, false, false);
                } else {
                    addBookmark();
                }
                break;
            default:
                CacheResponse.NOT_FOUND.notifyListener(callback);
                return;
        }
        CacheResponse.OK.notifyListener(callback);
    }

    /**
     * Version parsed from exactly two dot-separated integers, such as "1.10"; any other form
     * throws IllegalStateException. Comparison is numeric, so "1.10" is greater than "1.9".
     */
    private class MajorMinor {
        private int major;
        private int minor;

        MajorMinor(String majorMinor) {
            String[] split = majorMinor.split("\\.");
            if (split.length != 2) {
                throw new IllegalStateException("Incorrect version: " + majorMinor);
            }
            try {
                major = Integer.parseInt(split[0]);
                minor = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Incorrect version: " + majorMinor);
            }
        }

        boolean isGreater(MajorMinor other) {
            return major > other.major || (major == other.major && minor > other.minor);
        }

        boolean isEqual(MajorMinor other) {
            return major == other.major && minor == other.minor;
        }
    }
}
