/*
 * Serves search result rows to a ListView from one shared instance. Callers add single items or
 * whole lists to struct and then call rebuild, which flattens struct in order into rows and
 * notifies the list; nothing added shows before that. Each row kind builds a new view in
 * createView from its settings map, reading sizes, margins, typefaces and colours by fixed key
 * prefixes. Result rows give their URL through getUrl, and show-more rows expose their list and
 * section name for loading more hits.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telvono.JSONObject;

/**
 * The rows of the menu's search results, shared by every search view. The struct holds single
 * items and whole lists of items; rebuild flattens it into the rows shown, so items added to a
 * list already in the struct show after the next rebuild.
 */
public class ClinadMenuSearchModel extends BaseAdapter {
    /**
     * Created by the first getInstance call; synchronized makes concurrent first calls share one
     * instance.
     */
    private static ClinadMenuSearchModel instance;

    /**
     * Each entry is a ClinadMenuSearchItem or an ArrayList of them, and the entry order is the
     * display order.
     */
    private final ArrayList<Object> struct = new ArrayList<>();
    /**
     * The flattened rows the adapter serves; only rebuild refills it, so changes to struct show
     * only after a rebuild.
     */
    private final ArrayList<ClinadMenuSearchItem> rows = new ArrayList<>();

    public static synchronized ClinadMenuSearchModel getInstance() {
        if (instance == null) {
            instance = new ClinadMenuSearchModel();
        }
        return instance;
    }

    /** Drops every row at once. */
    public void clear() {
        // Calling rebuild here empties the list at once, with no separate call needed.
        struct.clear();
        rebuild();
    }

    public void addItemToStruct(ClinadMenuSearchItem item) {
        // Does not rebuild; call rebuild to show the item.
        struct.add(item);
    }

    /** The list itself is kept, not its current items. */
    public void addItemToStruct(ArrayList<ClinadMenuSearchItem> items) {
        struct.add(items);
    }

    /**
     * Removes the first entry equal to item, which means the same object, since the item classes
     * keep Object's equals; rows keep it until the next rebuild.
     */
    public void removeItemFromStruct(ClinadMenuSearchShowMoreItem item) {
        struct.remove(item);
    }

    public void rebuild() {
        rows.clear();
        // Struct [header, [hit1, hit2], more] gives the rows header, hit1, hit2, more; an entry of
        // any other type fails its cast.
        for (Object entry : struct) {
            if (entry instanceof List) {
                for (Object item : (List<?>) entry) {
                    rows.add((ClinadMenuSearchItem) item);
                }
            } else {
                rows.add((ClinadMenuSearchItem) entry);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when a rebuild shifts the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call builds a fresh row view from the item.
        return rows.get(position).createView(parent.getContext());
    }

    /** A row: its background and the settings map the menu fills (sizes in px, typefaces, colours). */
    public abstract static class ClinadMenuSearchItem {
        /**
         * Shared by every view the item builds; row applies it to each row.
         */
        final Drawable background;
        /**
         * Font family and colour keys hold Typeface, Integer or ColorStateList objects that are
         * cast when read; size and margin keys are read with optInt.
         */
        final JSONObject settings;

        ClinadMenuSearchItem(Drawable background, JSONObject settings) {
            this.background = background;
            this.settings = settings;
        }

        /**
         * Returns false here and true in the result row; isMoreView and getUrl follow the same
         * pattern for the show-more and result rows.
         */
        public boolean isItemView() {
            return false;
        }

        public boolean isMoreView() {
            return false;
        }

        public String getUrl() {
            return null;
        }

        abstract View createView(Context context);

        /** A row of the height in settings[heightKey] (wrapping when 0) with this item's background. */
        LinearLayout row(Context context, int orientation, String heightKey) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(orientation);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int height = settings.optInt(heightKey);
            // List children take AbsListView.LayoutParams; a height of 120 gives a 120 px row, and
            // 0 or less wraps the content.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
            Utils.setBackground(row, background);
            return row;
        }

        /** A label styled by settings[prefix + "FontSize" / "FontFamily" / "FontColor"]. */
        TextView label(Context context, CharSequence text, String prefix) {
            TextView label = new TextView(context);
            label.setText(text);
            int size = settings.optInt(prefix + "FontSize");
            // The size is set in pixels and only when positive; otherwise the TextView keeps its
            // default size.
            if (size > 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            label.setTypeface((Typeface) settings.get(prefix + "FontFamily"));
            Object color = settings.get(prefix + "FontColor");
            // A ColorStateList sets a colour per state and any other non-null value is cast to an
            // Integer colour; null keeps the default colour.
            if (color instanceof ColorStateList) {
                label.setTextColor((ColorStateList) color);
            } else if (color != null) {
                label.setTextColor((Integer) color);
            }
            return label;
        }

        /** label inside a row with the left, right and bottom margins settings[prefix + "LeftMargin"...]. */
        void addLabel(LinearLayout row, TextView label, String prefix) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin is always 0, so stacked labels are spaced only by their bottom
            // margins.
            params.setMargins(settings.optInt(prefix + "LeftMargin"), 0, settings.optInt(prefix + "RightMargin"), settings.optInt(prefix + "BottomMargin"));
            row.addView(label, params);
        }
    }

    /** The header of a section's results: its icon and its name, upper case when capitalize. */
    public static class ClinadMenuSearchHeaderItem extends ClinadMenuSearchItem {
        private final Drawable icon;
        private final String sectionName;
        private final boolean capitalize;

        public ClinadMenuSearchHeaderItem(Drawable background, JSONObject settings, Drawable icon, String sectionName, boolean capitalize) {
            super(background, settings);
            this.icon = icon;
            this.sectionName = sectionName;
            this.capitalize = capitalize;
        }

        @Override
        View createView(Context context) {
            LinearLayout row = row(context, LinearLayout.HORIZONTAL, "headerHeight");
            if (icon != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(icon);
                // The icon's left margin is applied as padding inside the ImageView.
                image.setPadding(settings.optInt("headerIconLeftMargin"), 0, 0, 0);
                row.addView(image);
            }
            // Font keys use the "header" prefix while margins use "headerLabel"; when capitalize
            // is set, the name is upper-cased in the default locale.
            addLabel(row, label(context, capitalize ? sectionName.toUpperCase(Locale.getDefault()) : sectionName, "header"), "headerLabel");
            return row;
        }
    }

    /**
     * One hit: its _source.title as HTML (image tags drawn by imageGetter) over its _source.date;
     * it opens _source.url, resolved against the menu's URL.
     */
    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem {
        private final JSONObject hit;
        private final String baseUrl;
        private final Html.ImageGetter imageGetter;

        public ClinadMenuSearchResultItem(Drawable background, JSONObject settings, JSONObject hit, String baseUrl, Html.ImageGetter imageGetter) {
            super(background, settings);
            this.hit = hit;
            this.baseUrl = baseUrl;
            this.imageGetter = imageGetter;
        }

        @Override
        public boolean isItemView() {
            // Marks a row that holds a hit with a URL, unlike header and show-more rows.
            return true;
        }

        @Override
        public String getUrl() {
            // Resolved at each call, so a relative _source.url becomes absolute against baseUrl.
            return Utils.realUrl(hit.searchString("_source.url"), baseUrl);
        }

        @Override
        View createView(Context context) {
            LinearLayout row = row(context, LinearLayout.VERTICAL, null);
            // Equal top and bottom padding from resultItemVerticalPadding spaces the stacked title
            // and date.
            int padding = settings.optInt("resultItemVerticalPadding");
            row.setPadding(0, padding, 0, padding);
            // A hit without a title still gets an empty title label; the date line is added only
            // when the hit has a date.
            String title = hit.searchString("_source.title", "");
            addLabel(row, label(context, Html.fromHtml(title, imageGetter), "resultItemLabel"), "resultItemLabel");
            String date = hit.searchString("_source.date");
            if (date != null) {
                addLabel(row, label(context, date, "resultItemDateLabel"), "resultItemDateLabel");
            }
            return row;
        }
    }

    /** The row that loads the next page of a section's hits into items, the list shown above it. */
    public static class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String label;
        private final ArrayList<ClinadMenuSearchItem> items;
        private final String sectionName;

        public ClinadMenuSearchShowMoreItem(Drawable background, JSONObject settings, String label, ArrayList<ClinadMenuSearchItem> items, String sectionName) {
            super(background, settings);
            this.label = label;
            this.items = items;
            this.sectionName = sectionName;
        }

        @Override
        public boolean isMoreView() {
            // Lets callers tell this row apart from result rows; getUrl stays null for it.
            return true;
        }

        public ArrayList<ClinadMenuSearchItem> getItemList() {
            // The same list instance held in struct, so appending to it and rebuilding shows the
            // new rows above this one.
            return items;
        }

        public String getSectionName() {
            return sectionName;
        }

        @Override
        View createView(Context context) {
            LinearLayout row = row(context, LinearLayout.HORIZONTAL, "showMoreHeight");
            TextView text = label(context, label, "showMore");
            // Horizontal alignment comes from showMoreTextAlign and is combined with vertical
            // centring; the label fills the row so the alignment has room to take effect.
            text.setGravity(Utils.getGravity((String) settings.get("showMoreTextAlign")) | Gravity.CENTER_VERTICAL);
            row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return row;
        }
    }
}
