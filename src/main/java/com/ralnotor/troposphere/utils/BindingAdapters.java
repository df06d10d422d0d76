/*
 * Static helpers that set a view's top margin and fill a text view from the config.
 */
package com.ralnotor.troposphere.utils;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.core.Controller;

/** Binding adapters the layouts' bindings call. */
public class BindingAdapters {

    /** Sets the top margin from a "10dp" size. */
    public static void setMarginTop(View view, String margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The last two characters are cut off, so "10dp" parses as 10; the view's layout params
        // must be MarginLayoutParams.
        params.topMargin = Utils.dp2px(Float.parseFloat(margin.substring(0, margin.length() - 2)));
        view.setLayoutParams(params);
    }

    /**
     * Shows the text at path in the config block of the view's controller (its Context), as HTML
     * when html is set, in capitals when allCaps is set, or fallback when there is none.
     */
    public static void setConfigText(TextView view, String path, boolean html, boolean allCaps, String fallback) {
        // The view's context must be a Controller, or this cast throws; with neither config text
        // nor fallback, the view is given null text.
        String text = Config.getString(((Controller<?>) view.getContext()).getAddress(path));
        if (text == null) {
            text = fallback;
        }
        view.setAllCaps(allCaps);
        view.setText(html && text != null ? Html.fromHtml(text) : text);
    }
}
