/*
 * Backs the search-suggestion drop-down with a list adapter and its filter. The constructor reads
 * one cached response as two FastVectors: the entries as JSON strings, then a word index stored
 * right after them. For empty text the filter loads the recently-viewed history from the web
 * cache; otherwise it asks the word index for matching entry indices. setResults stores whichever
 * result arrived along with the row count. Every accessor then checks the same states in the same
 * order: the no-results row first, then matched entries, then history under a header row.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class ActionBarSuggestionsModel extends BaseAdapter implements Filterable {
	
	/**
	 * History rows for an empty query; while non-null, row 0 is the header and row n shows element
	 * n-1.
	 */
	private JSONArray recentlyViewed;
	/**
	 * Entry indices returned by find_in_index; row i shows the jsons entry at table[i].
	 */
	private int[] table;
	private final FastVector jsons;
	private final FastVector words;
	private int count;
	/**
	 * Row icons keyed by an entry's "t" value.
	 */
	private final SparseArray<Drawable> itemTypes;
	private final int defaultType;
	/**
	 * Style settings read by key in getView: header_height, header_font, header_background,
	 * item_font, item_background.
	 */
	private final JSONObject rowData;
	private final TroposphereActivity context;
	private String noResultsLabel;
	
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	
	public ActionBarSuggestionsModel(CacheResponse data,
			SparseArray<Drawable> itemTypes,
			int defaultType,
			JSONObject rowData,
			String noResultsLabel) {
		// Both vectors read the same data: entries start at offset 0 and the word index starts
		// right after the entries' length.
		jsons = new FastVector(data, 0);
		words = new FastVector(data, jsons.getLength());
		// The word index is given the entry count before any lookup runs.
		words.calculateIntSize(jsons.getCount());
		count = 0;
		
		this.itemTypes = itemTypes;
		this.defaultType = defaultType;
		this.rowData = rowData;
		context = TroposphereActivity.getActivity();
		this.noResultsLabel = noResultsLabel;
	}
	
	/**
	 * Stays 0 until a filter result arrives; after that it is the match count, the history length
	 * plus one header, or 1 for the no-results row.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Item rows return the label parsed as HTML; the header row returns null.
	 */
	public Object getItem(int position) {
		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			return Html.fromHtml(getLabel(position));
		}
		return null;
	}
	
	/**
	 * Posts a notification with the selected name before returning the URL; entries keep the label
	 * under "l" and the URL under "u".
	 */
	public String getUrl(int position) {
		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			if (recentlyViewed == null) {
				JSONObject map = Utils.jsonString2map(jsons.getString(table[position]));
				NotificationCenter.postNotification("search.select_item", "item_name", Html.fromHtml(map.getString("l")).toString());
				return map.getString("u");
			} else {
				JSONObject item = recentlyViewed.getJSONObject(position - 1);
				NotificationCenter.postNotification("search.recently_viewed.select_item", "item_name", item.getString("title"));
				return item.getString("url");
			}
		}
		return null;
	}

	/**
	 * Checked in order: no-results label, matched entry's "l", then history title, where position
	 * - 1 skips the header.
	 */
	public String getLabel(int position) {
		return (showNoResults) ? noResultsLabel : (recentlyViewed == null) ? Utils.jsonString2map(jsons.getString(table[position])).getString("l") : recentlyViewed.getJSONObject(position - 1).getString("title");
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * With history shown, the header row is disabled, so not every row is enabled.
	 */
	public boolean areAllItemsEnabled() {
		return recentlyViewed == null && !showNoResults;
	}
	
	public boolean isEnabled(int position) {
		return (getItemViewType(position) == VIEW_TYPE_ITEM && !showNoResults);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only row 0 is a header, and only while history is shown and the no-results row is not.
		return (recentlyViewed != null && position <= 0 && !showNoResults) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	/**
	 * Styling is applied once, at inflation, based on the type of the row the view was first made
	 * for; Android reuses views only within the same type, so a recycled view keeps matching
	 * styling.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TextView titleView;
		ViewHolder holder;
		if (view == null) {
			view = context.getLayoutInflater().inflate(R.layout.index_suggestion_item, parent, false);
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
					return false;
				}
			});
			holder = new ViewHolder(view);
			view.setTag(holder);
			titleView = holder.title;
			int padding = Utils.dp2px(5);
			titleView.setCompoundDrawablePadding(Utils.dp2px(5));
			titleView.setPadding(padding, padding, padding, padding);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setSingleLine(false);
			Font titleFont;
			int titleBackground;
			if (getItemViewType(position) == VIEW_TYPE_HEADER) {
				titleView.getLayoutParams().height = (int) rowData.get("header_height");
				titleFont = (Font) rowData.get("header_font");
				titleBackground = rowData.getInt("header_background");
			} else {
				// Items use the header height only as a minimum, so multi-line labels can grow,
				// while the header gets a fixed height.
				titleView.setMinHeight((int) rowData.get("header_height"));
				titleFont = (Font) rowData.get("item_font");
				titleBackground = rowData.getInt("item_background");
			}
			titleFont.setFont(titleView);
			view.setBackgroundColor(titleBackground);
		} else {
			holder = (ViewHolder) view.getTag();
			titleView = holder.title;
		}
		
		if (showNoResults) {
			titleView.setText(Html.fromHtml(noResultsLabel));
			titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else if (recentlyViewed == null) {
			JSONObject map = new JSONObject(jsons.getString(table[position]));
			titleView.setText(Html.fromHtml(map.getString("l")));
			// Entries without "t" fall back to defaultType; a type with no registered drawable
			// gives a null icon, which means no icon.
			int type = map.optInt("t", defaultType);
			Drawable icon = itemTypes.get(type);
			titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		} else {
			if (position == 0) {
				titleView.setText("RECENTLY VIEWED");
			} else {
				titleView.setText(Html.fromHtml(recentlyViewed.getJSONObject(position - 1).getString("title"))); // position - 1 skips the header row
			}
			titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		return view;
	}
	
	private static class ViewHolder {
		public TextView title;
		
		public ViewHolder(View row) {
			title = row.findViewById(R.id.title);
		}
	}

	private boolean showNoResults;
	/**
	 * Clears all state first so an old table and old history never mix. Example: history of 3
	 * gives count 4; an int[] of 5 gives count 5; null results give 0.
	 */
	private void setResults(CharSequence query, Object results) {
		count = 0;
		table = null;
		recentlyViewed = null;
		
		if (results != null) {
			if (results instanceof JSONArray) {
				recentlyViewed = (JSONArray) results;
				count = recentlyViewed.length()+1; // one extra row for the header
			} else if (results instanceof int[]) {
				table = (int[]) results;
				count = table.length;
			}
		}
		
		showNoResults = false;
		// The no-results row appears only for a non-empty query that matched nothing and only when
		// a label was supplied; an empty query with no history shows an empty list.
		if (count == 0 && !TextUtils.isEmpty(query) && noResultsLabel != null) {
			showNoResults = true;
			count = 1;
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Created lazily and reused, always over the same words vector.
	 */
	public Filter getFilter() {
		if (filter == null) {
			filter = new SuggestionFilter(words);
		}
		return filter;
	}

	private SuggestionFilter filter;
	
	private class SuggestionFilter extends Filter {

        private final FastVector wordsVector;

        public SuggestionFilter(FastVector wordsVector) {
            this.wordsVector = wordsVector;
        }

        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults results = new FilterResults();
            if (text == null || text.toString().length() == 0) {
            	CacheResponse recentlyViewedResponse = WebCache.getInstance().get("http://localstorage/user/history/recently_viewed.json");
            	if (recentlyViewedResponse.getStatusCode() == 200) {
	            	JSONArray values = Utils.json2list(recentlyViewedResponse.getStringValue());
	                results.values = values;
	                results.count = values.length();
            	}
            } else {
                int[] values = wordsVector.find_in_index(text.toString());
                results.values = values;
                results.count = values.length;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence text, FilterResults results) {
        	// Runs on the UI thread, so the adapter's state changes and notifyDataSetChanged
        	// happen there.
        	setResults(text, results.values);
        }
    }

}
