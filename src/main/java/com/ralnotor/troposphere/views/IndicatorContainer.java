/*
 * Keeps one ProgressBar, created on first use and centred at its own size, that showIndicator
 * makes visible and hideIndicator hides.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A frame that can show a loading spinner centred over its children.
 */
public class IndicatorContainer extends FrameLayout {
    private ProgressBar indicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showIndicator() {
        // The spinner is made on the first show and reused afterwards, so repeated shows never add
        // a second one.
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Children added after the spinner would cover it.
        indicator.bringToFront();
        indicator.setVisibility(VISIBLE);
    }

    public void hideIndicator() {
        // Hiding before any show does nothing, since no spinner exists yet.
        if (indicator != null) {
            indicator.setVisibility(GONE);
        }
    }
}
