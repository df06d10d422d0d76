/*
 * Suggests drugs through an inner adapter that keeps a DrugProvider's drugs whose lowercased names
 * start with the lowercased text, and shows each match as a padded text row. setDrugProvider
 * installs the adapter; rows take the font and item background set on this view when they are
 * first built, so those setters belong before the first suggestions appear. Picking a suggestion
 * fills the field with the drug's name. blockCompletion stops the superclass's filtering and
 * onTextChanged lifts it.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.Drug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The drug field of the interactions screen: typing suggests the drugs whose names start with the
 * text, ignoring case; the suggestions are Drug items. While completion is blocked text changes
 * suggest nothing; the block ends with the next edit that leaves text in the field.
 */
public class InteractionsTextView extends AutoCompleteTextView {

    /** The drugs to suggest from, by position in the drug vector. */
    public interface DrugProvider {
        int getDrugCount();

        Drug getDrug(int position);
    }

    private Font font;
    private int itemBackgroundColor;
    private boolean blockCompletion;

    public InteractionsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the font to the field now and keeps it for suggestion rows built later.
     */
    public void setFont(Font font) {
        this.font = font;
        font.setFont(this);
    }

    public void setItemBackgroundColor(int color) {
        itemBackgroundColor = color;
    }

    public void setBlockCompletion(boolean block) {
        blockCompletion = block;
    }

    public void setDrugProvider(DrugProvider provider) {
        setAdapter(new Suggestions(provider));
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (!blockCompletion) {
            // While blocked, the filter is not asked for new suggestions.
            super.performFiltering(text, keyCode);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any edit that leaves text clears the block; an edit that empties the field leaves the
        // block as it was.
        if (text.length() > 0) {
            blockCompletion = false;
        }
    }

    private class Suggestions extends BaseAdapter implements Filterable {
        private final DrugProvider provider;
        /**
         * Replaced as a whole by publishResults; starts empty, so the adapter has no rows before
         * the first filter.
         */
        private List<Drug> matches = new ArrayList<Drug>();

        Suggestions(DrugProvider provider) {
            this.provider = provider;
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public Object getItem(int position) {
            return matches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the drug's own id, not its position in the list.
            return matches.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows already carry their padding, background and font, so only a new row is
            // styled; every row gets its text.
            TextView row = (TextView) convertView;
            if (row == null) {
                row = new TextView(parent.getContext());
                int padding = Utils.dp2px(10);
                row.setPadding(padding, padding, padding, padding);
                row.setBackgroundColor(itemBackgroundColor);
                if (font != null) {
                    font.setFont(row);
                }
            }
            row.setText(matches.get(position).getName());
            return row;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    ArrayList<Drug> found = new ArrayList<Drug>();
                    // Locale.ROOT makes lowercasing the same under every device locale, so
                    // matching does not follow language rules such as the Turkish dotted i.
                    String prefix = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
                    // An empty prefix ends the loop before the first drug, so empty or null text
                    // gives no suggestions; otherwise every drug is scanned and null ones are
                    // skipped, so "as" matches "Aspirin".
                    for (int i = 0; i < provider.getDrugCount() && !prefix.isEmpty(); i++) {
                        Drug drug = provider.getDrug(i);
                        if (drug != null && drug.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                            found.add(drug);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence text, FilterResults results) {
                    // The Filter framework calls this on the UI thread, after performFiltering,
                    // with the list built there.
                    matches = (List<Drug>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object drug) {
                    // This is the text put in the field when a suggestion is picked.
                    return ((Drug) drug).getName();
                }
            };
        }
    }
}
