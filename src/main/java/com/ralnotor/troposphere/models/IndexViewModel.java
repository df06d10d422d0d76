/*
 * Shows a filtered subset of rows held as JSON strings in a FastVector in a ListView. The table
 * supplied by setResults picks which vector rows appear and in what order. Each row becomes a
 * TextView that shows its HTML label "l" and, on the right, a drawable from itemTypes chosen by
 * its type "t", or by defaultType when "t" is absent.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.telvono.JSONException;
import org.telvono.JSONObject;

public class IndexViewModel extends BaseAdapter {
	/**
	 * Stays 0 until setResults runs, so the list shows nothing before a first result arrives.
	 */
	private int count;       // count of views in list view
	private final int defaultType;
	private final FastVector vector;
	/**
	 * Read by styleTextView under "color", "background", "typeface" and "height"; "height" is
	 * applied as the text size in pixels.
	 */
	private final HashMap<String, Object> rowData;    // configuration mapped variables
	private final SparseArray<Drawable> itemTypes;
	/**
	 * Maps list positions to vector rows: with table {4, 9}, list position 1 shows vector row 9.
	 */
	private int[] table;
	private Context mContext;
	private int padding;

	public IndexViewModel(Context mContext,
						  FastVector vector,
						  SparseArray<Drawable> itemTypes,
						  int defaultType,
						  HashMap<String, Object> rowData) {
		super();
		this.padding = Utils.dp2px(10);
		this.mContext = mContext;
		this.vector = vector;
		this.count = 0;
		this.itemTypes = itemTypes;
		this.defaultType = defaultType;
		this.rowData = rowData;
	}

	public Object getItem(int position) {
		return Utils.jsonString2map(vector.getString(this.table[position]));
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item;
		int itemType;
		TextView tv = (TextView) convertView;
		
		// Only newly created views are styled, since every view this adapter hands out was styled
		// when created.
		if (convertView == null) {
			tv = new TextView(this.mContext);
			styleTextView(tv);
		}
		try {
			item = new JSONObject(this.vector.getString(this.table[position]));
			// set text from current item
			tv.setText(Html.fromHtml(item.getString("l")));
			// get type from current item or get default type
			itemType = item.optInt("t", this.defaultType);
			// set icon image for current label.
			tv.setCompoundDrawablesWithIntrinsicBounds(
				null, null, itemTypes.get(itemType), null);
		} catch (JSONException e) {
		}
		return tv;
	}

	public void styleTextView(TextView view) {
		view.setTextColor((int) rowData.get("color"));
		Utils.setBackground(view, (Drawable) rowData.get("background"));
		view.setTypeface((Typeface) rowData.get("typeface"));
		view.setPadding(this.padding, 0, this.padding, 0);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer) rowData.get("height"));
		// Padding is 10dp left and right and zero above and below; rows stay at least 44dp tall
		// even when the text is small.
		view.setMinHeight(Utils.dp2px(44));
	}

	public void setResults(final int[] result, final ListView view) {
		// Posting to the handler updates count and table and notifies the list together on that
		// handler's thread.
		TroposphereActivity.handler.post(new Runnable() {

			public void run() {
				count = result.length;
				table = result;
				notifyDataSetChanged();
				// The adapter is attached only when the list is not already using it, so repeated
				// results just refresh the data.
				if (view.getAdapter() != IndexViewModel.this)
					view.setAdapter(IndexViewModel.this);
			}
		});
	}

	public int getCount() {
		return this.count;
	}

}
