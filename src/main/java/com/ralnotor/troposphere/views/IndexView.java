/*
 * A search screen view that inflates an index layout and runs typed queries on a background thread
 * against a word index read from a cache response. Depending on the query, the hasHtml flag and
 * the data it holds, it shows matching rows, a header plus recently viewed entries, an HTML panel,
 * or a no-results message. The hosting Context must be an IndexController, which receives item
 * clicks, search text and no-results notices. resourcesDownloaded builds the row style map that
 * setData passes to the model, so it must run before setData for rows to get those styles. After
 * cancel(), setData, setLastViewed, search and any pending style runnable return early.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.IndexController;
import com.ralnotor.troposphere.index.R;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.models.IndexViewModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.telvono.JSONObject;

public class IndexView extends LinearLayout
{
    /**
     * Root of this view, inflated with attachToRoot false and then added explicitly as a child;
     * its indicator is shown on construction.
     */
    private final IndicatorContainer view;

    public final ListView items;

    private SearchView searchView;

    private TextView noResults;

    private HtmlView htmlView;

    private View focusFixer;
    private TextView header;

    private final IndexController controller;
    /**
     * Created by setData; updateVisibility reads its count whenever the query is non-empty, so
     * setData must come first in that case.
     */
    private IndexViewModel model;
    private boolean hasHtml;
    /**
     * Row style map built by resourcesDownloaded and handed to IndexViewModel in setData; still
     * null if setData runs first.
     */
    private HashMap<String, Object> rowData;

    /**
     * Second index block of the same response, read from the offset where the strings block ends;
     * searched with find_in_index off the UI thread.
     */
    private FastVector words;
    /**
     * Adapter put back on the list whenever the query is cleared; only set while the query is
     * empty and hasHtml is false.
     */
    private ListAdapter lastViewed;
    private boolean cancelled;
    private boolean showKeyboardOnAttach;
    /**
     * While true, the next search with no hits notifies the controller. It is cleared after a
     * notice and set again by any search that finds hits.
     */
    private boolean postNoResultNotification = true;

    /**
     * The cast means ctx must implement IndexController; any other Context fails here with a
     * ClassCastException.
     */
    public IndexView(Context ctx)
    {
        super(ctx);
        controller = (IndexController) ctx;
        view = (IndicatorContainer) LayoutInflater.from(ctx).inflate(R.layout.index, this, false);
        addView(view);
        view.showIndicator();

        items = (ListView) view.findViewById(R.id.items);
        items.setOnItemClickListener(controller);

        searchView = (SearchView) view.findViewById(R.id.search);
        noResults = (TextView) view.findViewById(R.id.no_results);
        // The suggestions adapter has zero items and a no-op filter, so the search field never
        // shows suggestion rows.
        searchView.setSuggestionsModel(new DummyModel());
        searchView.setIconifiedByDefault(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);

        htmlView = (HtmlView) view.findViewById(R.id.html);
        htmlView.setVisibility(GONE);

        focusFixer = view.findViewById(R.id.focusFixer);

        header = (TextView) view.findViewById(R.id.last_entries);
        header.setPadding(Utils.dp2px(10), 0, 0, 0);

        // On gaining focus the keyboard is hidden and then shown implicitly for the text field. On
        // losing focus, search mode is left and the keyboard is hidden.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
            {
                InputMethodManager imm =
                    (InputMethodManager) controller.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                imm.showSoftInput(searchView.getQueryTextView(), InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                cancelSearchMode();
                InputMethodManager imm =
                    (InputMethodManager) controller.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        });

        searchView.setQueryHint(Config.getString(controller.getBasePath() + "lang.label.search_input"));
        // Plain text with no IME suggestions, so each keystroke reaches onTextChanged as typed.
        searchView.getQueryTextView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Only acts on the list while the query is empty. With hasHtml set, the HTML panel replaces
     * list and header and the adapter is not stored. Otherwise the header shows the count, e.g. 3
     * entries formats the label with 3, and the adapter becomes the list's adapter. With a
     * non-empty query the stored adapter is left unchanged, so clearing the query later restores
     * the earlier one.
     */
    public void setLastViewed(BaseAdapter lastViewed)
    {
        if (cancelled)
            return;
        if (TextUtils.isEmpty(searchView.getQuery()))
        {
            if (hasHtml)
            {
                htmlView.setVisibility(VISIBLE);
                items.setVisibility(GONE);
                header.setVisibility(GONE);
            }
            else
            {
                if (lastViewed.getCount() > 0)
                {
                    String label =
                        Config.getString(controller.getBasePath() + "lang.label.last_viewed");
                    header.setText(String.format(label, lastViewed.getCount()));
                    header.setPadding(Utils.dp2px(10), 0, 0, 0);
                    header.setVisibility(VISIBLE);
                }
                else
                    header.setVisibility(GONE);
                this.lastViewed = lastViewed;
                items.setAdapter(lastViewed);
            }
        }
        else
        {
            header.setVisibility(GONE);
            items.setVisibility(VISIBLE);
            htmlView.setVisibility(GONE);
        }
        updateVisibility();
    }
    /**
     * Derives visibility from three inputs. Empty query: the HTML panel alone if hasHtml, else the
     * list, plus the header only when lastViewed has entries. Non-empty query: the list, plus the
     * no-results message when the model has zero rows.
     */
    private void updateVisibility()
    {
        if (TextUtils.isEmpty(searchView.getQuery()))
        {
            noResults.setVisibility(GONE);
            if (hasHtml)
            {
                htmlView.setVisibility(VISIBLE);
                items.setVisibility(GONE);
                header.setVisibility(GONE);
            }
            else
            {
                htmlView.setVisibility(GONE);
                if (lastViewed != null && lastViewed.getCount() > 0)
                {
                    header.setVisibility(VISIBLE);
                }
                else
                {
                    header.setVisibility(GONE);
                }
                items.setVisibility(VISIBLE);
            }
        }
        else
        {
            header.setVisibility(GONE);
            // The message is styled by the model before its text is set, so it matches the rows.
            if (model.getCount() == 0)
            {
                noResults.setVisibility(VISIBLE);
                model.styleTextView(noResults);
                noResults.setText(controller.getNoResultsText());
            }
            else
            {
                noResults.setVisibility(GONE);
            }
            items.setVisibility(VISIBLE);
            htmlView.setVisibility(GONE);
        }
    }

    public void setData(CacheResponse response, SparseArray<Drawable> drawableList, int defaultType)
    {
        if (cancelled)
            return;
        // Both vectors share one response: strings start at offset 0, and words starts at an
        // offset equal to the strings block's length.
        FastVector strings = new FastVector(response, 0);
        words = new FastVector(response, strings.getLength());
        model = new IndexViewModel(controller, strings, drawableList, defaultType, rowData);
        words.calculateIntSize(strings.getCount());
        // The query listener is attached only once words and model exist, so no search can run
        // against missing data.
        searchView.setOnQueryTextChangeListener(textListener);
    }
    TextWatcher textListener = new TextWatcher()
    {
        // Last trimmed query whose results were applied, or "" after the field was cleared; used
        // to decide whether a new miss deserves a notice.
        String lastSearch = "";
        @Override
        public void afterTextChanged(Editable s)
        {
            // Refreshes the close button after each edit so its state matches the new text.
            searchView.updateCloseButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count)
        {
            // The raw, untrimmed text is saved, but the search uses the trimmed form, so a query
            // of only spaces counts as empty and shows the last viewed list.
            items.scrollTo(0, 0);
            controller.saveSearchText(s.toString());
            final String search = s.toString().trim();
            if (TextUtils.isEmpty(search))
            {
                lastSearch = "";
                items.setAdapter(lastViewed);
                updateVisibility();
            }
            else
            {
                // Each keystroke starts its own thread and none is stopped; stale results are
                // dropped by the query check below.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        int[] positions =
                            words.find_in_index(search);
                        // The rest runs on the UI thread and only while the query is still the one
                        // searched, so a search that finishes late cannot overwrite a newer one.
                        post(() -> {
                            if (!search.equals(getSearchText().trim()))
                                return;
                            if (positions.length == 0)
                            {
                                // Example: "abc" finds nothing, so the controller is notified and
                                // the flag is cleared. Then "abcd" also misses, but it contains
                                // "abc", so no second notice. Then "xyz" misses, and neither
                                // string contains the other, so the controller is notified again.
                                if (search.length() != 0 &&
                                    (postNoResultNotification ||
                                     (!lastSearch.contains(search) && !search.contains(lastSearch))))
                                {
                                    controller.noResults();
                                    postNoResultNotification = false;
                                }
                                else if (search.length() == 0)
                                {
                                    postNoResultNotification = true;
                                }
                            }
                            else
                            {
                                // Any hit sets the flag again, so the next miss always notifies.
                                postNoResultNotification = true;
                            }
                            lastSearch = search;
                            // Hands the matched positions and the list to the model, which applies
                            // them to the rows.
                            model.setResults(positions, items);
                            // Posted after the results, which setResults posts, so the
                            // visibility update sees their count.
                            post(() -> updateVisibility());
                        });
                    }
                }.start();
            }
        }
    };

    /**
     * Returns the untrimmed query; callers comparing against a search must trim it themselves, as
     * the result check does.
     */
    public String getSearchText() {
        return searchView.getQuery().toString();
    }

    /**
     * If the search field holds focus, moving focus to focusFixer fires the focus listener, which
     * hides the keyboard. Otherwise the keyboard is hidden directly.
     */
    private void cancelSearchMode() {
        if (view.findFocus() == searchView)
        {
            focusFixer.requestFocus();
        }
        else
        {
            InputMethodManager imm =
                (InputMethodManager) controller.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Takes focus off the search field before detaching; if the field had it, the focus
        // listener leaves search mode and hides the keyboard.
        focusFixer.requestFocus();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // setShowKeyboardOnAttach must be called before the view is attached for this to have any
        // effect.
        if (showKeyboardOnAttach)
        {
            showKeyboard();
        }
    }

    /**
     * Focus first goes to focusFixer, so the request 50 ms later on the shared handler is a real
     * focus change that the listener sees before the keyboard is asked for.
     */
    private void showKeyboard() {
        focusFixer.requestFocus();
        TroposphereActivity.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                searchView.getQueryTextView().requestFocus();
                InputMethodManager imm = (InputMethodManager) controller.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, 0);
            }
        }, 50);
    }

    /**
     * Colors, dividers, backgrounds and header font are applied later on the UI handler, while the
     * row style map is built at once and returned. Row defaults are black, DROID_SANS and a 40 dp
     * height. Each call replaces rowData with a new map.
     */
    public HashMap<String, Object> resourcesDownloaded(final JSONObject resources)
    {
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                // Text color defaults to opaque black and the bar background to white when the
                // keys are absent.
                String color = resources.optString("search_bar_color", "#ff000000");
                int search_bar_color = Utils.string2color(color);
                String background = resources.optString("search_bar_background_color", "#ffffff");
                int search_bar_background = Utils.string2color(background);
                ((View) searchView.getParent()).setBackgroundColor(search_bar_background);
                searchView.setContentColor(search_bar_color);
                searchView.setVisibility(VISIBLE);

                String separatorColor = resources.optString("separator_color", "#ff000000");
                int separator_color = Utils.string2color(separatorColor);
                items.setDivider(new ColorDrawable(separator_color));
                items.setDividerHeight(1);

                // An image already loaded under this key wins over any background color given in
                // the resources.
                AsynchronousController.AsyncState backgroundImage = controller.getAsyncState("background.image");
                if (backgroundImage == null)
                {
                    JSONObject backgroundJson = resources.optJSONObject("background");
                    if (backgroundJson != null)
                    {
                        String colorString = backgroundJson.optString("color");
                        if (colorString != null)
                        {
                            int rgb = Utils.string2color(colorString);
                            Utils.setBackground(items, new ColorDrawable(rgb));
                        }
                    }
                }
                else
                {
                    Utils.setBackground(items, (Drawable) backgroundImage.value);
                }

                JSONObject headerJson = resources.optJSONObject("header");
                if (headerJson != null)
                {
                    JSONObject headerFont = headerJson.optJSONObject("android_font");
                    if (headerFont != null)
                    {
                        String fontFamily = headerFont.optString("family");
                        if (fontFamily != null)
                        {
                            header.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
                        }
                        else
                        {
                            header.setTypeface(Typeface.DEFAULT);
                        }
                        // The size string defaults to "40dpx" and is converted to pixels, so the
                        // size is set in px units.
                        String sizeData = headerFont.optString("size", "40dpx");
                        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpxString2px(sizeData));
                        color = headerFont.optString("color", "#ff000000");
                        header.setTextColor(Utils.string2color(color));
                    }

                    // Same precedence for the header: a loaded image under this key beats the
                    // header's background color.
                    backgroundImage = controller.getAsyncState("header.background.image");
                    if (backgroundImage == null)
                    {
                        JSONObject backgroundJson = headerJson.optJSONObject("background");
                        if (backgroundJson != null)
                        {
                            String colorString = backgroundJson.optString("color");
                            if (colorString != null)
                            {
                                int rgb = Utils.string2color(colorString);
                                Utils.setBackground(header, new ColorDrawable(rgb));
                            }
                        }
                    }
                    else
                    {
                        Utils.setBackground(header, (Drawable) backgroundImage.value);
                    }
                }
            }
        });
        // The defaults are put first, so any key the row JSON omits keeps its default value.
        rowData = new HashMap<>();
        // Default data in case there is no row data received.
        rowData.put("color", Color.BLACK);
        rowData.put("typeface", Utils.DROID_SANS);
        rowData.put("height", Utils.dp2px(40));
        JSONObject rowJson = resources.optJSONObject("row");
        if (rowJson != null)
        {
            JSONObject rowFont = rowJson.optJSONObject("android_font");
            if (rowFont != null)
            {
                String fontFamily = rowFont.getString("family");
                if (fontFamily != null)
                {
                    rowData.put("typeface", Typeface.create(fontFamily, Typeface.NORMAL));
                }
                else
                {
                    rowData.put("typeface", Typeface.DEFAULT);
                }
                String sizeData = rowFont.optString("size", "40dpx");
                // The row font size is stored under "height", not as a text size, so it sets each
                // row's height.
                rowData.put("height", Utils.dpxString2px(sizeData));
                String color = rowFont.optString("color", "#ff000000");
                rowData.put("color", Utils.string2color(color));
            }

            AsynchronousController.AsyncState backgroundImage = controller.getAsyncState("row.background.image");
            if (backgroundImage == null)
            {
                JSONObject backgroundJson = rowJson.getJSONObject("background");
                if (backgroundJson != null)
                {
                    String colorString = backgroundJson.getString("color");
                    if (colorString != null)
                    {
                        int rgb = Utils.string2color(colorString);
                        rowData.put("background", new ColorDrawable(rgb));
                    }
                }
            }
            else
            {
                // The loaded value is stored as it is, and the model receives it as the row
                // background.
                rowData.put("background", backgroundImage.value);
            }
        }
        return rowData;
    }

    /**
     * Null or empty values are ignored. Setting the query without submitting still fires
     * onTextChanged once setData has attached the listener.
     */
    public void search(String value)
    {
        if (cancelled)
            return;
        if (value != null && value.length() > 0)
        {
            searchView.setQuery(value, false);
        }
    }

    /**
     * Permanent: nothing here resets the flag, and a running search thread still posts its
     * results.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public HtmlView getHtmlView()
    {
        return htmlView;
    }

    public IndicatorContainer getView()
    {
        return view;
    }

    public boolean hasHtml()
    {
        return hasHtml;
    }

    public void setHasHtml(boolean hasHtml)
    {
        this.hasHtml = hasHtml;
    }

    public void setShowKeyboardOnAttach(boolean show)
    {
        showKeyboardOnAttach = show;
    }

    /**
     * Adapter that always has zero rows; its filter returns the same empty FilterResults each time
     * and publishes nothing.
     */
    private class DummyModel extends BaseAdapter implements Filterable
    {
        Filter filter = new Filter()
        {
            FilterResults filterResults = new FilterResults();
            @Override
            protected void publishResults(
                CharSequence constraint,
                FilterResults results)
            {
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                return filterResults;
            }
        };

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public Filter getFilter()
        {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return convertView;
        }

    }

}
