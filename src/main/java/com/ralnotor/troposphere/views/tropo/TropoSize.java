/*
 * Parses one size spec once and then holds its pixel result. Fixed sizes compute it from a total
 * through calculateSize, while a stretchable size gets its pixels from whoever calls fill. hasSize
 * treats 0 as not yet sized.
 */
package com.ralnotor.troposphere.views.tropo;

import com.ralnotor.troposphere.utils.Utils;

/**
 * A row height, column width or padding: "*" is stretchable and gets its share of what the fixed
 * sizes leave (fill), "<n>dpx" is n density-independent pixels and "<n>%" is n percent of the total
 * it is calculated against.
 */
final class TropoSize {
    private final boolean stretchable;
    private final boolean percent;
    /** The percentage, or the pixels of a dpx size. */
    private final float value;
    private int size;

    TropoSize(String spec) {
        spec = spec.trim();
        stretchable = spec.equals("*");
        percent = spec.endsWith("%");
        // "25%" keeps 25 and, against a total of 800, gives 200 pixels; a malformed percentage
        // throws NumberFormatException.
        value = stretchable ? 0 : percent ? Float.parseFloat(spec.substring(0, spec.length() - 1)) : Utils.dpxString2px(spec);
    }

    /** Computes and keeps the pixels of a fixed size; a stretchable one keeps what fill gave it. */
    int calculateSize(int total) {
        if (!stretchable) {
            // The cast truncates, so 33.5% of 100 gives 33.
            size = percent ? (int) (total * value / 100) : (int) value;
        }
        return size;
    }

    int getSize() {
        return size;
    }

    boolean hasSize() {
        return size > 0;
    }

    void fill(int px) {
        size = px;
    }

    boolean isStretchable() {
        return stretchable;
    }
}
