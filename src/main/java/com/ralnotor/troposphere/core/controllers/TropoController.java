/*
 * Drives a Tropo screen: it builds a TropoView from the loaded resources and renders it once the
 * count of finished downloads reaches the total, then hooks the view's swipe-refresh layout back
 * to itself. A failed download is reported to each named subview that asked for that URL. A
 * pull-to-refresh finds its column through the layout's tag and asks it to reload. Actions can
 * clear view caches, re-render subviews or run JavaScript in one subview.
 */
package com.ralnotor.troposphere.core.controllers;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.tropo.TropoCol;
import com.ralnotor.troposphere.views.tropo.TropoView;

import java.util.ArrayList;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController(mimeType = "application/x-tropo+json")
public class TropoController extends PullToRefreshController<TropoView>
    implements SwipeRefreshLayout.OnRefreshListener {
  public TropoController(NavigationManager manager) {
    super(manager);
    pathPrefix = "";
  }

  @Override
  protected void createView() {
    view = new TropoView(this);
    view.parse(mResources);
  }

  public JSONObject getAdMetadata() {
    return metadata == null ? null : metadata.optJSONObject("ad");
  }

  @Override
  public void requestFailed(CacheResponse response) {
    // A failure counts toward totalTasksCount too, so the last failing task can still start
    // resourcesDownloaded.
    finishedTasksCount++;
    // Names are looked up by the response's own URL, so this lookup must come before setUrl
    // replaces that URL with baseUrl.
    ArrayList<String> names = urlToFriendlyNames.get(response.getURL());
    response.setUrl(baseUrl);
    if (names != null) {
      for (String name : names) {
        view.setError(name, response);
      }
    }
    if (finishedTasksCount == totalTasksCount) {
      resourcesDownloaded();
    }
  }

  @Override
  protected void handleResources() {
    refreshResources();
  }

  @Override
  public void refreshResources() {
    // With no async states there is nothing left to fetch, so the view is filled and drawn at
    // once.
    if (asyncStates != null) {
      downloadAdditionalResources();
    } else {
      view.onDataDownloaded();
      view.render();
    }
  }

  @Override
  protected boolean isViewCacheEnabled() {
    return mResources.optBoolean("enable_view_caching");
  }

  @Override
  protected void destroyCachedView(TropoView view) {
    destroyView(view);
  }

  @Override
  protected void resourcesDownloaded() {
    super.resourcesDownloaded();
    // A swipe layout exists only when some column asked for pull_to_refresh and has downloadable
    // resources, so this can be null.
    if (view.getSwipeRefreshLayout() != null) {
      embededPullToRefreshView(view.getSwipeRefreshLayout());
      view.getSwipeRefreshLayout().setOnRefreshListener(this);
    }
    view.onDataDownloaded();
    view.render();
  }

  @Override
  public void onRefresh() {
    refreshStartTime = System.currentTimeMillis();
    view.getSwipeRefreshLayout().setRefreshing(true);
    if (Utils.isInternetAvailable()) {
      refreshing = true;
      // TropoCol sets itself as the layout's tag when it builds the container.
      TropoCol column = (TropoCol) view.getSwipeRefreshLayout().getTag();
      column.refresh();
    } else {
      new NoInternetTask().execute(view.getSwipeRefreshLayout());
    }
  }

  @Override
  public synchronized void cancelDownloadingResources() {
    super.cancelDownloadingResources();
    if (view != null) {
      view.saveState();
      // The view held by the view cache is kept for reuse. Any other view is destroyed along with
      // the resources it was parsed from.
      if (view != cachedView) {
        destroyView(view);
        mResources = null;
      }
      view = null;
    }
  }

  @Override
  public void handleAction(String command, JSONObject arguments, Object sessionTag,
      NavigationManager.ActionRequestListener listener) {
    switch (command) {
      case "invalidate_cache":
        invalidateViewCaches();
        break;

      case "refresh_subviews":
        if (view != null) {
          JSONArray names = arguments.optJSONArray("names");
          // A missing or empty names list re-renders the whole view instead.
          if (names != null && !names.isEmpty()) {
            for (Object name : names) {
              view.renderSubview((String) name);
            }
          } else {
            view.render();
          }
        }
        break;

      default:
        if (command.endsWith("/call_js")) {
          if (view != null) {
            // The subview name is the text before the first slash, so "left/call_js" runs the
            // script in "left".
            String viewName = command.substring(0, command.indexOf('/'));
            String js = arguments.optString("js");

            view.loadJavascript(viewName, js);
          }
        }
        break;
    }
  }
}
