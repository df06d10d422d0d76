/*
 * Inflates the basic_html_layout resource into this vertical layout and hands out its two web
 * views, navbar and html, for the caller to load and wire up.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.Controller;

/**
 * A navbar web view above a content web view, whose links go to the controller. The content
 * shows a loading indicator until its page has loaded.
 */
public class BasicHtmlLayout extends LinearLayout {
    private final HtmlView navbar;
    private final HtmlView html;

    public BasicHtmlLayout(Context context, Controller controller) {
        super(context);
        setOrientation(VERTICAL);
        // Uses the controller's inflater and attaches the inflated children to this layout, so the
        // findViewById calls below find them here.
        controller.getLayoutInflater().inflate(R.layout.basic_html_layout, this);
        navbar = findViewById(R.id.navbar);
        html = findViewById(R.id.html);
    }

    public HtmlView getHtmlView() {
        return html;
    }

    public HtmlView getNavbarView() {
        return navbar;
    }
}
