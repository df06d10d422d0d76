/*
 * Makes every HtmlView added as a child, whether inflated from XML or added in code, use this
 * container's spinner, so the child hides it in onPageFinished.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An IndicatorContainer whose HtmlView children use it as their indicator, so the spinner goes
 * once their page has loaded.
 */
public class FrameLoadingIndicator extends IndicatorContainer {

    public FrameLoadingIndicator(Context context) {
        super(context);
    }

    public FrameLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Setting the indicator directly overrides the child's own search through its parents.
        if (child instanceof HtmlView) {
            ((HtmlView) child).setIndicator(this);
        }
    }
}
