/*
 * Builds one column of a Tropo layout. Its content is an HtmlView, optionally with an ad. That
 * view is wrapped in a SwipeRefreshLayout and then a loading indicator, and the outermost view can
 * get a border. mView tracks the outermost wrapper, and that wrapper is what the TropoView adds
 * and measures. A TropoData made in the constructor fetches and renders the content. A named
 * column can be the jump target of another column: it loads the URLs that column hands over, and
 * keeps its last URL and scroll position in the TropoView's jump state.
 */
package com.ralnotor.troposphere.views.tropo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.telvono.JSONObject;

public final class TropoCol implements HtmlView.JumpTarget {
  private final JSONObject mColumnData;
  private HtmlView htmlView;
  private TropoView mTropoView;
  private TropoSize mHeight;
  private TropoSize mWidth;
  private String mName;
  private String mTarget;
  private TropoData mTropoData;

  private View mView;

  TropoCol(TropoView view, TropoSize height, JSONObject columnData) {
    mTropoView = view;
    mColumnData = columnData;
    mHeight = height;
    // A missing width falls back to "*", the same default TropoRow uses for height.
    mWidth = new TropoSize(columnData.optString("width", "*"));
    // TropoData is built before parseData because the pull-to-refresh and indicator checks ask it
    // whether anything will be downloaded. It also needs mTropoView already set so it can reach
    // the controller.
    mTropoData = new TropoData(this, columnData);

    parseData();
  }

  TropoView getTropoView() {
    return mTropoView;
  }

  private void parseData() {
    String type = (String) mColumnData.get("type");
    // A missing type is taken as a web view; any other type is rejected.
    if (type != null && !type.equals("webview")) {
      throw new IllegalArgumentException("Unable to create Tropo subview of type: " + type);
    }

    // Order matters. The swipe layout holds the HtmlView directly, the indicator wraps whatever
    // mView is by then, and the border and padding go on the outermost view.
    createHtmlView();
    addAdView();
    createPullToRefreshContainer();
    createActivityIndicator();
    addBorder();

    // The target names another column; jumpToUrl looks it up through the TropoView each time it is
    // called.
    mTarget = mColumnData.optString("target", null);
    if (mTarget != null) {
      htmlView.setJumpTarget(this);
    }


    // Registering the name lets other columns find this one as their jump target.
    mName = mColumnData.optString("name", null);
    if (mName != null) {
      mTropoView.addTarget(mName, this);
    }

    ViewGroup.LayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    mTropoView.addView(mView, layoutParams);
  }

  private void createActivityIndicator() {
    if (isIndicatorAllowed()) {
      FrameLoadingIndicator container = new FrameLoadingIndicator(mTropoView.getContext());
      container.showIndicator();
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      container.addView(mView, layoutParams);
      htmlView.setIndicator(container);
      mView = container;
    }
  }

  private boolean isIndicatorAllowed() {
    // A column with no URLs and no ref: data entries gets no indicator, since nothing will be
    // downloaded.
    return mColumnData.optBoolean("activity_indicator") && mTropoData.hasAdditionalResources();
  }

  private void createPullToRefreshContainer() {
    if (isPullToRefreshAllowed()) {
      SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(mTropoView.getContext());
      // The tag lets TropoController.onRefresh find this column from the layout.
      swipeRefreshLayout.setTag(this);
      mView = swipeRefreshLayout;
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      swipeRefreshLayout.addView(htmlView, layoutParams);
      mTropoView.setSwipeRefreshLayout(swipeRefreshLayout);
    }
  }

  private boolean isPullToRefreshAllowed() {
    return mColumnData.optBoolean("pull_to_refresh") && mTropoData.hasAdditionalResources();
  }

  private void addAdView() {
    JSONObject adData = mColumnData.optJSONObject("ad");
    if (adData != null) {
      String position = (String) Utils.getFromMap("position", adData);
      TropoController controller = mTropoView.getController();
      // The controller's screen-level "ad" metadata is merged with the column's ad block before
      // the container is built.
      Utils.merge(adData, controller.getAdMetadata());
      htmlView.addAd(new AdContainer(controller, controller.manager.getAdHandler(), adData),
          position);
    }
  }

  private void createHtmlView() {
    htmlView = new HtmlView(mTropoView.getController());
    mView = htmlView;
    htmlView.addJavascriptInterface(mTropoView, "locationSaver");
    htmlView.setScrollEnabled(mColumnData.optBoolean("scrollable", true));

    String name = (String) mColumnData.get("name");
    JSONObject jumpState = mTropoView.getJumpState();

    // Reads what jumpToUrl records: it stores last_url under the target column's name in this same
    // jump state. A stored URL is written into the column data in place of the configured one.
    String lastUrl = jumpState.searchString(name + ".last_url");
    if (lastUrl != null) {
      mTropoData.setHistoryUrl(lastUrl);
    }

    int scroll = jumpState.searchInt(name + ".scroll_position", 0);

    // Zero, the default when nothing was saved, skips the restore.
    if (scroll > 0) {
      htmlView.setScrollToRestore(scroll);
    }

  }

  private void addBorder() {
    int borderWidth = mColumnData.optInt("border_width");
    // border_width is given in dp; a missing or zero value draws no border.
    if (borderWidth != 0) {
      borderWidth = Utils.dp2px(borderWidth);
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(Color.TRANSPARENT);
      shape.setStroke(borderWidth, Color.BLACK);
      Utils.setBackground(mView, shape);
      // Padding equal to the stroke width keeps the content inside the border.
      mView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

  }

  public View getView() {
    return mView;
  }

  public HtmlView getHtmlView() {
    return htmlView;
  }

  public boolean jumpToUrl(String url) {
    boolean didJump = false;
    if (!url.startsWith("http://troposphere")) {
      TropoCol jumpTarget = mTropoView.getJumpTarget(mTarget);
      if (jumpTarget != null) {
        JSONObject jumpState = mTropoView.getJumpState();
        // The entry is created on the first jump, so createHtmlView can later find
        // <target>.last_url.
        JSONObject oldValues = jumpState.optJSONObject(mTarget);
        if (oldValues == null) {
          oldValues = new JSONObject();
          jumpState.put(mTarget, oldValues);
        }

        oldValues.put("last_url", url);
        jumpTarget.getHtmlView().clearView();
        jumpTarget.setHistoryUrl(url);
        // Passing false sends the request without the max-age header and without allowing a 304.
        jumpTarget.refresh(false);

        didJump = true;
      }
    }

    return didJump;
  }

  private void setHistoryUrl(String url) {
    mTropoData.setHistoryUrl(url);
  }

  void render() {
    String html = mTropoData.renderHtml();

    // Nothing is loaded while neither html nor a template is available.
    if (html != null) {
      String relativeURLBase = mTropoData.getBaseUrl();
      htmlView.loadDataWithBaseUrl(relativeURLBase, html);
    }
  }

  void onDataDownloaded() {
    mTropoData.onDataDownloaded();
  }

  void renderError(CacheResponse response) {
    Controller controller = getController();
    String messageHtml = controller.getErrorString(response, false);
    htmlView.loadDataWithBaseUrl(controller.getErrorBaseUrl(), messageHtml);
  }

  public String getName() {
    return mName;
  }

  public void refresh() {
    refresh(true);
  }

  public void refresh(boolean allow304) {
    mTropoData.refresh(allow304);
  }

  int measure() {
    // Both sizes must already be resolved. The return value is the area, so a 200 by 300 px column
    // returns 60000.
    int w = View.MeasureSpec.makeMeasureSpec(mWidth.getSize(), View.MeasureSpec.EXACTLY);
    int h = View.MeasureSpec.makeMeasureSpec(mHeight.getSize(), View.MeasureSpec.EXACTLY);

    mView.measure(w, h);

    return mWidth.getSize() * mHeight.getSize();
  }

  public TropoSize getWidth() {
    return mWidth;
  }
  
  public TropoController getController() {
    return mTropoView.getController();
  }
}
