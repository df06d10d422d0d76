/*
 * Subclasses ViewPager without changing its behaviour and adds LayerAdapter, a PagerAdapter that
 * must also say whether a view belongs to one of its pages.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The pager of LayerView, whose adapter keeps the views of its pages itself.
 */
public class LayerPager extends ViewPager {

    public LayerPager(Context context) {
        super(context);
    }

    public LayerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Abstract, so each adapter supplies isViewFromAdapter besides PagerAdapter's own abstract
     * methods.
     */
    public static abstract class LayerAdapter extends PagerAdapter {
        /** True when the view is the page view of one of the adapter's pages. */
        public abstract boolean isViewFromAdapter(View view);
    }
}
