/*
 * An Android panel that shows autosuggestions and sectioned search results for a ClinadSearch,
 * styled from a resources JSON. The constructor inflates the layout and runs init, which reads the
 * style values into fields and into the searchSettings map that every list item receives.
 * requestsCompleted must run next, with the loaded drawable map, because it sets up errorView and
 * the results list that the display methods use. ClinadSearch feeds responses into
 * showAutoSuggest, showSearchItems and showMoreItems; taps go back to it through search, showMore
 * and its controller. The list adapter is the model from ClinadMenuSearchModel.getInstance,
 * holding header, result and show-more items.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchHeaderItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@SuppressWarnings("deprecation")
public class ClinadSearchView extends LinearLayout implements
        OnItemClickListener {

    /**
     * Progress indicator started by showIndicator and hidden when results, an error or more items
     * have been shown.
     */
    private final IndicatorContainer indicator;
    /**
     * Drawables by name, set in requestsCompleted; null until then, so any getMenuDrawable call
     * before it throws. Some entries are replaced with state-list versions.
     */
    private HashMap<String, Drawable> images;
    private ClinadSearch clinadSearch;
    /**
     * Holds one inflated cell per suggestion; autoSuggestScroll wraps it and is the view whose
     * visibility is switched.
     */
    private LinearLayout autosuggests;
    private final String showMoreLabel;
    private TextView errorView;
    /**
     * Assigned only in requestsCompleted, so the suggestion click handler and showSearchItems need
     * that call first.
     */
    private ListView results;
    private ClinadMenuSearchModel searchModel;
    private final String noSearchResultsLabel;
    private JSONObject data;
    private boolean capitalize;
    /**
     * Style values passed to every item constructor, with mixed value types: pixel ints, Typeface
     * objects, ColorStateList objects, color ints and the raw text_align value.
     */
    private JSONObject searchSettings;
    private View autoSuggestScroll;

    private int autosuggestLabelRightMargin;
    private int autosuggestLabelLeftMargin;
    private int autosuggestFontColor;
    private int autosuggestFontSize;
    private String autosuggestFontFamily;
    private final DateFormat format = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
    private String baseUrl;

    /**
     * Uses the current activity as the context, stores the resources before init reads them, and
     * inflates the layout into this view so the findViewById calls that follow can resolve the
     * children.
     */
    public ClinadSearchView(JSONObject resources, String baseUrl,
            ClinadSearch clinadSearch) {
        super(TroposphereActivity.getActivity());
        this.clinadSearch = clinadSearch;
        showMoreLabel = "Show More";
        noSearchResultsLabel = "No Search Results";
        data = resources;
        this.baseUrl = baseUrl;

        TroposphereActivity.getActivity().getLayoutInflater()
                .inflate(R.layout.clinad_search, this);
        indicator = findViewById(R.id.indicator);
        autosuggests = findViewById(R.id.autosuggest);
        autoSuggestScroll = findViewById(R.id.autosuggest_scroll);
        init();
    }

    public void showIndicator() {
        indicator.showIndicator();
    }

    /**
     * Full paths are read from data and short paths from its "subviews" object, which reach the
     * same keys. Only the icon border width and color have defaults (0 and "#ffffff"); the other
     * lookups take whatever the resources hold. Sizes read here are later applied as pixel units.
     */
    public void init() {
        final JSONObject subviews = data.getJSONObject("subviews");

        capitalize = subviews
                .searchBoolean("search_result.header_item.capitalize");

        searchSettings = new JSONObject();
        searchSettings.put("resultItemVerticalPadding",
                data.searchDpx("subviews.search_result.result_item.vertical_padding"));
        searchSettings.put("resultItemIconWidth",
                data.searchDpx("subviews.search_result.result_item.icon.width"));
        searchSettings.put("resultItemIconHeight",
                data.searchDpx("subviews.search_result.result_item.icon.height"));
        searchSettings.put("resultItemIconLeftMargin",
                data.searchDpx("subviews.search_result.result_item.icon.left_margin"));
        searchSettings.put("resultItemIconRightMargin",
                data.searchDpx("subviews.search_result.result_item.icon.right_margin"));
        searchSettings.put("resultItemIconBorderWidth",
                subviews.searchDpx(
                        "search_result.result_item.icon.border.width", 0));
        searchSettings.put("resultItemIconBorderColor", Utils
                .string2color(subviews
                        .searchString(
                                "search_result.result_item.icon.border.color",
                                "#ffffff")));
        searchSettings.put("resultItemLabelLeftMargin",
                data.searchDpx("subviews.search_result.result_item.label.left_margin"));
        searchSettings.put("resultItemLabelRightMargin",
                data.searchDpx("subviews.search_result.result_item.label.right_margin"));
        searchSettings.put(
                "resultItemLabelBottomMargin",
                data.searchDpx("subviews.search_result.result_item.label.bottom_margin"));
        searchSettings.put("resultItemLabelFontSize", data.searchDpx(
                "subviews.search_result.result_item.label.android_font.size"));
        searchSettings.put(
                "resultItemLabelFontFamily",
                Typeface.create(subviews
                        .searchString("search_result.result_item.label.android_font.family"),
                        Typeface.NORMAL));
        int resultItemColor = Utils
                .string2color(subviews
                        .searchString("search_result.result_item.label.android_font.color"));
        // The first matching state wins, so selected or pressed rows get white text and any other
        // state falls through to the wildcard entry with the configured color.
        ColorStateList resultItemColorStateList = new ColorStateList(
                new int[][] { { android.R.attr.state_selected },
                        { android.R.attr.state_pressed },
                        StateSet.WILD_CARD }, new int[] { Color.WHITE,
                        Color.WHITE, resultItemColor });
        searchSettings.put("resultItemLabelFontColor",
                resultItemColorStateList);

        searchSettings.put("resultItemDateLabelLeftMargin",
                data.searchDpx("subviews.search_result.result_item.date_label.left_margin"));
        searchSettings.put("resultItemDateLabelRightMargin",
                data.searchDpx("subviews.search_result.result_item.date_label.right_margin"));
        searchSettings.put("resultItemDateLabelBottomMargin", data
                .searchDpx("subviews.search_result.result_item.date_label.bottom_margin"));
        searchSettings.put("resultItemDateLabelFontSize", data.searchDpx(
                "subviews.search_result.result_item.date_label.android_font.size"));
        searchSettings.put(
                "resultItemDateLabelFontFamily",
                Typeface.create(subviews
                        .searchString("search_result.result_item.date_label.android_font.family"),
                        Typeface.NORMAL));
        // Reuses the variable for the date label color; the first color is already in its own
        // ColorStateList.
        resultItemColor = Utils
                .string2color(subviews
                        .searchString("search_result.result_item.date_label.android_font.color"));
        ColorStateList resultItemDateColorStateList = new ColorStateList(
                new int[][] { { android.R.attr.state_selected },
                        { android.R.attr.state_pressed },
                        StateSet.WILD_CARD }, new int[] { Color.WHITE,
                        Color.WHITE, resultItemColor });
        searchSettings.put("resultItemDateLabelFontColor",
                resultItemDateColorStateList);

        searchSettings.put("headerHeight",
                data.searchDpx("subviews.search_result.header_item.height"));
        searchSettings.put("headerIconLeftMargin",
                data.searchDpx("subviews.search_result.header_item.icon.left_margin"));
        searchSettings.put(
                "headerLabelLeftMargin",
                data.searchDpx("subviews.search_result.header_item.label.left_margin"));
        searchSettings.put("headerFontSize",
                data.searchDpx("subviews.search_result.header_item.label.android_font.size"));
        searchSettings.put(
                "headerFontFamily",
                Typeface.create(subviews
                        .searchString("search_result.header_item.label.android_font.family"),
                        Typeface.NORMAL));
        searchSettings
                .put("headerFontColor",
                        Utils.string2color(subviews
                                .searchString("search_result.header_item.label.android_font.color")));

        searchSettings
                .put("showMoreFontColor",
                        Utils.string2color(subviews
                                .searchString("show_more.label.android_font.color")));
        searchSettings.put("showMoreFontSize", data
                .searchDpx("subviews.show_more.label.android_font.size"));
        searchSettings
                .put("showMoreFontFamily",
                        Typeface.create(subviews
                                .searchString("show_more.label.android_font.family"),
                                Typeface.NORMAL));
        searchSettings.put("showMoreHeight",
                data.searchDpx("subviews.show_more.height"));
        // Stored as read, unlike the other values, which are converted to pixels, colors or
        // typefaces.
        searchSettings.put("showMoreTextAlign",
                subviews.search("show_more.label.text_align"));

        autosuggestLabelLeftMargin = data
                .searchDpx("subviews.auto_suggest.item.label.left_margin");
        autosuggestLabelRightMargin = data
                .searchDpx("subviews.auto_suggest.item.label.right_margin");
        autosuggestFontColor = Utils
                .string2color(subviews
                        .searchString("auto_suggest.item.label.android_font.color"));
        autosuggestFontSize = data
                .searchDpx("subviews.auto_suggest.item.label.android_font.size");
        autosuggestFontFamily = subviews
                .searchString("auto_suggest.item.label.android_font.family");

        // The model is shared through getInstance, so it is cleared here so that a new view starts
        // with an empty list.
        searchModel = ClinadMenuSearchModel.getInstance();
        searchModel.clear();
    }

    /**
     * Called from requestsCompleted. The margins are applied as padding with a bottom of 0, and
     * the font size is in pixels to match the values read from the resources.
     */
    private void setupErrorView() {
        errorView = findViewById(R.id.error);
        int leftMargin = data
                .searchDpx("subviews.search_result.error_message.title.left_margin");
        int rightMargin = data
                .searchDpx("subviews.search_result.error_message.title.right_margin");
        int topMargin = data
                .searchDpx("subviews.search_result.error_message.title.top_margin");
        errorView.setPadding(leftMargin, topMargin, rightMargin, 0);
        String textAlign = data
                .searchString("subviews.search_result.error_message.title.text_align");
        errorView.setGravity(Utils.getGravity(textAlign));
        int fontColor = Utils
                .string2color(data
                        .searchString("subviews.search_result.error_message.title.android_font.color"));
        int fontSize = data
                .searchDpx("subviews.search_result.error_message.title.android_font.size");
        String fontFamily = data
                .searchString("subviews.search_result.error_message.title.android_font.family");
        errorView.setTextColor(fontColor);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        errorView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
    }

    /**
     * Needs setupErrorView to have run. Clearing the model drops any items, so an error replaces
     * the result list rather than sitting above stale rows.
     */
    public void showError(String message) {
        indicator.hideIndicator();
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        searchModel.clear();
    }

    /**
     * Stores the drawables, then swaps some entries for state lists before any item is built, so
     * later getMenuDrawable calls return the pressed-aware versions.
     */
    public void requestsCompleted(HashMap<String, Drawable> images) {
        this.images = images;
        Drawable normal = getMenuDrawable("item");
        Drawable highlighted = getMenuDrawable("item_highlight");
        StateListDrawable list = new StateListDrawable();
        // Pressed is added before the wildcard because a StateListDrawable uses the first matching
        // entry.
        list.addState(new int[] { android.R.attr.state_pressed }, highlighted);
        list.addState(StateSet.WILD_CARD, normal);
        replaceDrawable("item", list);

        StateListDrawable listBackground = new StateListDrawable();
        listBackground.addState(new int[] { android.R.attr.state_pressed },
                getMenuDrawable("search_bg_list_highlight"));
        // An empty state set matches any state, so it acts as the fallback, in the same way as
        // WILD_CARD above.
        listBackground.addState(new int[] {}, getMenuDrawable("search_bg_list"));
        listBackground.setDither(true);
        // createSearchItem copies this entry for each row, so each result gets its own instance
        // instead of sharing one.
        replaceDrawable("search_bg_list", listBackground);

        setupErrorView();
        results = findViewById(R.id.results);
        Utils.setBackground(results, getMenuDrawable("search_background"));

        results.setAdapter(searchModel);
        // Passing null removes the separators between rows.
        results.setDivider(null);
        results.setOnItemClickListener(this);
    }

    /**
     * Reads the suggestion texts from the first element of "suggest", in its "options" array. For
     * example, options [{"text":"a"},{"text":"b"}] gives two cells: "a" in bold and "b" in normal
     * weight.
     */
    public void showAutoSuggest(JSONObject response) {

        final JSONArray suggest = response.searchJSONArray("suggest");
        JSONArray terms = null;
        if (suggest != null && suggest.size() > 0) {
            terms = suggest.getJSONObject(0).optJSONArray("options");
        }
        Drawable cell_background = getMenuDrawable("autosuggest_background");
        Drawable cell_background_selected = getMenuDrawable("autosuggest_background_selected");
        StateListDrawable list = new StateListDrawable();
        list.addState(new int[] { android.R.attr.state_pressed },
                cell_background_selected);
        list.addState(StateSet.WILD_CARD, cell_background);
        // With no terms, the old cells are not removed; the scroll view is only hidden.
        if (terms != null && !terms.isEmpty()) {
            TroposphereActivity context = TroposphereActivity.getActivity();
            autosuggests.removeAllViews();
            // Counting from 1 makes the first, third, and later odd rows bold and the even rows
            // normal.
            int count = 1;
            for (final JSONObject dict : terms.toJSONList()) {
                View cell = context.getLayoutInflater().inflate(
                        R.layout.clinad_menu_item, autosuggests, false);
                autosuggests.addView(cell);

                TextView text = cell.findViewById(R.id.text);
                final String label = dict.optString("text");
                text.setText(label);
                // Hides the suggestions, scrolls the results to the top, puts the label in the
                // edit field with the cursor at the end, and empties the model before starting the
                // new search so old rows do not mix with the new ones.
                OnClickListener listener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoSuggestScroll.setVisibility(View.GONE);
                        results.setSelection(0);
                        clinadSearch.mEditText.setText(label);
                        clinadSearch.mEditText.setSelection(label.length());
                        searchModel.clear();
                        clinadSearch.search(label);
                    }
                };
                // Each cell gets its own copy so that a pressed state on one cell does not show on
                // the others.
                Utils.setBackground(cell, Utils.copyDrawable(list));
                text.setPadding(autosuggestLabelLeftMargin, 0,
                        autosuggestLabelRightMargin, 0);
                text.setTextColor(autosuggestFontColor);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        autosuggestFontSize);
                text.setTypeface(Typeface.create(autosuggestFontFamily,
                        count % 2 == 0 ? Typeface.NORMAL : Typeface.BOLD));
                cell.setOnClickListener(listener);
                count++;
            }
            autoSuggestScroll.setVisibility(View.VISIBLE);
        } else {
            autoSuggestScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the views and drops the suggestion cells but leaves the model's items in place.
     */
    public void clear() {
        results.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        autosuggests.removeAllViews();
        autoSuggestScroll.setVisibility(View.GONE);
    }

    /**
     * showSearchItems():
     * Method to display the items that have been searched & retrieved
     */
    public void showSearchItems(JSONObject search_result,
            JSONArray section_names) {
        // The "responses" entry at index i belongs to section_names entry i. For each section that
        // has hits, the model gets a header, then the result list, then a show-more item if
        // hits.total is larger than the number returned. For example, total 25 with 10 hits adds
        // all three; with total 10 there is no show-more item.
        errorView.setVisibility(View.GONE);
        JSONArray responses = search_result.getJSONArray("responses");
        boolean no_results = true;
        for (int i = 0; i < section_names.length(); i++) {
            JSONObject sectionResponse = responses.optJSONObject(i);
            JSONArray hits = sectionResponse.searchJSONArray("hits.hits");
            if (hits != null) {
                int cellCount = 0;
                boolean first = true;
                String section_name = (String) section_names.get(i);
                ArrayList<ClinadMenuSearchItem> items = new ArrayList<ClinadMenuSearchItem>();
                // The first flag means a header is added only when the section has at least one
                // hit, so empty sections add nothing.
                for (Object hit : hits) {
                    JSONObject dict = (JSONObject) hit;
                    if (first) {
                        searchModel.addItemToStruct(createSearchHeader(section_name));
                        first = false;
                    }
                    items.add(createSearchItem(dict));
                    cellCount += 1;
                    no_results = false;
                } // for loop
                if (cellCount > 0) {
                    // The same ArrayList object is given to the model and to the show-more item,
                    // so showMoreItems can append to it.
                    searchModel.addItemToStruct(items);
                    int total = sectionResponse.searchInt("hits.total");
                    if (total > cellCount)
                        searchModel
                                .addItemToStruct(new ClinadMenuSearchShowMoreItem(
                                        getMenuDrawable("show_more_background"),
                                        searchSettings, showMoreLabel,
                                        items, section_name));
                } // cellCount
            } // hits
        } // section names
        // Rebuilt once after all sections are added.
        searchModel.rebuild();

        // When no section had any hit, the error label is shown; otherwise the list is made
        // visible and the soft keyboard is closed using this view's window token.
        if (no_results) {
            showError(noSearchResultsLabel);
        } else {
            results.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // Runs on both paths, so the indicator stops whether results or the error are shown.
        indicator.hideIndicator();
    }

    /**
     * createSearchHeader()
     * Creates the header item for a section of search results
     */
    private ClinadMenuSearchItem createSearchHeader(String sectionName) {
        // The icon is looked up as "icon_" plus the section name; for example, section "news" uses
        // "icon_news". A missing name gives null from the map.
        return new ClinadMenuSearchHeaderItem(
                getMenuDrawable("header_background"), searchSettings,
                getMenuDrawable("icon_" + sectionName), sectionName, capitalize);
    }
    
    /**
     * createSearchItem()
     * Creates a single search result item
     */
    private ClinadMenuSearchItem createSearchItem(JSONObject dict) {
        // Each row gets its own copy of the state-list background; the last constructor argument
        // is passed as null.
        return new ClinadMenuSearchResultItem(
                Utils.copyDrawable(getMenuDrawable("search_bg_list")),
                searchSettings, dict, baseUrl, null);
    }
    
    /**
     * showMoreItems():
     * Method to display more search items
     */
    public void showMoreItems(JSONObject map,
            ArrayList<ClinadMenuSearchItem> items, ClinadMenuSearchShowMoreItem more) {
        // Appends the new hits to the section's list, then removes the show-more item once the
        // list size equals hits.total. For example, with total 25: 10 items plus 10 gives 20 and
        // the item stays; plus 5 more gives 25 and it is removed.
        JSONArray hits = map.searchJSONArray("hits.hits");
        for (JSONObject item : hits.toJSONList()) {
            items.add(createSearchItem(item));
        }
        int total = map.searchInt("hits.total");
        if (total == items.size()) {
            searchModel.removeItemFromStruct(more);
        }
        searchModel.rebuild();
        indicator.hideIndicator();
    }

    /**
     * Opens the url of a result item, or loads more items for a "show more" item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The position indexes the model's rows. Result rows open their URL through the
        // controller. Show-more rows pass their list, section name and themselves to
        // clinadSearch.showMore, which are the same arguments showMoreItems takes. Header rows do
        // nothing.
        ClinadMenuSearchItem item = (ClinadMenuSearchItem) searchModel
                .getItem(index);
        if (item.isItemView()) {
            clinadSearch.mController.processUrl(item.getUrl());
        } else if (item.isMoreView()) {
            ClinadMenuSearchShowMoreItem moreItem = (ClinadMenuSearchShowMoreItem) item;
            clinadSearch.showMore(moreItem.getItemList(),
                    moreItem.getSectionName(), moreItem);
        }
    }

    /**
     * Returns null for names that are not in the map.
     */
    private Drawable getMenuDrawable(String friendlyName) {
        return images.get(friendlyName);
    }

    /**
     * Overwrites the entry, so later lookups by that name get the new drawable.
     */
    private void replaceDrawable(String friendlyName, Drawable drawable) {

        images.put(friendlyName, drawable);
    }
}
