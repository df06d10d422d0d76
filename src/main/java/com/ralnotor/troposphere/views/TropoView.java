/*
 * Lays out web-content panels in a grid of rows and columns described by a JSON map, and feeds
 * each panel its HTML. parse clears the previous layout, builds one TropoRow per row entry and one
 * TropoCol per column, creates the HtmlView and its wrapper views, then asks the controller for
 * each column's data and HTML URLs and renders whatever is already available. onMeasure and
 * onLayout turn percent, dpx and unspecified sizes into pixels, first for row heights and then for
 * column widths, and share the keyboard flag and the per-width maximum heights. Links aimed at a
 * named target column are loaded on a TargetHtmlLoader thread, and timestamp tokens on the view
 * and on each column let late results and errors be dropped. saveState and saveLocation write
 * scroll positions and last URLs into the history state that later parses read back.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.AsynchronousController.AsyncState;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@SuppressLint("InlinedApi")
public class TropoView extends ViewGroup
{
    /**
     * Rows in layout order; onMeasure and onLayout stack them top to bottom, and parse empties and
     * refills the list.
     */
    private final ArrayList<TropoRow>        rows;
    /**
     * Padding strings read from paddings.* in parse, such as "10%" or "12dpx"; left and right are
     * taken relative to width, top and bottom relative to height, and other forms count as zero.
     */
    private String                           paddingLeft;
    private String                           paddingTop;
    private String                           paddingRight;
    private String                           paddingBottom;
    /**
     * History state keyed by column name, each entry holding last_url and scroll_position;
     * createColumn reads it, while saveState, saveLocation and jump targets write it, so it must
     * be set through setHistoryState before a jump or saveLocation runs, since both use it
     * directly.
     */
    private JSONObject                       state;
    private AsynchronousController           controller;
    /**
     * Timestamp of the latest parse; every column created in that parse starts with it, and
     * showError only acts for columns still holding it.
     */
    private long                             token;
    /**
     * Set by the first showError after a parse, so the error handler is called at most once per
     * parse.
     */
    private boolean                          error;
    private JSONObject                       adMetadata;
    private SwipeRefreshLayout               swipeRefreshLayout;
    /**
     * Computed in onMeasure and reused by onLayout, so layout relies on measure having run for the
     * same bounds.
     */
    private boolean                          hasKeyboard;
    /**
     * Fraction of the largest recorded height that caps the top padding while the keyboard is
     * shown.
     */
    private float                            TOP_PADDING = 0.05f;
    /**
     * Largest height seen for each distinct width, used to tell when the offered height has
     * shrunk.
     */
    private SparseArray<Integer>             maxHeight   = new SparseArray<Integer>(2);
    /**
     * Reused for the visible display frame so measuring does not allocate a new rectangle.
     */
    private Rect                             r           = new Rect();

    /**
     * Columns by their name attribute, used for jump targets, renderSubview and loadJavascript; a
     * later column with the same name replaces the earlier one.
     */
    private final HashMap<String, TropoCol> targets;
    /**
     * Columns keyed by both their friendly names and their request URLs, filled by requestUrls so
     * controller callbacks can be mapped back to a column.
     */
    private final HashMap<String, TropoCol> friendlyNameToCol;
    
    /**
     * DPX goes through Utils.dp2px, PERCENT is a share of the available total, and UNSPECIFIED
     * yields -1 from getDimension so the item shares whatever the fixed sizes leave.
     */
    private enum UNIT
    {
        DPX, PERCENT, UNSPECIFIED;
    }
    
    /**
     * Holds one grid cell: its wrapper view and HtmlView, its JSON description, the URLs it needs
     * and whether it has shown content.
     */
    public static final class TropoCol
    {
        private final String name;
        private final View view;
        private final int width;
        private final UNIT unit;
        private final JSONObject map;
        private String historyUrl;
        private final String baseUrl;
        private final AsynchronousController controller;
        /**
         * Friendly names are the tropo[row][col] label plus _data or _html, used as keys for the
         * controller's async state.
         */
        private final String friendlyNameData;
        private final String friendlyNameHtml;
        /**
         * Pixel width from calculatePXWidth; -1 briefly while an unspecified width waits for its
         * share.
         */
        private int px;
        /**
         * Set once content or an error page is loaded; render(false) and renderError do nothing
         * afterwards.
         */
        private boolean rendered;
        private HtmlView htmlView;
        /**
         * Replaced with a new timestamp when a jump loads into this column, so older loaders and
         * view-level errors no longer match.
         */
        private long token;
        /**
         * Base URL handed to the HtmlView when HTML is loaded; getHtmlUrl updates it.
         */
        private String currentUrl;
        public String dataUrl;
        public String htmlUrl;

        public TropoCol(String name, View view, JSONObject map, long token,
                String baseUrl, AsynchronousController controller,
                String friendlyName)
        {
            this.name = name;
            this.view = view;
            this.token = token;
            this.map = map;
            this.baseUrl = baseUrl;
            this.currentUrl = baseUrl;
            this.controller = controller;
            friendlyNameData = friendlyName + "_data";
            friendlyNameHtml = friendlyName + "_html";

            // Width accepts "N%" or "Ndpx"; a missing width or any other form makes the column
            // share the leftover width. Example: "25%" gives PERCENT 25 and "80dpx" gives DPX 80,
            // while a non-numeric prefix such as "x%" throws NumberFormatException.
            String width = (String) map.get("width");
            if (width == null)
            {
                this.unit = UNIT.UNSPECIFIED;
                this.width = 0;
            }
            else if (width.endsWith("%"))
            {
                this.unit = UNIT.PERCENT;
                this.width = Integer.parseInt(width.substring(0, width.length() - 1));
            }
            else if (width.endsWith("dpx"))
            {
                this.unit = UNIT.DPX;
                this.width = Integer.parseInt(width.substring(0, width.length() - 3));
            }
            else
            {
                this.unit = UNIT.UNSPECIFIED;
                this.width = 0;
            }
        }

        public void setHistoryUrl(String historyUrl)
        {
            this.historyUrl = historyUrl;
        }
        
        /**
         * Works out the data and HTML URLs, queues a controller request for each non-null one, and
         * records both the URL and the friendly name as keys to this column so either can be
         * looked up later. A URL left null needs no fetch, which render treats as already
         * satisfied.
         */
        private void requestUrls(HashMap<String, TropoCol> fnToCol)
        {
            dataUrl = getDataUrl();
            if (dataUrl != null)
            {
                fnToCol.put(dataUrl, this);
                controller.addAsynchronousRequest(dataUrl, friendlyNameData, null);
                fnToCol.put(friendlyNameData, this);
            }
            
            htmlUrl = getHtmlUrl();
            if (htmlUrl != null)
            {
                fnToCol.put(htmlUrl, this);
                controller.addAsynchronousRequest(htmlUrl, friendlyNameHtml, null);
                fnToCol.put(friendlyNameHtml, this);
            }
        }
        
        /**
         * Choice order: template_url wins and resets the base to baseUrl; otherwise, without
         * history, html_url is used; with history, the history URL replaces an html or html_url
         * source. A column with only inline template or html and no history returns null. The
         * chosen URL is passed through Utils.realUrl with baseUrl.
         */
        private String getHtmlUrl()
        {
            String url = null;
            
            if (map.containsKey("template_url"))
            {
                currentUrl = baseUrl;
                url = map.getString("template_url");
            }
            else if (historyUrl == null)
            {
                if (map.containsKey("html_url"))
                {
                    url = map.getString("html_url");
                    currentUrl = Utils.realUrl(url, baseUrl);
                }
            }
            else if (map.containsKey("html") || map.containsKey("html_url"))
            {
                url = historyUrl;
                currentUrl = Utils.realUrl(url, baseUrl);
            }
            
            if (url != null)
            {
                url = Utils.realUrl(url, baseUrl);
            }
            
            return url;
        }

        /**
         * Only template columns fetch data. Without history the data_url entry is used; with
         * history the history URL is used when the column declares data or data_url. Non-template
         * columns always return null, so their data comes from the inline data entry.
         */
        private String getDataUrl()
        {
            String url = null;
            
            if (map.containsKey("template") || map.containsKey("template_url"))
            {
                if (historyUrl == null)
                {
                    if (map.containsKey("data_url"))
                    {
                        url = (String) map.get("data_url");
                    }
                }
                else
                {
                    if (map.containsKey("data") || map.containsKey("data_url"))
                    {
                        url = historyUrl;
                    }
                }
            }
            
            if (url != null)
            {
                url = Utils.realUrl(url, baseUrl);
            }
            
            return url;
        }
        
        /**
         * Loads content only when it is not yet shown (or force is set) and every URL queued by
         * requestUrls has a response in the controller. Template columns have data merged into the
         * template by the controller; plain HTML is loaded as is. Without any HTML source nothing
         * loads and rendered stays false.
         */
        public void render(boolean force)
        {
            if ((force || !rendered) &&
                    (dataUrl == null || controller.getAsyncState(friendlyNameData).response != null) &&
                    (htmlUrl == null || controller.getAsyncState(friendlyNameHtml).response != null))
            {
                HashMap<String, Object> data = getData();
                String html = getHtml();
                
                if (html != null)
                {
                    if (map.containsKey("template") || map.containsKey("template_url"))
                    {
                        html = controller.renderTemplate(html, data);
                    }
                    
                    htmlView.loadDataWithBaseUrl(currentUrl, html);
                    rendered = true;
                }
            }
        }

        /**
         * Shows the controller's error page once, and only if no content is on screen yet; setting
         * rendered keeps a later render(false) from replacing it, though render(true) still can.
         */
        public void renderError(CacheResponse response)
        {
            if (!rendered)
            {
                String error = controller.getErrorString(response, false);

                htmlView.loadDataWithBaseUrl(
                        controller.getErrorBaseUrl(), error);
                rendered = true;
            }
        }

        /**
         * A value stored by TargetHtmlLoader takes precedence over the raw response, whose
         * resources are used otherwise; without a data URL the inline data entry is returned and
         * may be null.
         */
        @SuppressWarnings("unchecked")
        public HashMap<String, Object> getData()
        {
            HashMap<String, Object> data;

            if (dataUrl != null)
            {
                AsyncState as = controller.getAsyncState(friendlyNameData);
                if (as.value != null)
                    data = (HashMap<String, Object>) as.value;
                else
                    data = as.response.getResources();
            }
            else
            {
                data = (HashMap<String, Object>) map.get("data");
            }

            return data;
        }

        /**
         * Same precedence as getData: the stored string first, then the response text; without an
         * HTML URL, inline html wins over inline template.
         */
        public String getHtml()
        {
            String html;

            if (htmlUrl != null)
            {
                AsyncState as = controller.getAsyncState(friendlyNameHtml);
                if (as.value != null)
                    html = (String) as.value;
                else
                    html = as.response.getStringValue();
            }
            else
            {
                if (map.containsKey("html"))
                    html = (String) map.get("html");
                else if (map.containsKey("template"))
                    html = (String) map.get("template");
                else
                    html = null;
            }

            return html;
        }

        public View getView()
        {
            return view;
        }

        public int getWidth()
        {
            return width;
        }

        public UNIT getUnit()
        {
            return unit;
        }

        public int getPx()
        {
            return px;
        }

        public void setPx(int px)
        {
            this.px = px;
        }

        /**
         * Synchronized because the UI thread replaces the token while loader threads check it.
         */
        public synchronized long getToken()
        {
            return token;
        }

        public synchronized void setToken(long token)
        {
            this.token = token;
        }

        public synchronized boolean isTokenValid(long token)
        {
            return this.token == token;
        }

        public void setHtmlView(HtmlView htmlView)
        {
            this.htmlView = htmlView;
        }

        public HtmlView getHtmlView()
        {
            return htmlView;
        }

        public HashMap<String, Object> getMap()
        {
            return map;
        }
    }

    /**
     * One row of the grid: its declared height, its pixel height and its ordered columns.
     */
    private static final class TropoRow
    {
        private int                 px;
        private final UNIT          unit;
        private final int           height;
        private final ArrayList<TropoCol> columns;

        /**
         * Height follows the same "N%" and "Ndpx" rules as column widths; missing or other forms
         * give UNSPECIFIED.
         */
        public TropoRow(String height)
        {
            if (height == null)
            {
                this.unit = UNIT.UNSPECIFIED;
                this.height = 0;
            }
            else if (height.endsWith("%"))
            {
                this.unit = UNIT.PERCENT;
                this.height = Integer.parseInt(height.substring(0, height.length() - 1));
            }
            else if (height.endsWith("dpx"))
            {
                this.unit = UNIT.DPX;
                this.height = Integer.parseInt(height.substring(0, height.length() - 3));
            }
            else
            {
                this.unit = UNIT.UNSPECIFIED;
                this.height = 0;
            }

            columns = new ArrayList<TropoCol>();
        }

        public void addColumn(TropoCol col)
        {
            columns.add(col);
        }

        public ArrayList<TropoCol> getColumns()
        {
            return columns;
        }

        public int getHeight()
        {
            return height;
        }

        public UNIT getUnit()
        {
            return unit;
        }

        public int getPx()
        {
            return px;
        }

        public void setPx(int px)
        {
            this.px = px;
        }
    }

    /**
     * Leaves controller null; setController must be called before parse, since column creation
     * hands it to each HtmlView and asks it for ad and error handlers.
     */
    public TropoView(Context context)
    {
        super(context);
        rows = new ArrayList<TropoRow>();
        targets = new HashMap<String, TropoCol>();
        friendlyNameToCol = new HashMap<String, TropoCol>();
    }

    public TropoView(Context context, AsynchronousController controller)
    {
        super(context);
        rows = new ArrayList<TropoRow>();
        this.controller = controller;
        targets = new HashMap<String, TropoCol>();
        friendlyNameToCol = new HashMap<String, TropoCol>();
    }

    public void setController(AsynchronousController controller)
    {
        this.controller = controller;
    }

    /**
     * Resets everything from the previous layout first, including a fresh token, so callbacks tied
     * to the old layout no longer match. Requests are queued and render(false) attempted only
     * after every row is built, so columns with inline HTML appear at once while the rest wait for
     * their responses.
     */
    public void parse(JSONObject map, String url)
    {
        this.targets.clear();
        friendlyNameToCol.clear();
        error = false;
        token = System.currentTimeMillis();
        rows.clear();
        removeAllViews();
        
        // Without subviews.rows the view stays empty and the paddings keep their previous values.
        JSONObject body = map.optJSONObject("subviews");
        if (body != null)
        {
            JSONArray rows = body.optJSONArray("rows");
            if (rows != null)
            {
                this.paddingLeft = map.searchString("paddings.left");
                this.paddingTop = map.searchString("paddings.top");
                this.paddingRight = map.searchString("paddings.right");
                this.paddingBottom = map.searchString("paddings.bottom");
                
                TroposphereActivity context = TroposphereActivity.getActivity();
                int rowCount = 0;
                // rowCount and colCount advance only for entries that are JSON objects, so
                // friendly-name indexes skip over null or non-object entries.
                for (int i = 0, cnt = rows.length(); i < cnt; i++)
                {
                    JSONObject rowMap = rows.optJSONObject(i);
                    if (rowMap != null)
                    {
                        TropoRow row = new TropoRow(rowMap.optString("height"));
                        int colCount = 0;
                        JSONArray colArray = rowMap.optJSONArray("cols");
                        if (colArray != null)
                        {
                            for (int j = 0, colCnt = colArray.length(); j < colCnt; j++)
                            {
                                JSONObject colMap = colArray.optJSONObject(j);
                                if (colMap != null)
                                {
                                    createColumn(row, rowCount, colCount, colMap, context, url);
                                    colCount++;
                                }
                            }
                        }
                        else
                        {
                            // A row without cols is treated as a single column described by the
                            // row map itself, at column index 0.
                            createColumn(row, rowCount, colCount, rowMap, context, url);
                        }
                        this.rows.add(row);
                        rowCount++;
                    }
                }
                
                for (TropoRow row : this.rows)
                {
                    for (TropoCol col : row.getColumns())
                    {
                        col.requestUrls(friendlyNameToCol);
                        col.render(false);
                    }
                }
            }
        }
    }

    /**
     * Must be the same map that saveState and saveLocation later write into; createColumn reads
     * last_url and scroll_position per column name from it.
     */
    public void setHistoryState(JSONObject state)
    {
        this.state = state;
    }

    /**
     * Builds the view stack for one cell and registers its TropoCol with the row, this view group
     * and the name table. Only a missing type or "webview" produces a view; any other type leaves
     * v null and the entry is skipped with no column. Wrapping is a SwipeRefreshLayout when
     * pull_to_refresh, template_url and data_url are all present, else an IndicatorContainer
     * unless activity_indicator is false, else the bare HtmlView.
     */
    private void createColumn(TropoRow row, int rowNumber, int columnNumber,
            JSONObject map, TroposphereActivity context, final String url)
    {
        String type = (String) map.get("type");
        View v = null;
        HtmlView htmlView = null;
        final boolean scrollable = map.optBoolean("scrollable", true);
        String name = (String) map.get("name");
        // History keys are "<name>.last_url" and "<name>.scroll_position", looked up with
        // Utils.getFromMap in the saved state.
        String lastUrl = (String) Utils.getFromMap(name + ".last_url", state);
        Integer scroll = (Integer) Utils.getFromMap(name + ".scroll_position", state);

        if (type == null || type.equals("webview"))
        {
            final JSONObject adMetadata = map.optJSONObject("ad");
            
            if (map.optBoolean("pull_to_refresh") && map.optString("template_url", null) != null
                    && map.optString("data_url", null) != null)
            {
                // Only the most recently created refresh layout is kept in the field; parse does
                // not reset it.
                swipeRefreshLayout = new SwipeRefreshLayout(context);
                v = swipeRefreshLayout;
                htmlView = new HtmlView(context);
                swipeRefreshLayout.addView(htmlView);
            }
            
            if (htmlView == null)
            {
                htmlView = new HtmlView(context);
            }
            
            htmlView.setController(controller);
            // Exposes this view to page scripts as window.locationSaver so the script injected by
            // saveState can call saveLocation.
            htmlView.addJavascriptInterface(this, "locationSaver");
            
            // Ads are added only to scrollable columns; the column's ad entry is combined with the
            // view-wide metadata from setAdMetadata, so that must be set before parse to take
            // part.
            if (scrollable)
            {
                if (adMetadata != null)
                {
                    String position = (String) Utils.getFromMap("position", adMetadata);
                    Utils.merge(adMetadata, this.adMetadata);
                    htmlView.addAd(new AdContainer(context, controller.manager.getAdHandler(), adMetadata), position);
                }
            }
            else
            {
                htmlView.setScrollEnabled(false);
            }
            
            // the pull-to-refresh layout already wraps the html view
            if (v == null)
            {
                if (map.optBoolean("activity_indicator", true))
                {
                    IndicatorContainer ic = new IndicatorContainer(context);
                    ic.showIndicator();
                    v = ic;
                    ic.addView(htmlView, new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                    htmlView.setHasIndicator(true);
                }
                else
                {
                    v = htmlView;
                }
            }
            
            // A saved scroll of zero is skipped since it is already the starting position.
            if (scroll != null && scroll > 0)
            {
                htmlView.setScrollToRestore(scroll);
            }
        }
        
        if (v != null)
        {
            Integer borderWidth = (Integer)map.get("border_width");
            addBorder(v, borderWidth);
            
            // The column starts with the view's current token from parse, tying its errors to this
            // layout.
            TropoCol col = new TropoCol(name, v, map, token, url, controller,
                    Utils.format("tropo[%d][%d]", rowNumber, columnNumber));
            // getTag on the refresh layout returns the column, so code holding the layout can
            // reach it.
            if (v instanceof SwipeRefreshLayout)
            {
                v.setTag(col);
            }
            col.setHtmlView(htmlView);
            
            final String target = (String) map.get("target");
            if (target != null)
            {
                htmlView.setJumpTarget(new HtmlView.JumpTarget()
                {
                    @Override
                    public boolean jumpToUrl(String newUrl)
                    {
                        boolean consumed = false;

                        if (!newUrl.startsWith("http://troposphere"))
                        {
                            TropoCol c = targets.get(target);
                            if (c != null)
                            {
                                JSONObject map = state.optJSONObject(target);
                                if (map == null)
                                {
                                    map = new JSONObject();
                                    state.put(target, map);
                                }

                                map.put("last_url", newUrl);

                                long t = System.currentTimeMillis();
                                c.setToken(t);
                                c.getHtmlView().clearView();
                                new TargetHtmlLoader(c, url, newUrl, t)
                                        .start();
                                consumed = true;
                            }
                        }

                        return consumed;
                    }
                });
            }
            
            // A saved URL is used only when it differs from the page URL apart from the fragment;
            // for example page.html#b against page.html is ignored and the column loads its
            // declared source.
            if (lastUrl != null && !Utils.removeFragment(lastUrl).equals(Utils.removeFragment(url)))
                col.setHistoryUrl(lastUrl);

            row.addColumn(col);
            addView(v);

            // Unnamed columns cannot be jump targets or be addressed by renderSubview or
            // loadJavascript.
            if (name != null)
                targets.put(name, col);
        }
    }

    /**
     * Draws a black stroke of borderWidth dp over a transparent fill and pads the view by the same
     * pixels so its content sits inside the line; null or 0 leaves the view as it is.
     */
    private void addBorder(View v, Integer borderWidth)
    {
        if (borderWidth != null && borderWidth.intValue() != 0)
        {
            Integer px = Utils.dp2px(borderWidth);
            GradientDrawable s = new GradientDrawable();
            s.setColor(Color.TRANSPARENT);
            s.setStroke(px, Color.BLACK);
            Utils.setBackground(v, s);
            v.setPadding(px, px, px, px);
        }
    }

    /**
     * Measures every cell exactly to its computed size and always claims the full size offered;
     * MeasureSpec modes are ignored and only the sizes are used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingLeftPx = getPaddingPx(paddingLeft, width);
        int paddingTopPx = getPaddingPx(paddingTop, height);
        int paddingRightPx = getPaddingPx(paddingRight, width);
        int paddingBottomPx = getPaddingPx(paddingBottom, height);
        int availableWidth = width - paddingLeftPx - paddingRightPx;
        int availableHeight = height - paddingTopPx - paddingBottomPx;
        
        hasKeyboard = false;
        
        // The keyboard check runs only when vertical padding exists, since only then is there
        // padding to shrink.
        if (paddingTopPx > 0 || paddingBottomPx > 0)
        {
            View decorView = TroposphereActivity.getActivity().getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(r);
            // The largest of the visible window frame, the current height and the offered height
            // becomes the candidate maximum for this width.
            int currentMax = Math.max(r.height(), Math.max(getHeight(), height));

            // remember the largest height seen for this width; a smaller height means the keyboard is shown
            Integer max = maxHeight.get(width);
            if (max == null || currentMax > max)
            {
                max = currentMax;
                maxHeight.put(width, currentMax);
            }

            // Example: record 2000 and offered 1200, so the keyboard is assumed. Top padding 150
            // gives padding min(150, 100) = 100 and newHeight 1800; 100 + 1800 exceeds 1200, so
            // rows share 1200 - 100 = 1100.
            hasKeyboard = height < maxHeight.get(width);
            
            if (hasKeyboard)
            {
                int padding = Math.min(paddingTopPx, (int)(max * TOP_PADDING));
                int newHeight = max - padding - padding;
                
                if (padding + newHeight > height)
                {
                    availableHeight = height - padding;
                }
            }
        }
        
        // Row heights first, then each row's column widths, because every column takes its height
        // from its row.
        calculatePXHeight(availableHeight);
        
        int largestArea = 0;
        HtmlView largestView = null;
        
        for (TropoRow row : rows)
        {
            calculatePXWidth(row, availableWidth);
            int rowHeight = row.getPx();
            for (TropoCol col : row.getColumns())
            {
                int colWidth = col.getPx();
                ViewGroup.LayoutParams lp = col.getView().getLayoutParams();
                // Layout params are written back only when they change, since setLayoutParams
                // requests a new layout.
                if (lp.height != rowHeight || lp.width != colWidth)
                {
                    lp.height = rowHeight;
                    lp.width = colWidth;
                    col.getView().setLayoutParams(lp);
                }
                
                View v = col.getView();
                v.measure(MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
                HtmlView hv = col.getHtmlView();
                if (hv != null)
                {
                    // Every HtmlView gets a software layer, then the single largest by area is
                    // switched back to LAYER_TYPE_NONE; on ties the first one found keeps it.
                    hv.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    int area = (rowHeight * colWidth);
                    if (area > largestArea)
                    {
                        largestArea = area;
                        largestView = hv;
                    }
                }
            }
        }
        
        if (largestView != null)
        {
            largestView.setLayerType(View.LAYER_TYPE_NONE);
        }
        
        setMeasuredDimension(width, height);
    }

    /**
     * Places rows top to bottom and columns left to right inside the padding, recomputing the same
     * pixel sizes as onMeasure from the final bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;
        int top = 0;
        int left = 0;
        
        int paddingLeftPx = getPaddingPx(paddingLeft, width);
        int paddingTopPx = getPaddingPx(paddingTop, height);
        int paddingRightPx = getPaddingPx(paddingRight, width);
        int paddingBottomPx = getPaddingPx(paddingBottom, height);
        
        // With the keyboard shown, the saved maximum for this width and the 5% cap decide the top.
        // If the capped area does not fit, rows start at the padding and fill the rest; otherwise
        // the area is centered. Example: max 2000, padding 100, newHeight 1800, height 1950: 1900
        // fits, so top is (1950 - 1800) >> 1 = 75 and height 1800. Bottom padding plays no part in
        // this branch.
        if (hasKeyboard)
        {
            Integer max = maxHeight.get(width);
            int padding = Math.min(paddingTopPx, (int)(max * TOP_PADDING));
            int newHeight = max - padding - padding;
            
            if (padding + newHeight > height)
            {
                top = padding;
                height -= padding;
            }
            else
            {
                top = (height - newHeight) >> 1;
                height = newHeight;
            }
        }
        else
        {
            top += paddingTopPx;
            height -= paddingTopPx + paddingBottomPx;
        }
        
        left += paddingLeftPx;
        width -= paddingLeftPx + paddingRightPx;
        
        calculatePXHeight(height);

        for (TropoRow row : rows)
        {
            int colLeft = left;
            int rowHeight = row.getPx();
            for (TropoCol col : row.getColumns())
            {
                calculatePXWidth(row, width);
                View v = col.getView();
                int colWidth = col.getPx();
                v.layout(colLeft, top, colLeft + colWidth, top + rowHeight);
                colLeft += colWidth;
            }
            top += rowHeight;
        }
    }

    /**
     * Turns a padding string into pixels against total: "10%" of 1080 gives 108, "12dpx" goes
     * through Utils.dp2px, and empty, null or unsuffixed values give 0.
     */
    private int getPaddingPx(String padding, int total)
    {
        int px = 0;
        if (!TextUtils.isEmpty(padding))
        {
            int value;
            UNIT unit;
            
            if (padding.endsWith("%"))
            {
                unit = UNIT.PERCENT;
                value = Integer.parseInt(padding.substring(0, padding.length() - 1));
            }
            else if (padding.endsWith("dpx"))
            {
                unit = UNIT.DPX;
                value = Integer.parseInt(padding.substring(0, padding.length() - 3));
            }
            else
            {
                return px;
            }
            
            px = getDimension(value, unit, total);
        }
        
        return px;
    }

    /**
     * Fixed heights are taken first, then the remainder is split among unspecified rows, each
     * getting what is left divided by the rows still waiting, so the last absorbs rounding.
     * Example: total 1001 with rows 20%, unspecified, unspecified: 200 fixed, 801 left, giving 400
     * then 401. If fixed rows exceed the total, unspecified rows get 0.
     */
    private void calculatePXHeight(int total)
    {
        int heightToDivide = total;
        int unspecifiedViews = 0;

        for (TropoRow row : rows)
        {
            int px = getDimension(row.getHeight(), row.getUnit(), total);
            row.setPx(px);
            if (px == -1)
            {
                unspecifiedViews++;
            }
            else
            {
                heightToDivide -= px;
            }
        }

        if (heightToDivide < 0)
            heightToDivide = 0;

        if (unspecifiedViews > 0)
        {
            for (TropoRow row : rows)
            {
                if (row.getPx() < 0)
                {
                    row.setPx(heightToDivide / unspecifiedViews);
                    heightToDivide -= row.getPx();
                    unspecifiedViews--;
                }
            }
        }
    }

    /**
     * Same split as calculatePXHeight applied to one row's columns: total 1080 with 25% and two
     * unspecified columns gives 270, then 405 and 405.
     */
    private void calculatePXWidth(TropoRow row, int total)
    {
        int widthToDivide = total;
        int unspecifiedViews = 0;

        for (TropoCol col : row.getColumns())
        {
            int px = getDimension(col.getWidth(), col.getUnit(), total);
            col.setPx(px);
            if (px < 0)
            {
                unspecifiedViews++;
            }
            else
            {
                widthToDivide -= px;
            }
        }

        if (widthToDivide < 0)
            widthToDivide = 0;

        if (unspecifiedViews > 0)
        {
            for (TropoCol col : row.getColumns())
            {
                if (col.getPx() < 0)
                {
                    col.setPx(widthToDivide / unspecifiedViews);
                    widthToDivide -= col.getPx();
                    unspecifiedViews--;
                }
            }
        }
    }

    /**
     * PERCENT multiplies before dividing by 100f and truncates, so 33% of 1080 is 356.4, giving
     * 356.
     */
    private int getDimension(int val, UNIT unit, int total)
    {
        int dimension;

        switch (unit)
        {
        case PERCENT:
            dimension = (int) (total * val / 100f);
            break;
        case DPX:
            dimension = Utils.dp2px(val);
            break;
        default:
            dimension = -1;
            break;
        }

        return dimension;
    }

    /**
     * Loads a jump destination off the UI thread and posts the result back through
     * TroposphereActivity.handler. Each post is guarded by the token given at start, so only the
     * latest jump into a column can change it.
     */
    private final class TargetHtmlLoader extends Thread
    {
        private final HtmlView view;
        private final String url;
        private final String baseUrl;
        private final TropoCol col;
        private final long token;
        private final HashMap<String, Object> map;

        /**
         * Runs on the caller's thread, so the indicator shows before the thread starts; url is
         * passed through Utils.realUrl with the page's base.
         */
        public TargetHtmlLoader(TropoCol col, String baseUrl, String url, long token)
        {
            this.view = col.getHtmlView();
            this.map = col.getMap();
            this.baseUrl = baseUrl;
            this.col = col;
            this.url = Utils.realUrl(url, this.baseUrl);
            this.token = token;
            view.showIndicator();
        }

        /**
         * Fetches synchronously through WebCache. An html or html_url column stores the fetched
         * text and then has the view load url; a template column takes its template inline or from
         * template_url, fills it with data fetched from url or with the Environment instance, and
         * loads the rendered HTML. A non-200 status, a missing body, or a column with no usable
         * source shows an error page.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void run()
        {
            try
            {
                String template = null;
                String html = null;
                CacheResponse response;
                if (map.containsKey("html") || map.containsKey("html_url"))
                {
                    response = WebCache.getInstance().get(url);

                    if (response.getStatusCode() != 200 || response.getData() == null)
                    {
                        showTargetError(response);
                        return;
                    }

                    html = response.getStringValue();

                    AsyncState as = new AsyncState();
                    as.value = html;
                    as.response = response;
                    // Storing the fetched value under the column's friendly name lets getHtml and
                    // getData reuse it when the column is rendered again.
                    controller.setAsyncState(col.friendlyNameHtml, as);

                    if (col.isTokenValid(token))
                    {
                        TroposphereActivity.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                view.loadUrl(url);
                            }
                        });
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
                else if (map.containsKey("template"))
                {
                    template = (String) map.get("template");
                }
                else if (map.containsKey("template_url"))
                {
                    String tUrl = (String) map.get("template_url");
                    if (tUrl != null)
                    {
                        tUrl = Utils.realUrl(tUrl, baseUrl);
                    }

                    response = WebCache.getInstance().get(tUrl);

                    if (response.getStatusCode() != 200 || response.getData() == null)
                    {
                        showTargetError(response);
                        return;
                    }

                    template = response.getStringValue();
                    
                    AsyncState as = new AsyncState();
                    as.value = template;
                    as.response = response;
                    controller.setAsyncState(col.friendlyNameHtml, as);
                }
                else
                {
                    showTargetError(new CacheResponse(null, null, 599));
                    return;
                }

                if (template != null)
                {
                    HashMap<String, Object> data;

                    if (map.containsKey("data") || map.containsKey("data_url"))
                    {
                        response = WebCache.getInstance().get(url);

                        if (response.getStatusCode() != 200 || response.getData() == null)
                        {
                            showTargetError(response);
                            return;
                        }

                        data = response.getResources();

                        AsyncState as = new AsyncState();
                        as.value = data;
                        as.response = response;
                        controller.setAsyncState(col.friendlyNameData, as);
                    }
                    else
                    {
                        data = (HashMap<String, Object>) Environment.getInstance();
                    }

                    html = controller.renderTemplate(template, data);
                }

                if (html != null)
                {
                	final String finalHtml = html;
                    // A stale loader still returns here without posting, so it neither loads
                    // content nor shows an error.
                    if (col.isTokenValid(token))
                    {
                        TroposphereActivity.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                view.loadDataWithBaseURL(url, finalHtml,
                                        "text/html", "UTF-8", null);
                            }
                        });
                    }
                    return;
                }
            }
            catch (Exception e)
            {
            }

            // Reached when an exception was thrown or the template stage produced no HTML; status
            // 599 marks an error with no real response.
            showTargetError(new CacheResponse(null, null, 599));
        }
        
        /**
         * Shown only while the loader's token is current and an error handler is configured; the
         * page comes from the controller and is loaded on the UI thread.
         */
        private void showTargetError(CacheResponse response)
        {
            if (col.isTokenValid(token))
            {
                ErrorHandler eh = controller.manager.getErrorHandler();
                if (eh != null)
                {
                    final String errorHtml = controller.getErrorString(response);
                    final String baseUrl = controller.getErrorBaseUrl();

                    TroposphereActivity.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.loadDataWithBaseURL(baseUrl, errorHtml, "text/html", "UTF-8", null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Forwards at most one error per parse to the error handler, and only for a column still
     * holding the parse token. Synchronized so two concurrent calls cannot both pass the check.
     */
    public synchronized void showError(CacheResponse response, TropoCol col)
    {
        long t = col.getToken();
        if (!this.error && t == this.token)
        {
            this.error = true;

            ErrorHandler eh = controller.manager.getErrorHandler();
            if (eh != null)
            {
                eh.showError(response);
            }
        }
    }

    /**
     * Records each named HtmlView's scroll position, then injects a script that reports the page
     * address back through saveLocation only when it has a hash fragment. The scroll is stored at
     * once, while the URL arrives later through the JavaScript bridge. Does nothing until
     * setHistoryState has supplied a state map.
     */
    public void saveState()
    {
        if (this.state != null)
        {
            HashMap<String, Object> state = this.state;
            for (TropoRow row : rows)
            {
                for (TropoCol col : row.columns)
                {
                    String name = col.name;
                    HtmlView view = col.getHtmlView();

                    if (name != null && view != null)
                    {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> targetState = (HashMap<String, Object>) state
                                .get(name);

                        if (targetState == null)
                        {
                            targetState = new HashMap<String, Object>();
                            state.put(name, targetState);
                        }

                        targetState.put("scroll_position", view.getScrollY());

                        view.loadUrl(String
                                .format("javascript:if(window.location.hash)window.locationSaver.saveLocation(window.location.href, '%s')",
                                        name));
                    }
                }
            }
        }
    }

    /**
     * Called from page script on the WebView's JavaScript bridge thread, not the UI thread; writes
     * the reported URL as the named column's last_url, creating the entry on first use.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void saveLocation(String url, String target)
    {
        JSONObject targetState = state.optJSONObject(target);

        if (targetState == null)
        {
            targetState = new JSONObject();
            state.put(target, targetState);
        }

        targetState.put("last_url", url);
    }
    
    /**
     * Looks up by friendly name or request URL, the keys requestUrls stored, and renders only if
     * the column has not rendered yet and all its responses are present.
     */
    public void render(String friendlyName)
    {
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col != null)
        {
            col.render(false);
        }
    }
    
    /**
     * Forces a re-render by column name, replacing content or an error page once responses are
     * present.
     */
    public void renderSubview(String subviewName)
    {
        TropoCol col = targets.get(subviewName);
        if (col != null)
        {
            col.render(true);
        }
    }
    
    public void render()
    {
        for (TropoRow row : rows)
        {
            for (TropoCol col : row.getColumns())
            {
                col.render(false);
            }
        }
    }
    
    /**
     * Routes a failed request back to its column by friendly name or URL; ignored if the column
     * already shows content.
     */
    public void setError(String friendlyName, CacheResponse response)
    {
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col != null)
        {
            col.renderError(response);
        }
    }

    /**
     * Runs script only in a column that has rendered, so a page is loaded; unknown names are
     * ignored.
     */
    public void loadJavascript(String subview, String javascript)
    {
        TropoCol col = targets.get(subview);
        if (col != null && col.rendered)
        {
            col.getHtmlView().loadUrl("javascript:" + javascript);
        }
    }
    
    public SwipeRefreshLayout getSwipeRefreshLayout()
    {
        return swipeRefreshLayout;
    }

    /**
     * Read by createColumn, so it affects only columns built by later parse calls.
     */
    public void setAdMetadata(JSONObject adMetadata)
    {
        this.adMetadata = adMetadata;
    }
}
