/*
 * Inflates the section leads layout into an IndicatorContainer and keeps the two child views it
 * finds by id. The owner then drives the refresh gesture and fills the list through the getters.
 * The layout must contain both ids, since findViewById returns null for a missing one.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.R;

/**
 * The section leads screen: the list of leads in a scroll view that is pulled down to refresh,
 * with a loading indicator over it.
 */
public class SectionLeadsContainer extends IndicatorContainer {
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final SectionLeadsView sectionLeadsView;

    public SectionLeadsContainer(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.section_leads, this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        sectionLeadsView = findViewById(R.id.section_leads);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public SectionLeadsView getSectionLeadsView() {
        return sectionLeadsView;
    }
}
