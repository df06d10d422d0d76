/*
 * Supplies the default jump handling for controllers that have a content type. handleJump lets the
 * base class record the URL, then runs the onNewJump hook. Only for a valid response of its own
 * type does it stop the old downloads and then either reuse the cached view or take the page,
 * build the view, queue the resources and show it. Subclasses fill in createView and
 * handleResources, and this method fixes the order in which they are called.
 */
package com.ralnotor.troposphere.core;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;

/**
 * A controller that takes the pages of its content type by itself: it reuses the cached view or
 * builds one (createView), queues its resources (handleResources) and shows the view, as a modal
 * for modal controllers and modal transitions.
 */
public class BaseController<T extends View> extends AsynchronousController<T> {

    public BaseController(NavigationManager manager) {
        super(manager);
    }

    public BaseController(NavigationManager manager, String contentType) {
        super(manager, contentType);
    }

    /** With modal true every page of this controller opens as a modal. */
    public BaseController(NavigationManager manager, String contentType, boolean modal) {
        super(manager, contentType);
        // Set after the constructor chain, so it replaces the false that Controller starts with.
        this.modal = modal;
    }

    /**
     * A new page of this controller first drops the page it shows, so the view is built for the
     * new one.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        // Records the URL of the jump, which checkView later stores as cachedUrl.
        super.handleJump(response);
        onNewJump(response);
        if (!isResponseValid(response)) {
            return false;
        }
        // A controller that has never built a view has no earlier downloads to stop.
        if (view != null) {
            cancelDownloadingResources();
        }
        // A cached view for the same URL is shown as it is, without being rebuilt and without its
        // resources being queued again.
        if (!useCachedViewForResponse(response)) {
            checkLink(response);
            handleResources();
            // A subclass that builds its view only after this (SectionLeads) shows it itself.
            if (view != null) {
                show();
            }
        }
        return true;
    }

    /** Called on every jump, whatever its type. */
    protected void onNewJump(CacheResponse response) {
    }

    /** Runs after createView; queues the page's resources and starts their download. */
    protected void handleResources() {
    }
}
