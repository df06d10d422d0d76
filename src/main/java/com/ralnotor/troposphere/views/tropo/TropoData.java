/*
 * Loads and renders the content of one Tropo column. The content comes from inline html or
 * template values, from URLs for html, a template or data, and from data entries prefixed ref:
 * whose values are downloaded. The first load goes through the controller: each URL is registered
 * as an asynchronous request under a per-instance friendly name, and its value is read back from
 * the controller's async state. A refresh instead issues its own CacheRequests, collects the
 * responses here, and re-renders the column once every request has answered. renderHtml returns
 * literal HTML or the template filled with the data context.
 */
package com.ralnotor.troposphere.views.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

import org.telvono.JSONObject;

class TropoData extends WebCache.AsyncRequestAdapter {
  private static final String[] RESOURCE_TYPES = { "template_url", "html_url", "data_url" };
  private static final String DATA = "data";
  private static final String HTML = "html";
  private static final String HTML_URL = "html_url";
  private static final String DATA_URL = "data_url";
  private static final String TEMPLATE_URL = "template_url";
  private static final String TEMPLATE = "template";
  private static final String REF_PREFIX = "ref:";
  /**
   * A shared counter gives each instance its own id, so two columns with the same keys get
   * different friendly names.
   */
  private static int nextId = 0;
  private TropoController mController;
  private JSONObject mContext;
  private TropoCol mCol;

  private String mTemplate;
  private String mHtml;
  private JSONObject mColumnData;
  private ArrayList<CacheRequest> mRequests;
  private ArrayList<CacheResponse> mResponses;
  private int id = nextId++;

  TropoData(TropoCol col, JSONObject data) {
    mCol = col;
    mColumnData = data;
    mController = col.getController();

    requestAdditionalResources();
  }

  private void requestAdditionalResources() {
    for (String type : RESOURCE_TYPES) {
      requestResource(type);
    }

    JSONObject dataConfig = mColumnData.optJSONObject(DATA);

    if (dataConfig != null) {
      for (String key : dataConfig.keySet()) {
        if (key.startsWith(REF_PREFIX)) {
          // A data entry such as "ref:user" is passed to getUrl as the path "data.ref:user".
          String subKey = DATA + '.' + key;
          requestResource(subKey);
        }
      }
    }
  }

  private void requestResource(String key) {
    String url = mColumnData.getUrl(key, mController.getBaseUrl());
    if (url != null) {
      // With id 3 and key "data.ref:user" the name is "3_data.ref:user". The TropoView maps that
      // name back to this column.
      String name = friendlyName(key);
      mCol.getTropoView().mapFriendlyNameToColumn(name, mCol);
      mController.addAsynchronousRequest(url, name);
    }
  }

  boolean hasAdditionalResources() {
    for (String type : RESOURCE_TYPES) {
      if (hasUrl(type)) {
        return true;
      }
    }
    JSONObject dataConfig = mColumnData.optJSONObject(DATA);

    if (dataConfig != null) {
      for (String key : dataConfig.keySet()) {
        if (key.startsWith(REF_PREFIX)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasUrl(String type) {
    String url = mColumnData.getUrl(type, mController.getBaseUrl());
    return url != null;
  }

  private String friendlyName(String key) {
    return Utils.format("%d_%s", id, key);
  }

  void onDataDownloaded() {
    // Later checks override earlier ones. A downloaded html_url beats inline html, and a
    // downloaded template_url beats an inline template.
    if (mColumnData.has(HTML)) {
      mHtml = mColumnData.getString(HTML);
    }

    if (mColumnData.has(HTML_URL)) {
      mHtml = (String) value(HTML_URL);
    }

    if (mColumnData.has(TEMPLATE)) {
      mTemplate = mColumnData.getString(TEMPLATE);
    }

    if (mColumnData.has(TEMPLATE_URL)) {
      mTemplate = (String) value(TEMPLATE_URL);
    }

    if (mColumnData.has(DATA_URL)) {
      mContext = (JSONObject) value(DATA_URL);
    }

    // A data block replaces any context taken from data_url. Each ref: key adds its downloaded
    // value under the key without the prefix, so "ref:user" becomes "user".
    JSONObject dataConfig = mColumnData.optJSONObject(DATA);
    if (dataConfig != null) {
      mContext = new JSONObject(dataConfig);
      for (String key : dataConfig.keySet()) {
        if (key.startsWith(REF_PREFIX)) {
          String subKey = DATA + '.' + key;
          Object resource = value(subKey);
          key = key.substring(REF_PREFIX.length());

          mContext.put(key, resource);
        }
      }
    }
  }

  private Object value(String key) {
    // During a refresh the value comes from the response whose URL matches, or is null if that
    // request has not answered. Otherwise the controller's async state from the first load is
    // used.
    if (mResponses != null) {
      String url = mColumnData.getUrl(key, mController.getBaseUrl());

      for (CacheResponse response : mResponses) {
        if (response.getURL().equals(url)) {
          return response.value;
        }
      }

      return null;
    } else {
      AsynchronousController.AsyncState state = mController.getAsyncState(friendlyName(key));
      return state != null ? state.value : null;
    }
  }

  String renderHtml() {
    // Literal or downloaded HTML takes precedence over a template.
    if (mHtml != null) {
      return mHtml;
    }

    if (mTemplate == null) {
      return null;
    }

    return mController.renderTemplate(mTemplate, mContext);
  }

  void setHistoryUrl(String url) {
    // Only one URL is replaced, the first present in the order data_url, html_url, template_url.
    if (mColumnData.has(DATA_URL)) {
      mColumnData.put(DATA_URL, url);
    } else if (mColumnData.has(HTML_URL)) {
      mColumnData.put(HTML_URL, url);
    } else if (mColumnData.has(TEMPLATE_URL)) {
      mColumnData.put(TEMPLATE_URL, url);
    }
  }

  void refresh(boolean allow304) {
    // Any refresh still in flight is cancelled before a new one starts.
    clearRequests();
    mResponses = new ArrayList<CacheResponse>();
    mRequests = new ArrayList<CacheRequest>();

    for (String type : RESOURCE_TYPES) {
      refreshResource(type, allow304);
    }

    JSONObject dataConfig = mColumnData.optJSONObject(DATA);
    if (dataConfig != null) {
      for (String key : dataConfig.keySet()) {
        if (key.startsWith(REF_PREFIX)) {
          String subKey = DATA + '.' + key;
          refreshResource(subKey, allow304);
        }
      }
    }

    // Requests run only after all of them are queued, so mRequests.size() is final before
    // requestFinished compares counts.
    for (CacheRequest request : mRequests) {
      request.execute();
    }

  }

  private void refreshResource(String key, boolean allow304) {
    String url = mColumnData.getUrl(key, mController.getBaseUrl());
    if (url != null) {
      CacheRequest request = new CacheRequest(url, this);
      // 304 answers are allowed only here; requestFinished counts only status 200 as new content.
      if (allow304) {
        request.addRequestHeader("Cache-Control", "max-age=30");
        request.setAllow304(true);
      }
      mRequests.add(request);
    }
  }

  @Override
  public void requestFinished(CacheResponse response) {
    mResponses.add(response);

    // The refresh is complete when every queued request has answered.
    if (mResponses.size() == mRequests.size()) {
      boolean needsRendering = false;

      for (CacheResponse aResponse : mResponses) {
        // If every answer is a 304, the data is left as it was and the column re-renders from the
        // values it already holds.
        boolean isResponseNot304 = (aResponse.getStatusCode() == 200);
        needsRendering |= isResponseNot304;
      }

      if (needsRendering) {
        onDataDownloaded();
        renderHtml();
      }
      stopRefreshing();
      mCol.render();
      // Clearing drops both lists, so value() falls back to the controller's async state
      // afterwards.
      clearRequests();
    }
  }

  @Override
  public void requestFailed(CacheResponse response) {
    // Failed responses are not added to mResponses. The error ends the refresh: the indicator
    // stops and the other requests are cancelled.
    mCol.renderError(response);
    stopRefreshing();
    clearRequests();
  }

  private void stopRefreshing() {
    // The HtmlView's parent is a SwipeRefreshLayout only when pull-to-refresh wrapped it. The
    // indicator, if any, wraps that layout, not the HtmlView.
    if (mCol.getHtmlView().getParent() instanceof SwipeRefreshLayout) {
      SwipeRefreshLayout swipe = (SwipeRefreshLayout) mCol.getHtmlView().getParent();
      swipe.setRefreshing(false);
    }
  }

  private void clearRequests() {
    if (mRequests != null) {
      for (CacheRequest cacheRequest : mRequests) {
        cacheRequest.cancel();
      }

      mRequests = null;
      mResponses = null;
    }
  }

  String getBaseUrl() {
    String baseUrl = mCol.getController().getBaseUrl();

    // Relative links in the rendered page resolve against html_url when one is set.
    if (mColumnData.has(HTML_URL)) {
      baseUrl = mColumnData.getUrl(HTML_URL, baseUrl);
    }

    return baseUrl;
  }
}
