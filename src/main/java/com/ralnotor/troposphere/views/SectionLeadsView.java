/*
 * Builds the whole section list as views in code each time createView runs, reading sections,
 * leads and "more" entries from JSON. Its settings must come in before that call: setResources
 * (which must not be null, since createView reads the page title from it), setAdMetadata and
 * setScaleType. The controller passed to createView supplies every drawable, the base url for
 * relative links and images, and the tag for image requests, and it handles taps through
 * processUrl. Thumbnails load asynchronously through the shared WebCache and appear when their
 * response arrives.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.SectionLeadsController;
import com.ralnotor.troposphere.utils.Utils;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The list of sections: the page title, then per section a header, its leads (thumbnail, title,
 * icon; a tap opens the lead's url) and a "more" button. The ad slot goes before the section at
 * the ad's position. Backgrounds and borders are the controller's configured drawables.
 */
public class SectionLeadsView extends LinearLayout {
    private JSONObject adMetadata;
    private JSONObject resources;
    private ImageView.ScaleType scaleType;
    private SectionLeadsController controller;

    public SectionLeadsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdMetadata(JSONObject adMetadata) {
        this.adMetadata = adMetadata;
    }

    public void setResources(JSONObject resources) {
        this.resources = resources;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** Replaces the list with the given sections. */
    public void createView(JSONArray sections, SectionLeadsController controller) {
        // Stored first because every drawable() and url call made while building the list reads
        // it.
        this.controller = controller;
        // Clearing first makes a repeated call replace the list rather than append to it.
        removeAllViews();
        String title = resources.searchString("meta.title");
        if (title != null) {
            addView(label(title, 20, SectionLeadsController.DRAWABLE_TOP_HEADER, null));
        }
        for (int i = 0; i < sections.length(); i++) {
            // Without a "position" key the ad goes before section 1, that is, after the first
            // section. A position past the last index places no ad, and the 50dp strip appears
            // only if the ad drawable is configured.
            if (adMetadata != null && adMetadata.optInt("position", 1) == i) {
                addLine(50, SectionLeadsController.DRAWABLE_AD);
            }
            JSONObject section = sections.getJSONObject(i);
            addView(label(section.optString("title", ""), 18, SectionLeadsController.DRAWABLE_HEADER_BACKGROUND, null));
            addLine(2, SectionLeadsController.DRAWABLE_HEADER_BORDER);
            JSONArray leads = section.optJSONArray("leads");
            // A section without a "leads" array still gets its header and border, and each lead is
            // followed by a 1dp border.
            for (int j = 0; leads != null && j < leads.length(); j++) {
                addView(lead(leads.getJSONObject(j)));
                addLine(1, SectionLeadsController.DRAWABLE_LEAD_BORDER);
            }
            JSONObject more = section.optJSONObject("more");
            if (more != null) {
                // This is the only label given a url, so the "more" button is tappable while the
                // title and the headers are not.
                addView(label(more.optString("label", ""), 16, SectionLeadsController.DRAWABLE_MORE, more.optString("url", null)));
            }
        }
    }

    private View lead(JSONObject lead) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Utils.dp2px(8);
        row.setPadding(padding, padding, padding, padding);
        Utils.setBackground(row, drawable(SectionLeadsController.DRAWABLE_ITEM));
        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(scaleType);
        // Any type other than "slideshow", including a missing one, gets the article thumbnail
        // background.
        Utils.setBackground(thumbnail, drawable("slideshow".equals(lead.optString("type"))
                ? SectionLeadsController.DRAWABLE_THUMBNAIL_SLIDESHOW : SectionLeadsController.DRAWABLE_THUMBNAIL_ARTICLE));
        // Relative image urls are resolved against the controller's base url, and loadImage
        // ignores a null result.
        loadImage(thumbnail, Utils.realUrl(lead.optString("image", null), controller.getBaseUrl()));
        row.addView(thumbnail, new LayoutParams(Utils.dp2px(80), Utils.dp2px(60)));
        TextView title = text(lead.optString("title", ""), 16);
        title.setPadding(padding, 0, padding, 0);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(drawable(SectionLeadsController.DRAWABLE_ICON));
        row.addView(icon);
        openOnClick(row, lead.optString("url", null));
        return row;
    }

    private TextView label(String text, int size, String background, String url) {
        TextView label = text(text, size);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = Utils.dp2px(8);
        label.setPadding(padding, padding, padding, padding);
        Utils.setBackground(label, drawable(background));
        openOnClick(label, url);
        return label;
    }

    private TextView text(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        // setTextSize takes sp, so the sizes passed in (20, 18, 16) scale with the user's font
        // setting; the colour is a fixed dark grey.
        view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        return view;
    }

    /** Adds a full-width strip showing the drawable, when it is configured. */
    private void addLine(int heightDp, String background) {
        Drawable drawable = drawable(background);
        // An unconfigured drawable adds no view, so borders and the ad slot drop out rather than
        // leaving blank space.
        if (drawable != null) {
            View line = new View(getContext());
            Utils.setBackground(line, drawable);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(heightDp)));
        }
    }

    /** A copy, since one drawable can back only one view. */
    private Drawable drawable(String name) {
        return Utils.copyDrawable(controller.getDrawable(name));
    }

    private void openOnClick(View view, final String url) {
        if (url != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The base url is read at tap time, so a later change of the controller's base
                    // url affects where taps go.
                    controller.processUrl(Utils.realUrl(url, controller.getBaseUrl()));
                }
            });
        }
    }

    private void loadImage(final ImageView image, String url) {
        if (url == null) {
            return;
        }
        CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // The response value is cast to Drawable, so the cache must produce a drawable for
                // image urls.
                image.setImageDrawable((Drawable) response.value);
            }
        });
        request.setTag(controller.getTag());
        WebCache.getInstance().get(request);
    }
}
