/*
 * Shows a drawer item's badge text on a rounded coloured patch and hides the view whenever the
 * text is null or empty, so an item without a badge takes no room.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnotor.troposphere.utils.Utils;

import org.telvono.JSONObject;

/**
 * The badge of a drawer item: its text on a rounded patch, hidden while it has no text. The
 * config (basement_menu.badge) may give "background_color" and "font.color".
 */
public class BadgeText extends AppCompatTextView {

    public BadgeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // Starts hidden, so nothing shows until setBadge is given text.
        setVisibility(GONE);
    }

    public void setBadgeConfig(JSONObject config) {
        // A null config is replaced by an empty object, so both colours fall back to the defaults
        // below.
        JSONObject badge = config == null ? new JSONObject() : config;
        GradientDrawable patch = new GradientDrawable();
        patch.setCornerRadius(Utils.dp2px(10));
        patch.setColor(Utils.string2color(badge.searchString("background_color", "#ffd32f2f")));
        setBackground(patch);
        setTextColor(Utils.string2color(badge.searchString("font.color", "#ffffffff")));
    }

    /** null or "" hides the badge. */
    public void setBadge(String badge) {
        setText(badge);
        setVisibility(badge == null || badge.isEmpty() ? GONE : VISIBLE);
    }
}
