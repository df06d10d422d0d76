/*
 * Adds pull-to-refresh to a BaseController view. When online, onRefresh starts the spinner, sets
 * refreshing, queues mainUrl and downloads the queued requests again; while refreshing,
 * requestFailed sends failures into requestFinished instead of the base handling. When offline,
 * NoInternetTask holds the spinner off the main thread for whatever is left of MIN_REFRESH_TIME,
 * then calls completeRefresh and shows the no-connection message.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A controller whose view refreshes by pulling it down. A refresh requests mainUrl again under the
 * friendly name "main" and ends in resourcesDownloaded.
 */
public class PullToRefreshController<T extends View> extends BaseController<T> {
    /** The status code whose error title tells that there is no connection. */
    private static final int NO_CONNECTION = 450;
    /** The spinner shows at least this long, also when there is nothing to load. */
    private static final long MIN_REFRESH_TIME = 1000;

    protected String pathPrefix;
    /** The address a refresh loads again. */
    protected String mainUrl;
    protected Map<String, String> urlToEtag = new HashMap<String, String>();
    /**
     * Set at each refresh start; NoInternetTask measures the minimum spinner time from it.
     */
    protected long refreshStartTime;
    /**
     * True from an online refresh start until completeRefresh; it decides which path requestFailed
     * takes.
     */
    protected boolean refreshing;

    public PullToRefreshController(NavigationManager manager) {
        super(manager);
    }

    public PullToRefreshController(NavigationManager manager, String contentType) {
        super(manager, contentType);
    }

    /** Lets the layout start refreshes of this controller's view. */
    protected void embededPullToRefreshView(SwipeRefreshLayout layout) {
        layout.setEnabled(true);
    }

    protected void onRefresh(SwipeRefreshLayout layout) {
        refreshStartTime = System.currentTimeMillis();
        layout.setRefreshing(true);
        if (Utils.isInternetAvailable()) {
            refreshing = true;
            // mainUrl is queued under the name "main" before the queued requests are downloaded.
            addAsynchronousRequest(mainUrl, "main");
            refreshResources();
        } else {
            new NoInternetTask().execute(layout);
        }
    }

    /** A failed refresh still ends in resourcesDownloaded, its failed response in the state. */
    @Override
    public void requestFailed(CacheResponse response) {
        if (refreshing) {
            requestFinished(response);
        } else {
            super.requestFailed(response);
        }
    }

    /** Downloads the queued requests again. */
    public void refreshResources() {
        downloadAdditionalResources();
    }

    /** Stops the spinner. */
    protected void completeRefresh(SwipeRefreshLayout layout) {
        // Clearing the flag sends later failures back to the base requestFailed.
        refreshing = false;
        layout.setRefreshing(false);
    }

    /** Keeps the spinner up for the minimum time, then stops it and says there is no connection. */
    protected class NoInternetTask extends AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {
        @Override
        protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... layouts) {
            // Sleeps only the remainder: a refresh that started 300 ms ago sleeps 700 ms; after
            // more than 1000 ms, max yields 0 and there is no sleep.
            SystemClock.sleep(Math.max(0, refreshStartTime + MIN_REFRESH_TIME - System.currentTimeMillis()));
            return layouts[0];
        }

        @Override
        protected void onPostExecute(SwipeRefreshLayout layout) {
            // onPostExecute runs on the main thread, so the layout and the message are changed
            // there.
            completeRefresh(layout);
            manager.getLayoutManager().showHudMessage(null, getErrorTitle(NO_CONNECTION));
        }
    }
}
