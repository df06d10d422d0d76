package com.ralnotor.troposphere.indexsearchprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Inflates search_suggestions into itself. The layout needs a CustomListView with id suggestions
 * and a TextView with id no_results.
 */
public class IndexSuggestionView extends LinearLayout {

	private CustomListView listView;
	private TextView noResults;

	public IndexSuggestionView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.search_suggestions, this);
		listView = findViewById(R.id.suggestions);
		noResults = findViewById(R.id.no_results);
	}

	public CustomListView getListView() {
		return listView;
	}

	public TextView getNoResults() {
		return noResults;
	}
}
