/*
 * Sizes this frame as a percentage of the whole screen, not of its parent, by replacing the
 * measure spec of each dimension that has a percentage set; a dimension left at 0 is measured
 * normally. Each setter requests a new layout so the change takes effect.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * A frame whose width and height, once set, are percentages of the screen's; used as a modal
 * window and as an overlay inside other layouts.
 */
public class ModalLayout extends FrameLayout {
    private int percentageWidth;
    private int percentageHeight;

    public ModalLayout(Context context) {
        super(context);
    }

    public ModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentageWidth(int percent) {
        percentageWidth = percent;
        requestLayout();
    }

    public void setPercentageHeight(int percent) {
        percentageHeight = percent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        super.onMeasure(percentSpec(widthMeasureSpec, percentageWidth, screen.widthPixels),
                percentSpec(heightMeasureSpec, percentageHeight, screen.heightPixels));
    }

    /** An exact size of percent of screen, or the parent's spec when no percentage is set. */
    private static int percentSpec(int spec, int percent, int screen) {
        // For example, 80 percent of a 1080-pixel width gives an exact 864. The multiplication
        // comes before the division, so small percentages do not truncate to zero.
        return percent > 0 ? MeasureSpec.makeMeasureSpec(screen * percent / 100, MeasureSpec.EXACTLY) : spec;
    }
}
