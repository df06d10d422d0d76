/*
 * Builds the bookmarks layout from its resource; the caller renders the list into the web view
 * from getHtmlView and calls setResources to fill the title and arm the done button.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.BookmarksController;

import org.telvono.JSONObject;

/**
 * The bookmarks page: a nav bar (shown in modal mode) with the page title and a done button that
 * closes the modal, over the web view the bookmark list is rendered into.
 */
public class BookmarksView extends android.widget.LinearLayout {
    private final HtmlView htmlView;

    public BookmarksView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.bookmarks_view, this);
        htmlView = findViewById(R.id.html);
    }

    /**
     * Until this runs, the done button has no listener, so tapping it does nothing; the title
     * comes from meta.title in resources.
     */
    public void setResources(JSONObject resources, final BookmarksController controller) {
        ((TextView) findViewById(R.id.navbar_title)).setText(resources.searchString("meta.title"));
        findViewById(R.id.done).setOnClickListener(v -> controller.manager.getLayoutManager().removeModal());
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }
}
