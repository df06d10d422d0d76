/*
 * Holds the per-page state a controller keeps while it shows a page. takeJump copies the
 * response's parsed body, meta, state and URLs into fields, checkView builds the view through the
 * subclass's createView, and show hands the view to the LayoutManager. One view is cached together
 * with the URL it was built for, so a jump back to that URL reuses it, and building for another
 * URL drops the old one through destroyCachedView. The controller wraps the activity and clones
 * the inflater onto itself, so views it inflates get the controller as their Context.
 */
package com.ralnotor.troposphere.core;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.samskivert.mustache.Mustache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.telvono.JSONObject;

/**
 * A screen or service of the app, created by NavigationManager from the config block named
 * `name`. It is a Context over the activity, so views built with it carry the controller. Every
 * controller sees every jump (handleJump) and every page's metadata; the one whose content type
 * matches shows the page.
 */
public class Controller<T extends View> extends ContextWrapper implements ActionHandler {
    public final NavigationManager manager;
    protected T view;
    /** The view kept for reuse when the same URL is shown again (see useCachedViewForResponse). */
    protected T cachedView;
    /** The current page's parsed body; mResources is the same object. */
    protected JSONObject resources;
    protected JSONObject mResources;
    /** The current page's "meta" object, never null once a page is taken. */
    protected JSONObject metadata;
    /** The history state of the current page; jumpState is the same object. */
    protected JSONObject mJumpState;
    protected JSONObject jumpState;
    protected String baseUrl;
    /** The page's URL after redirects, the base for its relative links. */
    protected String baseLocation;
    /**
     * The runtime class's simple name, so each subclass gets its own by default.
     */
    protected String TAG = getClass().getSimpleName();
    protected int totalTasksCount;
    protected int finishedTasksCount;
    /**
     * Null until a subclass queues downloads; cancelDownloadingResources cancels them all and sets
     * this back to null.
     */
    protected ArrayList<CacheRequest> resourcesQueue;
    /**
     * The activity's main-thread handler, shared by all controllers.
     */
    protected final Handler mHandler = TroposphereActivity.handler;
    /** False holds a modal page back until the subclass calls startModalTransition. */
    protected boolean mStartModalTransitionImmediately = true;
    /** Pages of this controller always open as modals. */
    protected boolean modal;
    /** The config section of this controller, set by NavigationManager. */
    String name;
    private final String contentType;
    /**
     * The URL of the latest jump, of any type; checkView stores it together with the cached view.
     */
    private String jumpUrl;
    /**
     * The URL the cached view was built for, compared in useCachedViewForResponse.
     */
    private String cachedUrl;
    /**
     * Created on first use; see getSystemService.
     */
    private LayoutInflater inflater;

    public Controller(NavigationManager manager) {
        this(manager, null);
    }

    /**
     * A mimeType in the runtime class's @TroposphereController wins over contentType.
     */
    public Controller(NavigationManager manager, String contentType) {
        // manager.activity has to be set already when controllers are constructed, because it
        // becomes the base context.
        super(manager.activity);
        this.manager = manager;
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        // An empty mimeType counts as absent, so contentType is used; if both are null the
        // controller takes no pages, because isResponseValid needs a type.
        this.contentType = annotation != null && !annotation.mimeType().isEmpty() ? annotation.mimeType() : contentType;
    }

    /** Runs once after the config fields are filled, before the first jump. */
    protected void init() throws Exception {
    }

    /** Sees every jump; true when this controller now shows the page. */
    public boolean handleJump(CacheResponse response) {
        jumpUrl = response.getURL();
        // The base class only records the URL and never takes the page.
        return false;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag,
            NavigationManager.ActionRequestListener listener) {
        // Every action is answered with 404 unless a subclass overrides this; NOT_FOUND is not
        // 2xx, so the listener gets requestFailed.
        CacheResponse.NOT_FOUND.notifyListener(listener);
    }

    /** Sees the metadata of every page shown. */
    public void handleMetadata(JSONObject metadata, String url) {
    }

    /** A link tapped in one of this controller's views. */
    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    protected void createView() {
    }

    protected void checkView() {
        checkView(false);
    }

    /** Creates the view when there is none, or always with force; keeps it as cachedView when enabled. */
    protected void checkView(boolean force) {
        // With force, the view is rebuilt even when one already exists.
        if (force || view == null) {
            createView();
            if (isViewCacheEnabled()) {
                // The old cached view is destroyed only when it is not the view just built, so a
                // createView that keeps its view does not lose it.
                if (cachedView != null && cachedView != view) {
                    destroyCachedView(cachedView);
                }
                cachedView = view;
                // Example: after a jump to page A the new view is cached under A, and a later jump
                // back to A reuses it through useCachedViewForResponse.
                cachedUrl = jumpUrl;
            }
        }
    }

    /** True when the response is this controller's type; the page is then taken and its view exists. */
    protected boolean checkLink(CacheResponse response) {
        if (!isResponseValid(response)) {
            return false;
        }
        // The page is taken before checkView, so createView can already read the page's fields.
        takeJump(response);
        checkView();
        return true;
    }

    /** True for a successful response of this controller's content type (parameters ignored). */
    protected boolean isResponseValid(CacheResponse response) {
        String type = response.getContentType();
        // Example: a type of text/html; charset=utf-8 is cut to text/html and compared without
        // case; a null type on either side rejects the response.
        return contentType != null && type != null && response.isValid()
                && contentType.equalsIgnoreCase(type.split(";")[0].trim());
    }

    protected boolean isErrorResponse(CacheResponse response) {
        return !response.isValid();
    }

    /** Shows the cached view again when it was built for this URL. */
    protected boolean useCachedViewForResponse(CacheResponse response) {
        if (cachedView == null || !response.getURL().equals(cachedUrl)) {
            return false;
        }
        // The page's fields are taken again even though the view is reused, so metadata and state
        // follow the new response.
        takeJump(response);
        view = cachedView;
        show();
        onUseCachedView();
        return true;
    }

    /** Called instead of createView when the cached view is shown again. */
    protected void onUseCachedView() {
    }

    protected boolean isViewCacheEnabled() {
        return true;
    }

    /** Called for a cached view that is dropped while not on screen. */
    protected void destroyCachedView(T view) {
    }

    public void invalidateViewCaches() {
        T cached = cachedView;
        cachedView = null;
        // The view on screen is not destroyed even when it was the cached one; only its link to
        // the cache is dropped.
        if (cached != null && cached != view) {
            destroyCachedView(cached);
        }
    }

    /** Detaches the view and destroys the web views in it; it is never reused after this. */
    protected void destroyView(View view) {
        if (view == null) {
            return;
        }
        // The cache link is cleared first, so a destroyed view is never shown again from the
        // cache.
        if (view == cachedView) {
            cachedView = null;
        }
        LayoutManager.clearParentView(view);
        destroyWebViews(view);
    }

    private static void destroyWebViews(View view) {
        // Recurses through view groups, so web views nested at any depth are destroyed.
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                destroyWebViews(group.getChildAt(i));
            }
        }
    }

    /** Called when this controller's page is left: stops the downloads it started. */
    public synchronized void cancelDownloadingResources() {
        // Each cancel goes through CacheRequest.cancel, so every pending listener's onCancel runs
        // here, on this thread.
        if (resourcesQueue != null) {
            for (CacheRequest request : resourcesQueue) {
                request.cancel();
            }
            resourcesQueue = null;
        }
    }

    /** Shows the view as a modal for modal controllers and modal transitions, else as the main view. */
    void show() {
        LayoutManager layoutManager = manager.getLayoutManager();
        // A modal controller, or a jump whose state asks for a modal transition, opens as a modal;
        // mStartModalTransitionImmediately says whether the transition waits for the subclass.
        if (modal || LayoutManager.isTransitionModal(mJumpState)) {
            layoutManager.setModal(view, this, mStartModalTransitionImmediately);
        } else {
            layoutManager.setMainView(view);
        }
    }

    private void takeJump(CacheResponse response) {
        // Needs a response that has a body, because the meta lookup on the next line reads
        // resources straight away.
        resources = mResources = response.getResources();
        JSONObject meta = resources.optJSONObject("meta");
        // A missing meta is replaced by an empty object, so callers never have to check for null.
        metadata = meta != null ? meta : new JSONObject();
        mJumpState = jumpState = response.state;
        baseUrl = response.getURL();
        baseLocation = response.getLocation();
    }

    /** The absolute config path of relPath inside this controller's block. */
    public String getAddress(String relPath) {
        return Config.getPath(name, relPath);
    }

    /** The prefix of this controller's config paths, ending in ".". */
    public String getBasePath() {
        return getAddress("");
    }

    /** Renders a mustache template against Environment, overlaid with ctx (which may be null). */
    public String renderTemplate(String template, Map<String, ?> ctx) {
        // The environment is copied first so the overlay leaves it unchanged; keys in ctx replace
        // environment keys of the same name.
        HashMap<String, Object> context = new HashMap<String, Object>(Environment.getInstance());
        if (ctx != null) {
            context.putAll(ctx);
        }
        // Missing variables render as empty text instead of failing the render.
        return Mustache.compiler().defaultValue("").compile(template).execute(context);
    }

    /** Inflates a layout with this controller as the views' Context. */
    @SuppressWarnings("unchecked")
    protected T inflate(int layoutRes) {
        // The parent view supplies the layout params but the view is not attached (false), so show
        // decides where it goes.
        return (T) getLayoutInflater().inflate(layoutRes, getParentView(), false);
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Cloned once in this controller's context, so inflated views get the controller
                // as their Context, and the base context's inflater is left untouched.
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    /** Loads html into the web view, whose links then come to processUrl. */
    protected void loadData(String baseUrl, HtmlView html, String data) {
        // The controller is set before loading, so links in the new page already go to it.
        html.setController(this);
        html.loadDataWithBaseUrl(baseUrl, data);
    }

    /** Empties the web view before other content is rendered into it. */
    protected void clearData(HtmlView html) {
        html.loadDataWithBaseUrl(null, "");
    }

    /** The layout views are shown in; the root for inflating them. */
    public ViewGroup getParentView() {
        return manager.getLayoutManager().getMainLayout();
    }

    /** Shows the error on the main thread, whichever thread calls (a task's worker, say). */
    protected void showInErrorHandler(final CacheResponse response) {
        final ErrorHandler handler = manager.getErrorHandler();
        // Nothing is shown when the manager has no error handler.
        if (handler != null) {
            TroposphereActivity.getActivity().runOnUiThread(() -> handler.showError(response));
        }
    }

    public String getErrorString(CacheResponse response) {
        return getErrorString(response, true);
    }

    /** An error page for the response; with withLink it links the failed URL to try again. */
    public String getErrorString(CacheResponse response, boolean withLink) {
        // The title is HTML-escaped; a null title prints as the text null.
        String html = "<html><body><h3>" + TextUtils.htmlEncode(String.valueOf(getErrorTitle(response.getStatusCode()))) + "</h3>";
        if (withLink && response.getURL() != null) {
            // The URL is escaped before it goes into both the href and the link text, so quotes or
            // angle brackets in it do not break the markup.
            String url = TextUtils.htmlEncode(response.getURL());
            html += "<p><a href=\"" + url + "\">" + url + "</a></p>";
        }
        return html + "</body></html>";
    }

    public String getErrorBaseUrl() {
        return baseUrl;
    }

    /** The config text lang.error.http.&lt;code&gt;, else lang.error.http.other. */
    public static String getErrorTitle(int statusCode) {
        // opt gives null for a missing key, which selects the fallback; any stored value is turned
        // into text.
        Object title = Config.opt("lang.error.http." + statusCode);
        return title != null ? title.toString() : Config.getString("lang.error.http.other");
    }

    /** Hands the updater the stored body (null when none) and stores what it returns, if not null. */
    public static synchronized void resourcePut(String url, ResourceUpdater updater) {
        // Synchronized on the class, so two resourcePut calls cannot interleave their read and
        // write and lose one of the two updates.
        CacheResponse stored = WebCache.getInstance().get(url);
        // A failed load, such as a 404 for a missing localstorage entry, passes null to the
        // updater.
        byte[] body = updater.updateResource(stored.isValid() ? stored.getData() : null);
        if (body != null) {
            WebCache.put(url, null, body);
        }
    }

    public String getTag() {
        return TAG;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public JSONObject getJumpState() {
        return jumpState;
    }

    public TroposphereActivity getActivity() {
        return manager.activity;
    }

    /** The preferences file named by @TroposphereController(preferences). */
    public SharedPreferences prefs() {
        // Requires @TroposphereController on the runtime class, because its preferences name is
        // read without a check.
        return getSharedPreferences(getClass().getAnnotation(TroposphereController.class).preferences(), MODE_PRIVATE);
    }

    public boolean post(Runnable action) {
        // The action runs on the main thread, because mHandler uses the main looper.
        return mHandler.post(action);
    }

    public boolean postDelayed(Runnable action, long delay) {
        return mHandler.postDelayed(action, delay);
    }

    /** The fields NavigationManager fills from the config annotations. */
    protected Field[] getConfigFields() {
        // Returns only the fields declared by the runtime class itself, so fields inherited from
        // superclasses are not included.
        return getClass().getDeclaredFields();
    }
}
