/*
 * Drives page navigation. start builds the configured controllers and opens the first URL;
 * handleUrl either runs an action URL through WebCache or loads a page, and jump offers each
 * loaded page to all controllers. Pages load in parallel through WebCache, but the loading queue
 * releases their results strictly in request order, so a slow page is never overtaken by one asked
 * for later. history holds the main-view pages; back drops the last entry and reloads the one
 * before it with back set, so that page is not added a second time. Modal state is shared with
 * LayoutManager through modalJump and isModalMode.
 */
package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ConfigUtils;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import org.telvono.JSONObject;

/**
 * Creates the controllers the config lists and moves between pages. The config's "controllers"
 * array names config sections; each section's "class" is the controller's class and the section
 * its config block. Each controller is the action handler of its lower-cased name. A page goes
 * to every controller; the first that takes it shows it. Pages shown as the main view make up
 * the history that back returns through; modal pages stay out of it.
 */
public class NavigationManager implements BackHandler, ActionHandler {

    /** The reply channel of an action; it may be null. */
    public interface ActionRequestListener extends WebCache.AsyncRequestListener {
    }

    /**
     * Prefix of action URLs; URLs that start with it never enter the history.
     */
    private static final String ACTION_URL = "http://troposphere/";

    /** A page in the history: its URL and the state its controllers keep for it. */
    private static final class Page {
        final String url;
        /**
         * The same object is attached to the response on every load of the page, back included, so
         * what controllers put into it is there again later.
         */
        final JSONObject state = new JSONObject();

        Page(String url) {
            this.url = url;
        }
    }

    public final TroposphereActivity activity;
    private final LayoutManager layoutManager;
    /**
     * Kept in the config's order, which decides the taker when several controllers accept a page.
     */
    private final ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();
    private final ArrayList<Page> history = new ArrayList<Page>();
    /**
     * The controller showing the main view; it has its downloads stopped when another controller
     * takes the main view.
     */
    private Controller<?> current;
    /**
     * One slot per requested page, in request order; a slot stays empty until that page's load
     * ends.
     */
    private final ArrayDeque<Runnable[]> loading = new ArrayDeque<Runnable[]>();

    public NavigationManager(TroposphereActivity activity) {
        this.activity = activity;
        layoutManager = new LayoutManager(activity);
        addActionHandler("history", this);
        addActionHandler("layoutmanager", layoutManager);
        NotificationCenter.bind(this);
    }

    /**
     * Creates the configured controllers, then opens the config's first_jump_url. A controller
     * whose class or init fails is logged and left out.
     */
    public void start() {
        for (Object section : Config.getArray("controllers")) {
            // The cast is made outside the try, so the array must hold only section names.
            String name = (String) section;
            try {
                // The class needs a public constructor that takes a NavigationManager.
                Controller<?> controller = (Controller<?>) Class.forName(Config.getString(Config.getPath(name, "class")))
                        .getConstructor(NavigationManager.class).newInstance(this);
                // The name is set before config values and init, so both can rely on it.
                controller.name = name;
                ConfigUtils.initConfigValues(controller, controller, controller.getConfigFields());
                controller.init();
                addActionHandler(name.toLowerCase(Locale.ROOT), controller);
                NotificationCenter.bind(controller);
                // Added only when every step above has succeeded, so only such controllers receive
                // pages and metadata.
                controllers.add(controller);
            } catch (Exception e) {
                Logger.error("Controller " + name + " not created", e);
            }
        }
        // Opened as a main page, not as a modal.
        handleUrl(Config.getURL("first_jump_url"));
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public ErrorHandler getErrorHandler() {
        return layoutManager;
    }

    /** The service that fills ad slots (AdContainer); no ad service is part of this app. */
    public Object getAdHandler() {
        return null;
    }

    /** Registers the handler of the action URLs http://troposphere/&lt;name&gt;/... */
    public void addActionHandler(String name, ActionHandler handler) {
        WebCache.getInstance().addActionHandler(name, handler);
    }

    public void handleUrl(String url) {
        handleUrl(url, false);
    }

    /** Opens a page, as a modal when modal is true, or runs an action URL. */
    public void handleUrl(String url, boolean modal) {
        if (url.startsWith(ACTION_URL)) {
            // Nothing here waits for the result; the reply goes to a plain adapter.
            WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter()));
        } else {
            Page page = new Page(url);
            if (modal) {
                // Same shape as the transition.modal entry that LayoutManager.isTransitionModal
                // reads.
                page.state.put("transition", new JSONObject("modal", true));
            }
            open(page, false);
        }
    }

    /** Pages load side by side but are shown in the order they were asked for. */
    private void open(final Page page, final boolean back) {
        // A one-element array is a slot the callbacks can fill later.
        final Runnable[] arrived = new Runnable[1];
        loading.add(arrived);
        WebCache.getInstance().get(new CacheRequest(page.url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(final CacheResponse response) {
                // Controllers read and write the page's state through the response.
                response.state = page.state;
                show(arrived, new Runnable() {
                    @Override
                    public void run() {
                        jump(response, page, back);
                    }
                });
            }

            @Override
            public void requestFailed(final CacheResponse response) {
                show(arrived, new Runnable() {
                    @Override
                    public void run() {
                        showError(response, page, back);
                    }
                });
            }
        }));
    }

    /** Keeps what arrived for a page, then shows the pages at the head of the queue that have arrived. */
    private void show(Runnable[] slot, Runnable arrival) {
        slot[0] = arrival;
        // For example, pages A, B and C are asked for; if C and then B arrive first, nothing runs
        // because A's slot is still empty; when A arrives, A, B and C run in that order.
        while (!loading.isEmpty() && loading.peek()[0] != null) {
            loading.poll()[0].run();
        }
    }

    /**
     * Hands the page to every controller. A page for the main view first closes the modal; the
     * previous main controller leaves its page once another one has taken the new page.
     */
    private void jump(CacheResponse response, Page page, boolean back) {
        // A page is modal if its state says so or if any modal controller accepts it.
        boolean modal = LayoutManager.isTransitionModal(response.state);
        for (Controller<?> controller : controllers) {
            modal |= controller.modal && controller.isResponseValid(response);
        }
        if (!modal) {
            // A main page closes the modal at once, not with a fade, before the page replaces it.
            layoutManager.clearModal();
        }
        // Set only while the controllers handle the jump, so isModalMode is true for them during
        // it.
        layoutManager.modalJump = modal;
        Controller<?> taker = null;
        for (Controller<?> controller : controllers) {
            // Every controller gets handleJump, even after one has taken the page; only the first
            // that returns true becomes the taker.
            if (controller.handleJump(response) && taker == null) {
                taker = controller;
            }
        }
        layoutManager.modalJump = false;
        if (taker == null) {
            // 415: no controller shows this content type.
            response.setErrorStatusCode(415);
            showError(response, page, back);
            return;
        }
        // Checked after the jump, when modalJump is false again: it is true only if a modal is
        // open now, and then current and the history stay as they were.
        if (!layoutManager.isModalMode()) {
            if (current != null && current != taker) {
                current.cancelDownloadingResources();
            }
            current = taker;
            if (!back) {
                // On back the page is already the last history entry.
                history.add(page);
            }
        }
        // Every controller gets the taker's metadata, or an empty object, not only the taker.
        handleMetadata(taker.metadata != null ? taker.metadata : new JSONObject(), response.getURL());
    }

    /** Shows the error in place of the page; it takes the page's place in the history, so back leaves it. */
    private void showError(CacheResponse response, Page page, boolean back) {
        if (!back) {
            history.add(page);
        }
        layoutManager.showError(response);
    }

    /** Hands a page's metadata to every controller. */
    public void handleMetadata(JSONObject metadata, String url) {
        for (Controller<?> controller : controllers) {
            controller.handleMetadata(metadata, url);
        }
    }

    /** Back closes the modal, else returns to the previous page; from the first page it ends the app. */
    @Override
    public void backPressed() {
        if (layoutManager.isModalMode()) {
            layoutManager.removeModal();
        } else {
            back();
        }
    }

    private void back() {
        // For example, with history [A, B, C], C is removed and B reloads with back true, leaving
        // [A, B].
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            // The page loads again through WebCache and reuses its state object.
            open(history.get(history.size() - 1), true);
        } else {
            activity.finish();
        }
    }

    /** Answers http://troposphere/history/back: closes any modal and returns to the previous page. */
    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, ActionRequestListener listener) {
        if (action.equals("back")) {
            // Unlike backPressed, this both closes any modal and goes back a page in one action.
            layoutManager.clearModal();
            back();
            CacheResponse.OK.notifyListener(listener);
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener);
        }
    }

    @NotificationMethod("app.invalidate_view_caches")
    public void invalidateViewCaches() {
        for (Controller<?> controller : controllers) {
            controller.invalidateViewCaches();
        }
    }
}
