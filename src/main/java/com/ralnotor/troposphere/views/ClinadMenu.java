package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.ClinadMenuController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchHeaderItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The ClinAD menu.
 */
@SuppressLint("InlinedApi")
public class ClinadMenu extends LinearLayout implements AnimatedSearchBar.AnimatedSearchListener, TextWatcher, AdapterView.OnItemClickListener, Html.ImageGetter {
    // Constants

    /**
     * The date format.
     */
    private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    // Controller and data

    /**
     * The controller.
     */
    private final ClinadMenuController controller;

    /**
     * The depth data, for all levels of menu.
     */
    private org.telvono.JSONObject data;

    /**
     * The base URL of the current menu.
     */
    private String baseUrl;

    /**
     * A map containing all of the images the menu will use.
     */
    private final HashMap<String, Drawable> images;

    // View objects

    /**
     * The main view, inflated from XML.
     */
    private final ViewGroup view;

    /**
     * The sections view.
     */
    private final ListView sections;

    /**
     * The subsections view.
     */
    private final ListView subsections;

    /**
     * The animated search bar that appears at the top of the ClinAD menu.
     */
    private AnimatedSearchBar animatedSearchBar;

    /**
     * The actual edit text within the search bar.
     */
    private EditText searchView;

    /**
     * The indicator view container.
     */
    private final IndicatorContainer indicator;

    /**
     * The background update view.
     */
    private final View backgroundUpdateView;

    // View factories

    /**
     * The view factory.
     */
    private SectionsAdapter sectionsAdapter;

    /**
     * The subsections view factory.
     */
    private SubSectionsAdapter subsectionsAdapter;

    // View flipper

    /**
     * The view flipper.
     */
    private ViewFlipper flipper;

    // Back button

    /**
     * The back button, shown on phones while subsections are displayed.
     */
    private ImageButton back;

    // Sizes

    /**
     * The left margin for the item icons.
     */
    private int itemIconMargin;

    /**
     * The left margin for the header icons.
     */
    private int headerIconMargin;

    /**
     * The left margin for the item text.
     */
    private int itemTextMargin;

    /**
     * The left margin for the header text.
     */
    private int headerTextMargin;

    /**
     * The left margin of the disclosure icon.
     */
    private int disclosureLeftMargin;

    /**
     * The right margin of the disclosure icon.
     */
    private int disclosureRightMargin;

    // Fonts

    /**
     * The font used for item text.
     */
    private Font itemFont;

    /**
     * The font used for header text.
     */
    private Font headerFont;

    /**
     * The cached title icon.
     */
    private Drawable titleIcon;

    /**
     * Whether header text should be capitalized.
     */
    private boolean capitalize;

    /**
     * Whether the next text change event should be ignored.
     */
    private boolean ignoreTextChange;

    /**
     * Whether the search bar should animate in the next time it gets focus.
     */
    private boolean animateSearch = true;

    /**
     * Whether the search close click listener should be ignored.
     */
    private boolean cancelable = true;

    // Search

    /**
     * The search model which represents the list of results.
     */
    private ClinadMenuSearchModel searchModel;

    /**
     * The error view.
     */
    private TextView errorView;

    /**
     * A cached map to the settings of the search view. This is passed down to
     * the items in the search results.
     */
    private org.telvono.JSONObject searchSettings;

    private int autosuggestLabelLeftMargin;

    private int autosuggestLabelRightMargin;

    private int autosuggestFontColor;

    private int autosuggestFontSize;

    private String autosuggestFontFamily;

    /**
     * The message associated with the button that shows more items in a section
     * of the search results.
     */
    private final String showMoreLabel;

    /**
     * Whether the view has been filled with data.
     */
    private boolean initialized;

    private final String searchLabel;

    private final String noSearchResultsLabel;

    /**
     * Whether the search view should auto focus itself when the view loads.
     */
    private boolean searchAutoFocus;

    /**
     * Creates the ClinAD menu.
     *
     * @param controller
     *            The controller.
     */
    public ClinadMenu(ClinadMenuController controller, String showMoreLabel, String searchLabel, String noSearchResultsLabel) {
        super(TroposphereActivity.getActivity());
        this.showMoreLabel = showMoreLabel;
        this.searchLabel = searchLabel;
        this.noSearchResultsLabel = noSearchResultsLabel;

        this.controller = controller;

        //Inflate the view
        view = (ViewGroup)TroposphereActivity.getActivity().getLayoutInflater().inflate(Utils.isTablet() ? R.layout.clinad_menu_tablet : R.layout.clinad_menu_phone, this, false);
        // The view was inflated with attachToRoot false, which keeps its layout params, so it is
        // added here explicitly.
        addView(view);

        //Set the indicator container
        indicator = (IndicatorContainer)view.findViewById(R.id.indicator);

        //Add handler to nav_cancel (the cross that closes the menu)
        View cancelButton = view.findViewById(R.id.nav_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String action = Utils.createActionUrl("layoutmanager", "cancel_modal", null);
                    controller.processUrl(action);
                }
            });
        }

        //Add the background update view
        backgroundUpdateView = view.findViewById(R.id.background_update);

        //On phones the background update view is shown as the last item of the sections list
        if (!Utils.isTablet()) {
            // A view can have only one parent. On phones it is detached here and later returned as
            // the last row by SectionsAdapter.getView.
            ViewGroup parent = (ViewGroup)backgroundUpdateView.getParent();
            parent.removeView(backgroundUpdateView);
        }

        //Setup views
        sections = (ListView) view.findViewById(R.id.sections);
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                sectionsAdapter.setSelected(index);
                // The clicked row is highlighted at once. setSelected also triggers a full redraw.
                SectionsAdapter.ViewHolder holder = (SectionsAdapter.ViewHolder)view.getTag();
                if (holder != null) {
                    Utils.setBackground(view, holder.selected);
                }

                org.telvono.JSONObject item = sectionsAdapter.getItem(index);
                JSONArray subItems = item.optJSONArray("sub_items");

                // A section without sub_items empties the subsections list instead of leaving the
                // previous section's entries.
                if (subItems == null) {
                    subsectionsAdapter.setData(null, 0);//Empty the sub items
                } else {
                    showSubsections(subItems, index);//Show the sub items
                }

                // jump_url is resolved against the menu's base URL. When that yields null, the
                // click only changes the selection.
                String url = Utils.getAlternativeResourceUrl(item.opt("jump_url"), baseUrl);
                if (url != null) {
                    ClinadMenu.this.controller.processUrl(url);
                }
            }
        });

        //Setup subsections views
        subsections = (ListView) view.findViewById(R.id.subsections);
        subsections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                subsectionsAdapter.setSelected(index);
                String url = Utils.getAlternativeResourceUrl(((org.telvono.JSONObject)subsectionsAdapter.getItem(index)).opt("jump_url"), baseUrl);
                if (url != null) {
                    controller.processUrl(url);
                }
            }
        });

        images = new HashMap<>();
    }

    /**
     * Shows the indicator.
     */
    public void showIndicator() {
        indicator.showIndicator();
    }

    /**
     * Sets the width of the content view, if that operation is needed.
     */
    public void setContentWidth(int width) {
        ViewGroup.LayoutParams params = indicator.getLayoutParams();
        params.width = width;
        indicator.setLayoutParams(params);
    }

    /**
     * Called when a new resource is downloaded, this fills the view.
     *
     * @param data
     *            The JSON object from file.
     */
    public void resourceDownloaded(NotificationCenter.AppMessage asyncCall, org.telvono.JSONObject data, String baseUrl) {
        // Stored first because getSize and the lookups below read this.data. getSize searches from
        // the root, so its keys carry the "subviews." prefix; the searches on subviews omit it.
        this.data = data;
        this.baseUrl = baseUrl;

        //Get the main subviews element
        org.telvono.JSONObject subviews = data.getJSONObject("subviews");

        //Get margins
        itemIconMargin = getSize("subviews.sections.menu_item.icon.left_margin");
        headerIconMargin = getSize("subviews.sections.header.icon.left_margin");
        itemTextMargin = getSize("subviews.sections.menu_item.label.left_margin");
        headerTextMargin = getSize("subviews.sections.header.label.left_margin");

        //Get disclosure sizes
        disclosureLeftMargin = getSize("subviews.sections.menu_item.disclosure.left_margin");
        disclosureRightMargin = getSize("subviews.sections.menu_item.disclosure.right_margin");

        //Get the fonts for the menu item views
        itemFont = new Font(data.searchJSONObject("subviews.sections.menu_item.label.android_font"), false);
        headerFont = new Font(data.searchJSONObject("subviews.sections.header.label.android_font"), false);

        //Whether header text should be capitalized
        capitalize = subviews.searchBoolean("search_result.header_item.capitalize");

        // Rebuilt on every load. The same object is handed to every search header, result row and
        // show-more item.
        searchSettings = new org.telvono.JSONObject();

        //Store the header height
        searchSettings.put("headerHeight", getSize("subviews.search_result.header_item.height"));

        //Store the header left icon's margin
        searchSettings.put("headerIconLeftMargin", getSize("subviews.search_result.header_item.icon.left_margin"));

        //The left margin of the header label
        searchSettings.put("headerLabelLeftMargin", getSize("subviews.search_result.header_item.label.left_margin"));

        //The size of the header's font
        searchSettings.put("headerFontSize", getSize("subviews.search_result.header_item.label.android_font.size"));
        searchSettings.put("headerFontFamily", Typeface.create(subviews.searchString("search_result.header_item.label.android_font.family"), Typeface.NORMAL));
        searchSettings.put("headerFontColor", Utils.string2color(subviews.searchString("search_result.header_item.label.android_font.color")));

        //Store the general item margins
        searchSettings.put("resultItemVerticalPadding", getSize("subviews.search_result.result_item.vertical_padding"));

        //The sizes of the left icon
        searchSettings.put("resultItemIconWidth", getSize("subviews.search_result.result_item.icon.width"));
        searchSettings.put("resultItemIconHeight", getSize("subviews.search_result.result_item.icon.height"));
        searchSettings.put("resultItemIconLeftMargin", getSize("subviews.search_result.result_item.icon.left_margin"));
        searchSettings.put("resultItemIconRightMargin", getSize("subviews.search_result.result_item.icon.right_margin"));
        // The border width defaults to 0 and the border color to white when absent.
        searchSettings.put("resultItemIconBorderWidth", subviews.searchDpx("search_result.result_item.icon.border.width", 0));
        searchSettings.put("resultItemIconBorderColor", Utils.string2color(subviews.searchString("search_result.result_item.icon.border.color", "#ffffff")));

        //Store the margins
        searchSettings.put("resultItemLabelLeftMargin", getSize("subviews.search_result.result_item.label.left_margin"));
        searchSettings.put("resultItemLabelRightMargin", getSize("subviews.search_result.result_item.label.right_margin"));
        searchSettings.put("resultItemLabelBottomMargin", getSize("subviews.search_result.result_item.label.bottom_margin"));

        //Store the font
        searchSettings.put("resultItemLabelFontSize", getSize("subviews.search_result.result_item.label.android_font.size"));
        searchSettings.put("resultItemLabelFontFamily", Typeface.create(subviews.searchString("search_result.result_item.label.android_font.family"), Typeface.NORMAL));
        int color = Utils.string2color(subviews.searchString("search_result.result_item.label.android_font.color"));
        // The first match wins. Selected or pressed rows show white text and every other state
        // uses the configured color, so the wildcard must stay last.
        ColorStateList colorList = new ColorStateList(new int[][] { //New color state list
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                StateSet.WILD_CARD
        }, new int[] {
                Color.WHITE,
                Color.WHITE,
                color
        });
        searchSettings.put("resultItemLabelFontColor", colorList);

        //Store the margins
        searchSettings.put("resultItemDateLabelLeftMargin", getSize("subviews.search_result.result_item.date_label.left_margin"));
        searchSettings.put("resultItemDateLabelRightMargin", getSize("subviews.search_result.result_item.date_label.right_margin"));
        searchSettings.put("resultItemDateLabelBottomMargin", getSize("subviews.search_result.result_item.date_label.bottom_margin"));

        //Store the font
        searchSettings.put("resultItemDateLabelFontSize", getSize("subviews.search_result.result_item.date_label.android_font.size"));
        searchSettings.put("resultItemDateLabelFontFamily", Typeface.create(subviews.searchString("search_result.result_item.date_label.android_font.family"), Typeface.NORMAL));
        color = Utils.string2color(subviews.searchString("search_result.result_item.date_label.android_font.color"));
        colorList = new ColorStateList(new int[][] {//New color state list
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                StateSet.WILD_CARD
        }, new int[] {
                Color.WHITE,
                Color.WHITE,
                color
        });
        searchSettings.put("resultItemDateLabelFontColor", colorList);


        //Store the color
        searchSettings.put("showMoreFontColor", Utils.string2color(subviews.searchString("show_more.label.android_font.color")));

        //Store the size of the text
        searchSettings.put("showMoreFontSize", getSize("subviews.show_more.label.android_font.size"));
        searchSettings.put("showMoreFontFamily", Typeface.create(subviews.searchString("show_more.label.android_font.family"), Typeface.NORMAL));
        searchSettings.put("showMoreHeight", getSize("subviews.show_more.height"));

        //Whether the text is aligned left or center
        searchSettings.put("showMoreTextAlign", subviews.search("show_more.label.text_align"));

        autosuggestLabelLeftMargin = getSize("subviews.auto_suggest.item.label.left_margin");
        autosuggestLabelRightMargin = getSize("subviews.auto_suggest.item.label.right_margin");
        autosuggestFontColor = Utils.string2color(subviews.searchString("auto_suggest.item.label.android_font.color"));
        autosuggestFontSize = getSize("subviews.auto_suggest.item.label.android_font.size");
        autosuggestFontFamily = subviews.searchString("auto_suggest.item.label.android_font.family");

        // Defaults to 44 dpx when the menu data sets no height. The same value sizes both the
        // search field and the search bar below.
        int searchHeight = Utils.dpxString2px(data.search("subviews.search_bar.height", "44dpx"));

        //Update the data
        requestsCompleted();

        //Reset variables
        cancelable = true;
        animateSearch = true;
        // The search model is a shared instance, so it is emptied on every load to drop results
        // from an earlier menu.
        searchModel = ClinadMenuSearchModel.getInstance();
        searchModel.clear();

        //Get the flipper
        flipper = (ViewFlipper)view.findViewById(R.id.flipper);


        //Setup the title bar

        View title = view.findViewById(R.id.title);//The parent view of the title bar

        //Setup the title image view
        ImageView label = (ImageView)title.findViewById(R.id.label);
        label.setImageDrawable(getMenuDrawable("title"));
        Utils.setBackground(title, getMenuDrawable("title_background"));//Set the title icon background

        //Setup the X button
        ImageButton cancel = (ImageButton)title.findViewById(R.id.nav_cancel);
        Utils.setBackground(cancel, null);
        // Returning false leaves the touch unconsumed, so other handlers on this button, such as a
        // click listener, still receive it.
        cancel.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {//The cross closes the modal
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controller.manager.getLayoutManager().removeModal();
                }
                return false;
            }
        });
        title.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //Empty click listener to keep underlying layouts from being pressed
            }
        });

        //Position the cancel button and the title label
        int left = getSize("subviews.title_bar.back_button.left_margin");
        int right = getSize("subviews.title_bar.close_menu.margin");
        // Any value other than "left" keeps the button on the right.
        String align = subviews.searchString("title_bar.close_menu.alignment", "right");
        int shift;
        BitmapDrawable d = (BitmapDrawable)getMenuDrawable("title_cancel");
        cancel.setImageDrawable(d);
        if (align.equals("left")) {//If alignment is 'left'
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cancel.getLayoutParams();
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.leftMargin = right;
            cancel.setLayoutParams(params);
            shift = right + (d == null ? Utils.dp2px(40) : d.getBitmap().getWidth());//We have to account for the size of the image because of centering
        } else {//If not
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cancel.getLayoutParams();
            params.rightMargin = right;
            cancel.setLayoutParams(params);
            shift = right + (d == null ? Utils.dp2px(40) : d.getBitmap().getWidth());//We have to account for the size of the image because of centering
        }
        // The label gets the same shift as both its left and right margin, so it stays centred
        // whichever side the button is on. With a 10 px margin and a 60 px image the shift is 70
        // px on each side. Without an image, 40 dp is used as the image width.
        FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams)label.getLayoutParams();
        labelParams.leftMargin = shift;
        labelParams.rightMargin = shift;
        label.setLayoutParams(labelParams);

        if (!Utils.isTablet()) {
            //Setup back button
            back = (ImageButton)title.findViewById(R.id.back);
            back.setPadding(left, 0, 0, 0);
            Utils.setBackground(back, getMenuDrawable("title_back"));
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideSubsections();
                }
            });
        }

        searchView = (EditText)view.findViewById(R.id.search);
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {//Animate the search bar in
                    InputMethodManager imm = (InputMethodManager)TroposphereActivity.getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchView, 0);

                    // The cancel button animates in only on the first focus after a cancel.
                    // cancelSearchMode sets animateSearch back to true.
                    if (animateSearch) {
                        view.findViewById(R.id.nav_cancel).setEnabled(true);
                        animatedSearchBar.showButton();
                        animateSearch = false;
                        cancelable = true;
                    }

                    view.findViewById(R.id.searchList).setVisibility(VISIBLE);//Show the search list
                    view.findViewById(R.id.items).setVisibility(GONE);//Hide the main items

                    // Re-runs the text handler with the current text so suggestions match what is
                    // already typed. The start, before and count arguments are not read there.
                    onTextChanged(searchView.getText().toString(), 0, 0, 0);//Trigger a refresh
                } else {//Hide the keyboard
                    InputMethodManager imm = (InputMethodManager)TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
        searchView.setHint(searchLabel);
        // Removed first, so data loaded again does not add this watcher a second time.
        searchView.removeTextChangedListener(this);
        searchView.addTextChangedListener(this);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter can arrive as an IME action or as a key event. For IME actions the event
                // may be null, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {//If the event is a response action
                    ListView list = (ListView)view.findViewById(R.id.searchList);
                    // Scroll to the top and empty the old results before the new search fills the
                    // model.
                    list.setSelection(0);//Return the list to default position
                    searchModel.clear();//Clear the model

                    //Reset search results to the new search
                    controller.search(searchView.getText().toString());//Search
                    // Submitting hides the suggestions and the keyboard.
                    view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)TroposphereActivity.getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        //Setup animated search bar
        animatedSearchBar = (AnimatedSearchBar)view.findViewById(R.id.searchBar);
        Utils.setBackground(animatedSearchBar, getMenuDrawable("search_field_background"));
        animatedSearchBar.setSearchSizeListener(this);
        Button cancelSearch = (Button)animatedSearchBar.findViewById(R.id.cancel);
        cancelSearch.setText("Cancel");
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelSearchMode();
            }
        });

        cancelSearch.getBackground().setColorFilter(0xff2f5f85, PorterDuff.Mode.MULTIPLY);
        cancelSearch.setTextColor(Color.WHITE);

        //Fill the sections
        fillSections();

        setupErrorView();

        //Set the background of the search list
        Utils.setBackground(view.findViewById(R.id.searchList), getMenuDrawable("search_background"));

        //Setup the background update view
        TextView bglabel = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
        long lastUpdate = Utils.getLastUpdateTime();
        bglabel.setText(Config.getString(controller.getBasePath() + "lang.label.last_updated") + " " + format.format(new Date(lastUpdate)));

        // Without a background_update block the row is hidden and none of the styling below is
        // read.
        if (data.searchJSONObject("subviews.background_update") == null) {//Hide the partial update
            backgroundUpdateView.setVisibility(GONE);
        } else {//Show and layout partial update
            int fontSize = getSize("subviews.background_update.label.android_font.size");
            String family = data.searchString("subviews.background_update.label.android_font.family");
            int fontColor = Utils.string2color(data.searchString("subviews.background_update.label.android_font.color"));

            bglabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            bglabel.setTextColor(fontColor);
            bglabel.setTypeface(Typeface.create(family, Typeface.NORMAL));//We don't support bold and italics so we do it this way

            //Set padding
            View pdate = backgroundUpdateView.findViewById(R.id.background_update);
            left = getSize("subviews.background_update.left_margin");
            int top = getSize("subviews.background_update.top_margin");
            pdate.setPadding(left, top, 1, 1);

            //Set the background progress bar
            ProgressBar progressBar = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);

            // Corner radii of the rounded rectangles
            float[] outerR = new float[] {5, 5, 5, 5, 5, 5, 5, 5 };

            // Apply the shape to a shape drawable
            int cprogress = Utils.string2color(data.searchString("subviews.background_update.progress_bar.progress_color"));
            int ctrack = Utils.string2color(data.searchString("subviews.background_update.progress_bar.track_color"));

            // RoundRectShape takes eight radii, an x and a y value for each of the four corners,
            // here 5 px each.
            ShapeDrawable progress = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            progress.getPaint().setColor(cprogress);

            // The clip draws a horizontal slice from the start edge in proportion to its level,
            // which ProgressBar sets from progress over max. A progress of 250 out of 1000 draws
            // the first quarter.
            ClipDrawable progressDrawable = new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL);

            ShapeDrawable track = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            track.getPaint().setColor(ctrack);

            LayerDrawable progressLayerDrawable = new LayerDrawable(new Drawable[] {
                    track,
                    progressDrawable,
                    progressDrawable
            });

            // ProgressBar finds its layers by these ids, so the indexes must match the array
            // above: 0 is the track, 1 and 2 are the clipped fill.
            progressLayerDrawable.setId(0, android.R.id.background);
            progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
            progressLayerDrawable.setId(2, android.R.id.progress);

            progressBar.setProgressDrawable(progressLayerDrawable);

            //Do progress bar update
            updateProgress(asyncCall);
        }

        //Setup the search results list
        ListView listView = (ListView)view.findViewById(R.id.searchList);
        listView.setAdapter(searchModel);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);

        //Set search view's height
        ViewGroup.LayoutParams params = searchView.getLayoutParams();
        params.height = searchHeight;
        searchView.setLayoutParams(params);

        //Set search bar's height
        View searchBar = view.findViewById(R.id.searchBar);
        params = searchBar.getLayoutParams();
        params.height = searchHeight;
        searchBar.setLayoutParams(params);

        // Set last, so updateProgress ignores messages until every view above is configured.
        initialized = true;
    }

    /**
     * Sets up the error view, positioning text and font.
     */
    private void setupErrorView() {
        //Get the error view
        errorView = (TextView)view.findViewById(R.id.error);

        //Get padding
        int left = getSize("subviews.search_result.error_message.title.left_margin");
        int right = getSize("subviews.search_result.error_message.title.right_margin");
        int top = getSize("subviews.search_result.error_message.title.top_margin");

        errorView.setPadding(left, top, right, 0);

        //Get the text align
        String align = data.searchString("subviews.search_result.error_message.title.text_align");
        errorView.setGravity(Utils.getGravity(align));

        //Get font details
        int fontColor = Utils.string2color(data.searchString("subviews.search_result.error_message.title.android_font.color"));
        int fontSize = getSize("subviews.search_result.error_message.title.android_font.size");
        String fontFamily = data.searchString("subviews.search_result.error_message.title.android_font.family");

        errorView.setTextColor(fontColor);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        errorView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
    }

    /**
     * Shows an error message in the search screen.
     *
     * @param message
     *            The error message.
     */
    public void showError(String message) {
        // Also empties the search model so old results do not stay under the message.
        indicator.hideIndicator();
        errorView.setText(message);
        errorView.setVisibility(VISIBLE);
        searchModel.clear();
    }

    public void cancelSearchMode() {
        // cancelable is false only after an earlier call took the no-focus branch below. This call
        // just re-arms the flag and returns, so exactly one following call is skipped.
        if (!cancelable) {
            cancelable = true;
            return;
        }

        view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        view.findViewById(R.id.searchList).setVisibility(GONE);//Hide the search list
        view.findViewById(R.id.items).setVisibility(VISIBLE);//Show the original items
        animatedSearchBar.hideButton(false);//Hide the search button

        animateSearch = true;

        // Moving focus to the placeholder makes the search view lose focus, and its focus listener
        // then hides the keyboard.
        if (view.findFocus() == searchView) {//If the focus is currently on the search content view
            view.findViewById(R.id.focusFixer).requestFocus();//Put focus on a placeholder view, which restores focus to the original views
        } else {//If it isn't
            // No focus change happens on this path, so the focus listener never runs. This branch
            // therefore hides the keyboard and resets the back handler itself, and it disarms the
            // next cancel call.
            cancelable = false;

            animateSearch = true;

            //Hide the keyboard, since the search view may not lose focus here
            InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

            //Reset back handler
            TroposphereActivity.getActivity().setBackHandler(controller.manager);
        }
    }

    /**
     * Fills sections from the depth data.
     */
    private void fillSections() {
        sectionsAdapter = new SectionsAdapter(data.getJSONArray("menu_items"));
        sections.setAdapter(sectionsAdapter);

        subsectionsAdapter = new SubSectionsAdapter();
        subsections.setAdapter(subsectionsAdapter);

        //On tablet, if a first-layer item has sub items, show them on the right side
        if (Utils.isTablet()) {
            boolean empty = true;//Whether there aren't sub items out there

            int count = sectionsAdapter.getCount();//The number of sections

            for (int i = 0; i < count; i++) {//For each item
                if (sectionsAdapter.getItem(i).opt("sub_items") != null) {//Check if it has sub items
                    empty = false;
                    break;
                }
            }

            // On tablets the subsections pane is removed entirely when no section has sub_items.
            if (empty) {//If it doesn't
                ViewGroup parent = (ViewGroup)subsections.getParent();
                parent.removeView(subsections);//Remove the sub items view
            } else {//If it has sub items
                JSONArray array;

                if (count > 0) {//Get the first item's sub items
                    org.telvono.JSONObject item = sectionsAdapter.getItem(0);
                    array = item.optJSONArray("sub_items");
                } else {//There are no items
                    array = new JSONArray();
                }

                // The first section's sub items are shown up front, under parent index 0.
                subsectionsAdapter.setData(array, 0);//Fill the view factory with data
            }
        }

        //Set background
        Drawable image = getMenuDrawable("background");
        if (image != null) {
            Utils.setBackground(indicator, image);

            //Also set it on the backgrounds of the sections view and the subsections view
            if (Utils.isTablet()) {
                // Each pane gets its own copy so the panes do not share one drawable's bounds.
                Utils.setBackground(view.findViewById(R.id.sections_parent), Utils.copyDrawable(image));
                Utils.setBackground(view.findViewById(R.id.subsections), Utils.copyDrawable(image));
            }
        }
    }

    /**
     * Fills the sub-sections of an item and, on phones, flips to them.
     *
     * @param button
     *            The index of the button been pressed.
     */
    private synchronized void showSubsections(JSONArray subItems, int button) {
        // Resets the subsection selection. On phones it also flips to the subsection page.
        subsectionsAdapter.setData(subItems, button);//Set the data

        if (!Utils.isTablet()) {//If on phone
            if (back != null) {
                back.setVisibility(VISIBLE);//Show the back button
            }

            if (flipper != null) {//If we have a flipper
                flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1, 0, 0, 0));
                flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0, -1, 0, 0));
                // Both directions call showPrevious; only the in and out animations differ between
                // showing and hiding subsections.
                flipper.showPrevious();
            }
        }
    }

    /**
     * Hides the back button and flips back to the sections.
     */
    private void hideSubsections() {
        if (back != null) {
            back.setVisibility(GONE);//Hide the back button
        }

        flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(-1, 0, 0, 0));
        flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0, 1, 0, 0));
        flipper.showPrevious();//Show the previous page
    }

    /**
     * Called when all images have been downloaded, this method instantiates the
     * drawables fields so that they do not have to be found over and over.
     */
    private void requestsCompleted() {
        //Add the images
        for (Map.Entry<String, AsynchronousController.AsyncState> state : controller.getAsyncStates().entrySet()) {
            // resourceDownloaded calls this before fillSections and before any getMenuDrawable
            // call, because the map filled here backs every one of those lookups. Only async
            // values that are drawables are kept, under the same key later passed to
            // getMenuDrawable.
            Object value = state.getValue().value;
            if (value instanceof Drawable) {
                images.put(state.getKey(), (Drawable)value);
            }
        }

        //Do the states for item
        Drawable df = getMenuDrawable("item");
        Drawable hl = getMenuDrawable("item_highlight");

        // The pressed state must be added before the wildcard, because a state list uses the first
        // entry that matches. "item_highlight" and "item" are read before "item" is replaced, so
        // the list wraps the original images.
        StateListDrawable list = new StateListDrawable();
        list.addState(new int[] { android.R.attr.state_pressed }, hl);
        list.addState(StateSet.WILD_CARD, df);

        replaceDrawable("item", list);

        //Make sure divider is null
        sections.setDivider(null);
        subsections.setDivider(null);

        //Do the search changer
        StateListDrawable listd = new StateListDrawable();
        listd.addState(new int[] { android.R.attr.state_pressed }, getMenuDrawable("search_bg_list_highlight"));
        // An empty state set matches every state, like the wildcard, so it must also come last.
        listd.addState(new int[] {}, getMenuDrawable("search_bg_list"));
        listd.setDither(true);
        replaceDrawable("search_bg_list", listd);
    }

    /**
     * Gets the size of a dictionary entry. The value's format is expected to be
     * a set of digits followed by "dpx".
     *
     * @param key
     *            The key of the dictionary entry.
     *
     * @return The corresponding size.
     */
    private int getSize(String key) {
        String value = data.searchString(key);

        // Only values ending in "dpx" are read: "12dpx" or "12 dpx" gives dp2px(12). Null, "12px"
        // or a non-integer number is logged and yields 0, so a bad size collapses to zero instead
        // of throwing.
        if (value != null && value.endsWith("dpx")) {
            value = value.substring(0, value.length() - 3).trim();

            try {
                return Utils.dp2px(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                //Continue and log error
            }
        }

        Logger.log("BAD Size: " + value + " (" + key + ")");
        return 0;
    }

    /**
     * Shows the autocomplete object.
     *
     * @param map
     *            The JSON object.
     */
    public void showAutoSuggest(org.telvono.JSONObject map) {
        JSONArray array = map.searchJSONArray("suggest");
        org.telvono.JSONObject dict = null;
        JSONArray options = null;
        // Only the options of the first suggest entry are shown. A missing or empty array, or no
        // options, hides the list below.
        if (array != null && array.size() > 0) {
            dict = array.getJSONObject(0);
            options = dict.optJSONArray("options");
        }

        Drawable background = getMenuDrawable("autosuggest_background");
        Drawable selected = getMenuDrawable("autosuggest_background_selected");

        final StateListDrawable list = new StateListDrawable();
        list.addState(new int[] { android.R.attr.state_pressed }, selected);
        list.addState(StateSet.WILD_CARD, background);

        if (options == null || options.isEmpty()) {
            this.view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
            return;
        }

        final TroposphereActivity context = TroposphereActivity.getActivity();

        LinearLayout layout = (LinearLayout)this.view.findViewById(R.id.autosuggest);
        // Earlier suggestions are removed before the new rows are added.
        layout.removeAllViews();

        int count = 1;
        for (final org.telvono.JSONObject object : options.toJSONList()) {
            View view = context.getLayoutInflater().inflate(R.layout.clinad_menu_item, layout, false);
            layout.addView(view);

            final TextView text = (TextView)view.findViewById(R.id.text);
            final String label = object.optString("text");
            text.setText(label);

            OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                    // Set before setText so that the resulting text change skips autocomplete.
                    // onTextChanged clears the flag on that one event, so only the next change is
                    // skipped.
                    ignoreTextChange = true;
                    searchView.setText(label);
                    ClinadMenu.this.view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
                    final ListView list = (ListView)ClinadMenu.this.view.findViewById(R.id.searchList);
                    list.setSelection(0);//Return the list to default position
                    searchModel.clear();//Clear the model

                    controller.search(label);//Search
                    InputMethodManager imm = (InputMethodManager)TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            };

            // Each row gets its own copy of the state list, because one drawable instance tracks
            // only one state and one set of bounds.
            Utils.setBackground(view, Utils.copyDrawable(list));

            text.setPadding(autosuggestLabelLeftMargin, 0, autosuggestLabelRightMargin, 0);
            text.setTextColor(autosuggestFontColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, autosuggestFontSize);
            // Rows alternate weight starting with bold, because count starts at 1: the first
            // suggestion is bold, the second normal, and so on.
            text.setTypeface(Typeface.create(autosuggestFontFamily, count % 2 == 0 ? Typeface.NORMAL : Typeface.BOLD));

            view.setOnClickListener(listener);

            count++;
        }

        this.view.findViewById(R.id.autosuggestScroll).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the search items.
     *
     * @param search_result
     *            The search result
     */
    public void showSearchItems(org.telvono.JSONObject search_result, JSONArray section_names) {
        errorView.setVisibility(View.GONE);
        JSONArray array = search_result.getJSONArray("responses");
        boolean no_results = true;

        //We'll iterate over all results
        for (int i = 0; i < section_names.length(); i++) {
            // responses[i] is read as the results for section_names[i]. The length of
            // section_names decides how many are read.
            org.telvono.JSONObject sdict = array.optJSONObject(i);
            org.telvono.JSONArray hits = sdict.searchJSONArray("hits.hits");

            if (hits != null) {
                int cellCount = 0;
                // The header is added just before the first hit, so a section with no hits gets no
                // header.
                boolean first = true;
                // Section names must be strings, or the cast throws.
                String section_name = (String)section_names.get(i);

                ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();

                for (Object hit : hits) {
                    org.telvono.JSONObject dict = (org.telvono.JSONObject)hit;
                    // This is a header
                    if (first) {
                        //Add a header view
                        searchModel.addItemToStruct(createSearchHeader(section_name));
                        first = false;
                    }

                    //Create a result item
                    items.add(createSearchItem(dict));
                    cellCount++;
                    no_results = false;
                }

                // Show more is added only when the server total exceeds the hits shown, for
                // example a total of 25 with 10 shown. It keeps a reference to items, so
                // showMoreItems appends to this same list.
                if (cellCount > 0) {
                    //Add result items to the struct
                    searchModel.addItemToStruct(items);

                    //Get section total results
                    int total = sdict.searchInt("hits.total");

                    //More results than the shown
                    if (total > cellCount) {
                        searchModel.addItemToStruct(new ClinadMenuSearchShowMoreItem(getMenuDrawable("show_more_background"), searchSettings, showMoreLabel, items, section_name));
                    }
                }
            }
        }

        searchModel.rebuild();
        //Show error if no results
        if (no_results) {
            // An empty result shows the no-results message through showError, which also hides the
            // error view's competitor rows by clearing the model.
            showError(noSearchResultsLabel);
        }

        indicator.hideIndicator();
    }

    /**
     * Creates a header search item.
     *
     * @param sectionName
     *            The name of the section.
     *
     * @return The generated item.
     */
    private ClinadMenuSearchItem createSearchHeader(String sectionName) {
        // The header icon is looked up as "icon_" plus the section name, so a section named news
        // uses "icon_news". An absent icon yields null.
        return new ClinadMenuSearchHeaderItem(getMenuDrawable("header_background"), searchSettings, getMenuDrawable("icon_" + sectionName), sectionName, capitalize);
    }

    /**
     * Creates a regular search item.
     *
     * @param dict
     *            The result dictionary.
     *
     * @return The generated item.
     */
    private ClinadMenuSearchItem createSearchItem(org.telvono.JSONObject dict) {
        // Each result gets its own copy of the pressed-state background.
        return new ClinadMenuSearchResultItem(Utils.copyDrawable(getMenuDrawable("search_bg_list")),
                searchSettings, dict, baseUrl, this);
    }

    /**
     * Triggers when the user presses the "show more" icon. We will show all
     * elements from the same section that didn't fit in the initial view.
     *
     * @param map
     *            JSONObject containing the elements the user will see.
     */
    public void showMoreItems(org.telvono.JSONObject map, ArrayList<ClinadMenuSearchItem> items, ClinadMenuSearchShowMoreItem more) {
        JSONArray array = map.searchJSONArray("hits.hits");

        //Add all items
        for (org.telvono.JSONObject object : array.toJSONList()) {
            //Add to the list
            items.add(createSearchItem(object));
        }

        //Check if we still can show more
        int total = map.searchInt("hits.total");
        // Continuing the example, 10 shown plus 15 loaded reaches the total of 25, so the
        // show-more row is removed.
        if (total == items.size()) {
            //Remove
            searchModel.removeItemFromStruct(more);
        }

        //Rebuild list
        searchModel.rebuild();

        //Remove indicator
        indicator.hideIndicator();
    }

    /**
     * @see AnimatedSearchBar.AnimatedSearchListener#searchSizeChanged()
     */
    public void searchSizeChanged() {
        final ViewGroup.LayoutParams params = view.findViewById(R.id.autosuggestScroll).getLayoutParams();

        // Without layout params there is nothing to resize yet.
        if (params == null) {
            return;
        }

        // Posted so the measured widths come from a finished layout pass. The list spans the bar
        // minus the cancel button: a 320 px bar with an 80 px button gives 240 px.
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                //Fit the auto-suggest list to the search bar width, without the cancel button
                params.width = animatedSearchBar.getMeasuredWidth() - animatedSearchBar.findViewById(R.id.cancel).getMeasuredWidth();
                view.requestLayout();
            }
        });
    }

    /**
     * When the ClinAD menu is detached from the window, we must hide the list
     * of auto-complete results.
     */
    protected void onDetachedFromWindow() {
        // Hidden on detach so a menu that is attached again does not show old suggestions.
        super.onDetachedFromWindow();

        this.view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
    }

    /**
     * Sets whether the search view should try to focus itself when the menu is
     * attached to the window.
     *
     * @param auto
     *            {@code true} if it should.
     */
    public void setSearchAutoFocus(boolean auto) {
        searchAutoFocus = auto;
        // Before resourceDownloaded the search view does not exist yet. The flag then takes effect
        // in onAttachedToWindow.
        if (auto && searchView != null) {
            searchView.requestFocus();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        sections.requestFocus();
        subsections.requestFocus();
        // The last request wins, so focus ends on the placeholder rather than on the lists or the
        // search field.
        view.findViewById(R.id.focusFixer).requestFocus();

        if (searchAutoFocus) {
            showSearch();
        }

        // Auto-focus applies to this attach only.
        searchAutoFocus = false;
    }

    /**
     * Gives focus to the search view and shows the keyboard after some delay.
     */
    public void showSearch() {
        TroposphereActivity.handler.postDelayed(new Runnable() {
            public void run() {
                searchView.requestFocus();
                InputMethodManager imm = (InputMethodManager)TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, 0);
            }
        }, 50);
    }

    /**
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    public void afterTextChanged(Editable s) {
        //Nothing
    }

    /**
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Nothing
    }

    /**
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One change is swallowed after a suggestion is picked. Every other change clears the
        // error and asks the controller for suggestions.
        if (ignoreTextChange) {
            ignoreTextChange = false;
        } else {
            errorView.setVisibility(View.GONE);
            controller.autoComplete(s.toString());
            // Suggestions are requested even for short input, but below two characters the list
            // stays hidden. "a" hides it; "ab" leaves it to showAutoSuggest.
            if (s.length() < 2) {
                view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the progress bars for a given background update message.
     *
     * @param message
     *            The background update message.
     */
    public void updateProgress(NotificationCenter.AppMessage message) {
        // Messages are ignored until the end of resourceDownloaded has set initialized. Null
        // messages are ignored too.
        if (initialized && message != null) {
            if (message.name.equals("background_update.download")) {
                //Get the progress bar
                ProgressBar progressBar = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);
                // The message extras must hold Integer values under "size" and "downloaded"
                // ("processed" below). A missing key unboxes null and throws.
                progressBar.setVisibility(View.VISIBLE);

                //Get the size max
                int size = (Integer)message.extra.get("size");
                progressBar.setMax(size);

                //Get the progress
                int progress = (Integer)message.extra.get("downloaded");
                progressBar.setProgress(progress);

                //Get the label
                TextView bglabel = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
                bglabel.setText(Config.getString(controller.getBasePath() + "lang.label.downloading"));
            } else if (message.name.equals("background_update.process")) {
                //Get the progress bar
                ProgressBar progressBar = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);

                //Get the size max
                int size = (Integer)message.extra.get("size");
                progressBar.setMax(size);

                //Get the progress
                int progress = (Integer)message.extra.get("processed");
                progressBar.setProgress(progress);

                //Get the label
                TextView bglabel = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
                // A processed count equal to size, or -1, means processing has finished. The label
                // goes back to the last update time and the bar hides. For example, size 40 with
                // processed 40 ends it.
                if (size == progress || progress == -1) {//We're done so update label text
                    long lastUpdate = Utils.getLastUpdateTime();
                    bglabel.setText(Config.getString(controller.getBasePath() + "lang.label.last_updated") + " " + format.format(new Date(lastUpdate)));
                    progressBar.setVisibility(GONE);
                } else {
                    bglabel.setText(Config.getString(controller.getBasePath() + "lang.label.processing"));
                    progressBar.setVisibility(VISIBLE);
                }

            }
        }
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        ClinadMenuSearchItem searchitem = (ClinadMenuSearchItem)searchModel.getItem(index);

        // Headers are neither item views nor show-more views, so clicks on them do nothing.
        if (searchitem.isItemView()) {
            String url = searchitem.getUrl();
            controller.processUrl(url);
        } else if (searchitem.isMoreView()) {
            ClinadMenuSearchShowMoreItem more = (ClinadMenuSearchShowMoreItem)searchitem;
            controller.showMore(more.getItemList(), more.getSectionName(), more);
        }
    }

    /**
     * Rows come straight from menu_items. On phones one more row, the background-update view,
     * follows them.
     */
    private class SectionsAdapter extends BaseAdapter {
        // Constants
        //Item type constants
        private final static int TYPE_ITEM = 0;
        /**
         * These values double as view-type indexes for recycling and must stay between 0 and
         * getViewTypeCount() - 1.
         */
        public final static int TYPE_BACKGROUND_UPDATE = 1;
        public final static int TYPE_HEADER_ITEM = 2;

        // Fields

        /**
         * The menu depth, for the current section.
         */
        private final JSONArray items;

        /**
         * The count of items in the list view.
         */
        private int count;

        /**
         * The position of the currently selected cell.
         */
        private int selected = -1;

        /**
         * Whether the current device is a phone.
         */
        private final boolean phone;

        // Constructor

        /**
         * Creates the view factory, setting the value for its menu depth.
         *
         * @param items
         *            The menu depth.
         */
        public SectionsAdapter(JSONArray items) {
            this.items = items;
            // A missing menu_items array gives zero rows, plus the extra row on phones.
            count = items == null ? 0 : items.size();
            phone = !Utils.isTablet();

            //We add one to the count to add the background update view at the end of the list
            if (phone) {
                count++;
            }
        }

        /**
         * Returns the number of different view types (three).
         *
         * @see android.widget.Adapter#getViewTypeCount()
         */
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns, 0 to 2.
            return 3;//We have normal, header and item
        }

        /**
         * @see android.widget.BaseAdapter#getItemViewType(int)
         */
        public int getItemViewType(int position) {
            //We have to make the last position always be the background update view
            if (phone && position == count - 1) {
                // On phones the constructor added one row after the JSON items. That last position
                // is the background-update view and must be checked before indexing items, which
                // has no entry for it.
                return TYPE_BACKGROUND_UPDATE;
            } else {//We check if it's a header
                org.telvono.JSONObject object = items.getJSONObject(position);
                return object.optBoolean("is_header") ? TYPE_HEADER_ITEM : TYPE_ITEM;
            }
        }

        /**
         * @see android.widget.BaseAdapter#isEnabled(int)
         */
        public boolean isEnabled(int position) {
            // The extra phone row and header rows return false here. The list never sends clicks
            // for them, so the sections click handler never calls getItem on the extra position.
            return getItemViewType(position) == TYPE_ITEM;//Only non-header items are enabled
        }

        /**
         * @see android.widget.BaseAdapter#areAllItemsEnabled()
         */
        public boolean areAllItemsEnabled() {
            // On phones the trailing background-update row is always disabled.
            return !phone;//On phone some views are disabled
        }

        /**
         * Sets an item as the currently selected item.
         *
         * @param selected
         *            The newly selected item.
         */
        public void setSelected(int selected) {
            this.selected = selected;
            // notifyDataSetChanged redraws the list, so the previous selection loses its
            // highlight.
            notifyDataSetChanged();
        }

        /**
         * Returns the number of rows in the view.
         *
         * @return The number of rows.
         */
        public int getCount() {
            return count;
        }

        /**
         * Returns the item attached to a view.
         *
         * @param position
         *            The position of the item.
         *
         * @return The item itself.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public org.telvono.JSONObject getItem(int position) {
            return items.getJSONObject(position);
        }

        /**
         * Returns the ID of the item in a given position.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they stay stable only while the items array is unchanged.
            return true;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int index, View view, ViewGroup parent) {
            int type = getItemViewType(index);
            View vi = null;

            //Check if we need to return the background or a regular view
            if (getItemViewType(index) == TYPE_BACKGROUND_UPDATE) {
                //Set the background while the view isn't attached to a parent
                if (backgroundUpdateView.getParent() == null) {
                    // This single background-update view is returned every time the row is drawn
                    // and is never recycled. Its background is set only while it has no parent,
                    // before the list first attaches it, so later redraws keep the same drawable.
                    Utils.setBackground(backgroundUpdateView, Utils.copyDrawable(getMenuDrawable("item")));
                }

                //Return the background view
                vi = backgroundUpdateView;
            } else {
                boolean is_header = (type == TYPE_HEADER_ITEM);

                // Create view container if it doesn't exist
                if (view == null) {
                    //Call view inflater, getting the layout of the item
                    view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.clinad_menu_item, parent, false);

                    // Set the tag object
                    ViewHolder tag = new ViewHolder(view, is_header);
                    // The holder is built once per inflated view, with its header flag fixed.
                    // Reuse is sound because the list only passes back convert views of the same
                    // type that getItemViewType reported.
                    view.setTag(tag);
                }

                //Get the tag object (with views above)
                ViewHolder tag = (ViewHolder)view.getTag();

                // Do dividers
                if (!is_header) {
                    // A row shows its bottom divider unless the row below is a header, and the
                    // last row always shows it. Testing index against count - 1 first keeps
                    // getItemViewType from reading past the end. On phones the row above the
                    // background-update row keeps its divider, because that row's type is not
                    // TYPE_HEADER_ITEM.
                    if (index >= count - 1 || getItemViewType(index + 1) != TYPE_HEADER_ITEM) {
                        tag.divider.setVisibility(View.VISIBLE);
                    } else {
                        tag.divider.setVisibility(View.GONE);
                    }
                }

                // Set the left icon
                Drawable icon = getMenuDrawable(String.format("icons[%d]", index));
                // Icons are keyed by raw row position with headers included, so the fourth row
                // uses "icons[3]". A missing key clears any icon left over from a recycled row.
                if (icon != null) {
                    //Set the left icon drawable
                    tag.leftIcon.setImageDrawable(icon);
                } else {//Hide it
                    //Set the left icon null
                    tag.leftIcon.setImageDrawable(null);
                }

                //Get item model
                org.telvono.JSONObject item = items.getJSONObject(index);
                // label must be a string or another CharSequence, or the cast throws.
                tag.text.setText((CharSequence)item.get("label"));//Set the item label

                //Check the type of the view
                if (is_header) {//If it's a header we have less logic to deal with
                    tag.rightIcon.setVisibility(View.GONE);//Headers have no right icon
                } else {//If it is a normal view
                    //Check if selected
                    if (index == selected) {//If we are the selected view
                        //Apply highlighted values
                        tag.text.setTextColor(Color.WHITE);//Set clear text color
                        // A recycled row may still carry either look, so both branches set text
                        // color and background every time. The selected row gets white text; every
                        // other row gets the item font and color again.
                        Utils.setBackground(view, tag.selected);
                    } else {//If we aren't
                        //Apply normal values
                        itemFont.setFont(tag.text);//Set the font and the color
                        Utils.setBackground(view, tag.normal);
                    }

                    //Do the right icon
                    JSONArray subitems = item.optJSONArray("sub_items");
                    if (subitems != null && subitems.size() > 0) {//This item has subitems
                        tag.rightIcon.setVisibility(View.VISIBLE);
                        // Disclosure images are keyed by row position, as with the left icons.
                        Drawable disclosure = getMenuDrawable(String.format("disclosure_images[%d]", index));//Get the disclosure
                        tag.rightIcon.setImageDrawable(disclosure);//Set the disclosure
                    } else {//Hide the disclosure
                        tag.rightIcon.setVisibility(GONE);
                    }
                }

                vi = view;
            }

            return vi;
        }

        /**
         * The view holder object.
         */
        private class ViewHolder {
            /**
             * The image view next to the label.
             */
            public ImageView leftIcon;

            /**
             * The image view at the far right, if item isn't header.
             */
            public ImageView rightIcon;

            /**
             * The text field.
             */
            public TextView text;

            /**
             * The divider at the bottom, if item isn't header.
             */
            public View divider;

            /**
             * The normal background drawable, if it isn't a header.
             */
            public Drawable normal;

            /**
             * The highlight background drawable, if it isn't a header.
             */
            public Drawable selected;

            // Constructor

            /**
             * Creates the view holder, filling all fields from the generated
             * view.
             *
             * @param view
             *            The generated view.
             *
             * @param header
             *            Whether the view is a header.
             */
            public ViewHolder(View view, boolean header) {
                leftIcon = (ImageView)view.findViewById(R.id.left_icon);
                rightIcon = (ImageView)view.findViewById(R.id.right_icon);
                text = (TextView)view.findViewById(R.id.text);
                divider = view.findViewById(R.id.bg_view);

                if (header) {
                    leftIcon.setPadding(headerIconMargin, 0, 0, 0);
                    rightIcon.setVisibility(GONE);
                    text.setPadding(headerTextMargin, 0, 0, 0);
                    headerFont.setFont(text);
                    Utils.setBackground(view, getMenuDrawable("header_bg"));
                    divider.setVisibility(View.GONE);
                } else {
                    leftIcon.setPadding(itemIconMargin, 0, 0, 0);

                    // Each row holds its own copies, so swapping backgrounds on one row does not
                    // affect the others.
                    normal = Utils.copyDrawable(getMenuDrawable("item"));
                    selected = Utils.copyDrawable(getMenuDrawable("item_highlight"));

                    rightIcon.setPadding(disclosureLeftMargin, 0, disclosureRightMargin, 0);
                    text.setPadding(itemTextMargin, 0, 0, 0);
                    itemFont.setFont(text);
                    Utils.setBackground(divider, getMenuDrawable("divider"));
                }
            }
        }
    }

    /**
     * A BaseAdapter class that allows one to fill in the subview. This class,
     * like the SectionsAdapter above, returns values based on what the mapping
     * says it should return.
     */
    private class SubSectionsAdapter extends BaseAdapter {
        // Fields

        /**
         * The array list of items that will fill the view.
         */
        private JSONArray items;

        /**
         * The count of items in the list view.
         */
        private int count;

        /**
         * The ID of the parent cell.
         */
        private int parentId;

        /**
         * The position of the currently selected cell.
         */
        private int selected = -1;

        // Constructor

        /**
         * Creates the subsections view factory.
         */
        public SubSectionsAdapter() {
            //We do nothing
        }

        /**
         * Sets the currently selected item.
         *
         * @param selected
         *            The newly selected item.
         */
        public void setSelected(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        /**
         * Sets the data for this subview.
         *
         * @param items
         *            The new items.
         *
         * @param parentId
         *            The ID of the main item view that has been clicked, so
         *            that we'll get the corresponding icons.
         */
        public void setData(JSONArray items, int parentId) {
            // A new parent section starts with no subsection selected. parentId picks the
            // disclosure images in getView: the first sub item under section 2 uses
            // "disclosure_images[2][0]", set as the icon's background.
            this.items = items;
            this.parentId = parentId;

            //Unselect the selected
            selected = -1;

            //Set the new value for the count
            count = items == null ? 0 : items.size();

            //Refresh
            notifyDataSetChanged();
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return count;
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the raw element; callers cast it to a JSON object.
            return items.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int index, View view, ViewGroup parent) {
            // Create view container if it doesn't exist
            if (view == null) {
                //Call view inflater, getting the layout of the item
                view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.clinad_menu_item, parent, false);

                // Set the tag object
                ViewHolder tag = new ViewHolder(view);
                view.setTag(tag);
            }

            //Get the tag object (with views above)
            ViewHolder tag = (ViewHolder)view.getTag();

            //Check if we are the selected view
            if (index == selected) {//If we are the selected view
                //Apply highlighted values
                tag.text.setTextColor(Color.WHITE);
                Utils.setBackground(view, tag.selected);
            } else {//If we aren't
                //Apply normal values
                itemFont.setFont(tag.text);//Set the font and the color
                Utils.setBackground(view, tag.normal);
            }

            // Do the right icon

            //Get the drawable associated with the current position
            Drawable disclosure = getMenuDrawable(String.format("disclosure_images[%d][%d]", parentId, index));

            //Update the icon
            Utils.setBackground(tag.rightIcon, disclosure);

            //Get item model
            org.telvono.JSONObject item = items.getJSONObject(index);
            tag.text.setText((CharSequence)item.get("label"));//Set the item label

            // Return the view container
            return view;
        }

        /**
         * The view holder object.
         *
         */
        private class ViewHolder {
            /**
             * The image view at the far right.
             */
            public ImageView rightIcon;

            /**
             * The text field.
             */
            public TextView text;

            /**
             * The normal background drawable.
             */
            public Drawable normal;

            /**
             * The highlight background drawable.
             */
            public Drawable selected;

            // Constructor

            /**
             * Creates the view holder, filling all fields from the generated
             * view.
             *
             * @param view
             *            The generated view.
             */
            public ViewHolder(View view) {
                rightIcon = (ImageView)view.findViewById(R.id.right_icon);
                text = (TextView)view.findViewById(R.id.text);

                normal = Utils.copyDrawable(getMenuDrawable("item"));
                selected = Utils.copyDrawable(getMenuDrawable("item_highlight"));

                rightIcon.setPadding(disclosureLeftMargin, 0, disclosureRightMargin, 0);
                text.setPadding(itemTextMargin, 0, 0, 0);
                itemFont.setFont(text);
            }
        }
    }

    // Image fetch

    private Drawable getMenuDrawable(String friendlyName) {
        // Returns null for names that were not downloaded or were not drawables, so callers must
        // handle null.
        return images.get(friendlyName);
    }

    /**
     * Html calls this for every image tag, and the source is not read: every tag gets the
     * "title_icon" image. Bounds are set once, to the intrinsic size, because an image span needs
     * bounds to draw.
     */
    public Drawable getDrawable(String source) {
        if (titleIcon == null) {
            titleIcon = images.get("title_icon");
            if (titleIcon != null) {
                titleIcon.setBounds(0, 0, titleIcon.getIntrinsicWidth(), titleIcon.getIntrinsicHeight());
            }
        }

        return titleIcon;
    }

    private void replaceDrawable(String friendlyName, Drawable d) {
        images.put(friendlyName, d);
    }
}
