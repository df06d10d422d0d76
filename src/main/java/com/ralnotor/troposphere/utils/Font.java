/*
 * Turns a font config block into a typeface, a pixel size and a colour, and applies them to
 * TextViews. Both constructors fix everything except stateless, which forceStateless can still
 * switch on. setFont then uses stateless to choose between a plain colour and a selected/pressed
 * state list.
 */
package com.ralnotor.troposphere.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.StateSet;
import android.util.TypedValue;
import android.widget.TextView;

import org.telvono.JSONObject;

/**
 * A config font block ({"family", "size": "NNdpx", "color"}) applied to text views. Unless
 * stateless, selected and pressed text shows white.
 */
public class Font {
    private final Typeface typeface;
    /** Text size in pixels; 0 leaves the view's size. */
    private final int height;
    private final int color;
    private boolean stateless;

    /** A null cfg gives the default typeface in black. */
    public Font(JSONObject cfg, boolean stateless) {
        String family = cfg == null ? null : cfg.optString("family");
        String size = cfg == null ? null : cfg.optString("size");
        typeface = family == null ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL);
        // The size text goes through dpxString2px, the same conversion ConfigSize fields use.
        height = size == null ? 0 : Utils.dpxString2px(size);
        color = Utils.string2color(cfg == null ? "#ff000000" : cfg.optString("color", "#ff000000"));
        this.stateless = stateless;
    }

    /**
     * Copies every field, so forceStateless on the copy leaves the source font unchanged.
     */
    public Font(Font font) {
        typeface = font.typeface;
        height = font.height;
        color = font.color;
        stateless = font.stateless;
    }

    /**
     * Changes this instance and returns it for chaining; nothing switches it back.
     */
    public Font forceStateless() {
        stateless = true;
        return this;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getHeight() {
        return height;
    }

    /** Sets the typeface, size and colour. */
    public void setFont(TextView view) {
        view.setTypeface(typeface);
        if (height > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        }
        if (stateless) {
            view.setTextColor(color);
        } else {
            // The first matching state set wins, so WILD_CARD must stay last as the fallback
            // colour for normal text.
            view.setTextColor(new ColorStateList(
                    new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, StateSet.WILD_CARD},
                    new int[]{Color.WHITE, Color.WHITE, color}));
        }
    }
}
