/*
 * Lays out a grid of rows and columns described by JSON, sizes them from the promised space, and
 * keeps per-subview state for page navigation. parse must see a rows array before the first
 * measure, since the four paddings are only created there. onMeasure resolves the paddings,
 * guesses whether a keyboard is showing, and splits height among the rows before each column is
 * measured. onLayout then stacks the rows from the top and places each row's columns left to
 * right. Scroll positions and last URLs are written into the jump state object taken from the
 * controller, keyed by column name.
 */
package com.ralnotor.troposphere.views.tropo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class TropoView extends ViewGroup {

    /**
     * Fraction of the largest recorded height that caps the top padding while a keyboard is
     * showing; for example, a max of 1800 caps it at 90 px.
     */
    private float TOP_PADDING = 0.05f;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept in JSON order, which is the top-to-bottom order used by onLayout.
     */
    private final ArrayList<TropoRow> rows = new ArrayList<TropoRow>();

    private TropoSize paddingLeft;
    private TropoSize paddingTop;
    private TropoSize paddingRight;
    private TropoSize paddingBottom;
    /*
     * every jump target should be registered by subview name
     */
    private final HashMap<String, TropoCol> mTargets = new HashMap<String, TropoCol>();
    /*
     * friendly_name to TropoCol variable
     */
    private final HashMap<String, TropoCol> friendlyNameToCol = new HashMap<String, TropoCol>();
    /*
     * maps max height on different widths
     */
    private SparseIntArray maxHeight = new SparseIntArray(2);
    TropoController controller;
    /*
     * json data representing jump state of this perspective
     */
    private JSONObject state;
    /**
     * Reused by calculateMaxHeight on every measure pass.
     */
    private Rect r = new Rect();

    /**
     * Set in onMeasure and read in the following onLayout.
     */
    private boolean hasKeyboard;

    public TropoView(Context context) {
        super(context);

        // The Context must implement TropoController, or this cast throws ClassCastException.
        controller = (TropoController)context;
        // saveState and saveLocation write directly into the object returned here.
        state = controller.getJumpState();
    }

    public void parse(JSONObject data){
        JSONObject subviews = data.getJSONObject("subviews");
        JSONArray rowsData = subviews.optJSONArray("rows");
        if (rowsData != null) {
            /*
             * create paddings
             */
            paddingLeft = new TropoSize(data.searchString("paddings.left","0dpx"));
            paddingTop = new TropoSize(data.searchString("paddings.top","0dpx"));
            paddingRight = new TropoSize(data.searchString("paddings.right","0dpx"));
            paddingBottom = new TropoSize(data.searchString("paddings.bottom","0dpx"));
            /*
             * creates rows
             */
            int rowCount = rowsData.length();
            for (int rowId = 0; rowId < rowCount; rowId++) {
                JSONObject rowItem = rowsData.optJSONObject(rowId);
                // Entries that are not objects are skipped silently.
                if (rowItem != null) {
                    rows.add(new TropoRow(this, rowItem));
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int promisedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int promisedHeight = MeasureSpec.getSize(heightMeasureSpec);
        /*
         * calculate available width and height
         */
        int availableWidth = promisedWidth - paddingLeft.calculateSize(promisedWidth) - paddingRight.calculateSize(promisedWidth);
        int availableHeight = promisedHeight - paddingTop.calculateSize(promisedHeight) - paddingBottom.calculateSize(promisedHeight);
        // Reset on every pass so a stale keyboard guess never reaches onLayout.
        hasKeyboard = false;
        if (paddingTop.hasSize() || paddingBottom.hasSize()) {
            /*
             * track the maximum height seen for this width
             */
            int max = calculateMaxHeight(promisedWidth, promisedHeight);
            // A keyboard is assumed when the height differs from the largest height seen at this
            // width by more than the threshold; for example, 1800 recorded against 1000 promised
            // differs by 800.
            hasKeyboard = Math.abs(promisedHeight - maxHeight.get(promisedWidth)) >  Utils.KEYBOARD_VISIBILIT_TRESHOLD;
            if (hasKeyboard) {
                /*
                 * top padding, capped to a fraction of the maximum height
                 */
                int paddingTop = Math.min(this.paddingTop.calculateSize(promisedHeight), (int) (max * TOP_PADDING));
                /*
                 * get size of layout if we place it under padding
                 */
                int layoutHeight = max - paddingTop - paddingTop;
                // When the content does not fit below the capped padding, only the top padding is
                // subtracted, so the bottom padding is given up.
                if (paddingTop + layoutHeight > promisedHeight) {
                    /*
                     * this view can not cover entire screen, adjust top padding for best fit
                     */
                    availableHeight = promisedHeight - paddingTop;
                }
            }
        }
        // Rows receive their widths and heights here, before any column is measured.
        calculateDynamicSizes(availableWidth, availableHeight);
        int maxSize = 0;
        HtmlView biggestHtmlView = null;
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                /*
                 * measure column
                 */
                int size = col.measure();
                /*
                 * check if it is biggest measured html view
                 */
                HtmlView htmlView = col.getHtmlView();
                if (htmlView != null) {
                    // Every HtmlView is switched to a software layer first, then only the strictly
                    // largest one is reset to none; on a tie the first one found keeps that role.
                    htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    if (size > maxSize) {
                        maxSize = size;
                        biggestHtmlView = htmlView;
                    }
                }
            }
        }
        if (biggestHtmlView != null) {
            biggestHtmlView.setLayerType(View.LAYER_TYPE_NONE);
        }
        /*
         * set dimensions, it should match size promised to us
         */
        setMeasuredDimension(promisedWidth, promisedHeight);
    }


    /**
     * Fixed rows subtract their size from the height, and the remainder is split among stretchable
     * rows, with the last one taking any leftover; 1000 px over three rows gives 333, 333 and 334.
     * With no stretchable rows the second loop never divides.
     */
    private void calculateDynamicSizes(int availableWidth, int totalHeight) {
        int availableHeight = totalHeight;
        int stretchableViews = 0;
        for (TropoRow row : rows) {
            row.calculateWidth(availableWidth);
            if (row.isStretchable()) {
                stretchableViews++;
            } else {
                // Fixed heights resolve against the full height, not against what remains.
                int height = row.getHeight().calculateSize(totalHeight);
                availableHeight -= height;
            }
        }
        /*
         * now fill height to stretchable rows
         */
        for (TropoRow row : rows) {
            if (row.isStretchable()) {
                int height = availableHeight / stretchableViews;
                row.getHeight().fill(height);
                availableHeight -= height;
                stretchableViews--;
            }
        }
    }

    /**
     * Takes the largest of the promised height, the visible window frame and, when its shape
     * matches the orientation, the current view height. The result is remembered per width and
     * never shrinks.
     */
    private int calculateMaxHeight(int promisedWidth, int promisedHeight) {
        int max = promisedHeight;

        final View decorView = controller.getActivity().getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        max = Math.max(r.height(), max);

        // This skips a height left over from before a rotation.
        if (isSizeMatchingOrientation()) {
            max = Math.max(getHeight(), max);
        }

        // The -1 default makes the first measurement at a new width always get recorded.
        int prevMax = maxHeight.get(promisedWidth, -1);
        if (max > prevMax) {
            maxHeight.put(promisedWidth, max);
        } else {
            max = prevMax;
        }
        return max;
    }

    private boolean isSizeMatchingOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return getHeight() > getWidth();
        } else {
            return getHeight() < getWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int y = 0;
        // These are the sizes TropoSize computed during onMeasure.
        int padTop = paddingTop.getSize();
        int padLeft = paddingLeft.getSize();

        // The keyboard placement applies only when a bottom padding was resolved to a nonzero
        // size.
        if (hasKeyboard && paddingBottom.getSize() > 0) {
            /*
             * there is keyboard
             */
            Integer max = maxHeight.get(w);
            // Same cap as in onMeasure: the smaller of the top padding and TOP_PADDING of the
            // recorded max.
            y = Math.min(paddingTop.getSize(), (int) (max * TOP_PADDING));
            int layoutHeight = max - y - y;
            if (y + layoutHeight <= h) {
                /*
                 * center the layout vertically
                 */
                y = (h - layoutHeight) >> 1;
            }
        } else {
            y += padTop;
        }
        int x = padLeft;
        /*
         * layout every col in every row
         */
        for (TropoRow row : rows) {
            int startX = x;
            int height = row.getHeight().getSize();
            for (TropoCol col : row.getColumns()) {
                View v = col.getView();
                // Columns use their own measured sizes, but the next row starts after the row
                // height, not after the column heights.
                v.layout(startX, y, startX + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                startX += v.getMeasuredWidth();
            }
            y += height;
        }

    }

    /**
     * For each named column that holds an HtmlView, the scroll offset is stored under state[name].
     * The page is then asked to report its URL through saveLocation, which it does only when the
     * URL has a fragment, so last_url arrives later than scroll_position.
     */
    public void saveState() {
        if (state != null) {
            JSONObject localState = state;
            for (TropoRow row : rows) {
                for (TropoCol col : row.columns) {
                    String name = col.getName();
                    HtmlView htmlView = col.getHtmlView();
                    if (name != null && htmlView != null) {
                        JSONObject map = localState.optJSONObject(name);
                        if (map == null) {
                            map = new JSONObject();
                            localState.put(name, map);
                        }
                        map.put("scroll_position", htmlView.getScrollY());
                        htmlView.loadUrl(Utils.format("javascript:if(window.location.hash)window.locationSaver.saveLocation(window.location.href, '%s')", name));
                    }
                }
            }
        }
    }

    /**
     * Called from page JavaScript, which runs on a binder thread rather than the UI thread, and
     * creates the entry for a name on first use.
     */
    @JavascriptInterface
    public void saveLocation(String location, String name) {
        JSONObject map = state.optJSONObject(name);
        if (map == null) {
            map = new JSONObject();
            state.put(name, map);
        }
        map.put("last_url", location);
    }

    public void render() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                col.render();
            }
        }
    }

    public void setError(String friendlyName, CacheResponse response) {
        // Unknown friendly names are ignored.
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col != null) {
            col.renderError(response);
        }
    }

    void mapFriendlyNameToColumn(String friendlyName, TropoCol col) {
        // Mapping the same name again replaces the earlier column.
        friendlyNameToCol.put(friendlyName, col);
    }

    public void loadJavascript(String subview, String js) {
        TropoCol tropoCol = mTargets.get(subview);
        if (tropoCol != null) {
            // The call is prefixed with the javascript: scheme so that loadUrl runs the code
            // inside the current page.
            tropoCol.getHtmlView().loadUrl("javascript:" + js);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public JSONObject getJumpState() {
        return state;
    }

    public TropoController getController() {
        return controller;
    }

    public TropoCol getJumpTarget(String target) {
        return mTargets.get(target);
    }

    public void addTarget(String name, TropoCol tropoCol) {
        // A repeated name replaces the earlier target.
        mTargets.put(name, tropoCol);
    }

    public void onDataDownloaded() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                // Passes the download notice to every column in row order.
                col.onDataDownloaded();
            }
        }
    }

    public void renderSubview(String name) {
        TropoCol col = mTargets.get(name);
        // Only columns registered through addTarget can be rendered by name.
        if (col != null) {
            col.render();
        }
    }
}
