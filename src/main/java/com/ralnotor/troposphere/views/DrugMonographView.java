/*
 * Lays a drug monograph out as plain Android views in a white, padded scroll column, rebuilt from
 * scratch by each setData call. Links from the manufacturer and the related resources are resolved
 * against the base URL and go to the controller's processUrl, and the phone button opens the
 * dialler. The state object given to setHistoryState is shared with the caller: saveState writes
 * the scroll offset into it and the next setData reads it back, so setHistoryState must come
 * before setData for the offset to be restored.
 */
package com.ralnotor.troposphere.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.DrugMonographController;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * A drug monograph: its title, the manufacturer with a link and a phone button, its sections
 * ({title, text} with text as HTML) and its related resources ({type, title, url}), each with the
 * icon of its type. The scroll position is kept in the page's history state.
 */
public class DrugMonographView extends ScrollView {
    private final DrugMonographController controller;
    private final LinearLayout content;
    /**
     * Owned by the caller's history; while null, the scroll is neither saved nor restored.
     */
    private JSONObject state;

    public DrugMonographView(DrugMonographController controller) {
        super(controller);
        this.controller = controller;
        setBackgroundColor(Color.WHITE);
        content = new LinearLayout(controller);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dp2px(16);
        content.setPadding(padding, padding, padding, padding);
        addView(content);
    }

    public void setHistoryState(JSONObject state) {
        this.state = state;
    }

    /** Shows the monograph; its links resolve against baseUrl. */
    public void setData(JSONObject monograph, final String baseUrl) {
        // Clears the views of any earlier monograph, so repeated calls replace the content rather
        // than append to it.
        content.removeAllViews();
        addText(content, monograph.optString("title"), 24, true);
        final JSONObject manufacturer = monograph.optJSONObject("manufacturer");
        if (manufacturer != null) {
            LinearLayout row = new LinearLayout(getContext());
            // Width 0 with weight 1 lets the name take whatever room the buttons leave, which
            // pushes the buttons to the row's right end.
            row.addView(newText(manufacturer.optString("name"), 16, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (manufacturer.has("url")) {
                addButton(row, "url_icon", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read when the button is tapped, not when the row is built.
                        controller.processUrl(Utils.realUrl(manufacturer.getString("url"), baseUrl));
                    }
                });
            }
            if (manufacturer.has("phone")) {
                addButton(row, "phone_icon", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.startActivity(new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + manufacturer.getString("phone"))));
                    }
                });
            }
            content.addView(row);
        }
        JSONArray sections = monograph.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            // The 16dp top padding separates each section title from the text above it.
            addText(content, section.optString("title"), 18, true).setPadding(0, Utils.dp2px(16), 0, 0);
            // Section text is HTML, so its markup renders as styled text rather than as raw tags.
            addText(content, Html.fromHtml(section.optString("text"), Html.FROM_HTML_MODE_LEGACY), 16, false);
        }
        JSONArray related = monograph.optJSONArray("related_resources");
        for (int i = 0; related != null && i < related.length(); i++) {
            final JSONObject resource = related.getJSONObject(i);
            TextView link = addText(content, resource.optString("title"), 16, false);
            link.setPadding(0, Utils.dp2px(12), 0, 0);
            // The icon is looked up by type: a resource of type "video" gets the drawable
            // "related_video". The title itself is the tap target.
            link.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("related_" + resource.optString("type")), null, null, null);
            link.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.processUrl(Utils.realUrl(resource.getString("url"), baseUrl));
                }
            });
        }
        final Object scroll = state == null ? null : state.get("monograph_scroll");
        if (scroll != null) {
            // The scroll runs after the new views have been laid out; scrolling at once would be
            // limited by the content height from before this call.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, (Integer) scroll);
                }
            });
        }
    }

    public void saveState() {
        if (state != null) {
            // Stores the current offset, so a later setData with the same state object returns to
            // it.
            state.put("monograph_scroll", getScrollY());
        }
    }

    /** Asks the ad component to load its ad again. */
    public void refreshAd() {
        NotificationCenter.postNotification("google_ads.load");
    }

    /**
     * Builds a black label with the given size in sp and a bold or regular typeface, without
     * adding it anywhere; addText also appends it.
     */
    private TextView newText(CharSequence text, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Color.BLACK);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    private TextView addText(LinearLayout parent, CharSequence text, int sp, boolean bold) {
        TextView view = newText(text, sp, bold);
        parent.addView(view);
        return view;
    }

    private void addButton(LinearLayout row, String icon, OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(controller.getDrawable(icon));
        // A null background drops the button's default frame, leaving only the icon.
        button.setBackground(null);
        button.setOnClickListener(listener);
        row.addView(button);
    }
}
