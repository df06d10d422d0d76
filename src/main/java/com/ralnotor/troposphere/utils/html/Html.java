/*
 * Thin wrapper over android.text.Html that always uses FROM_HTML_MODE_LEGACY, which separates
 * block elements with blank lines as the older single-argument fromHtml did.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

/**
 * Turns the small HTML snippets of labels and messages into styled text.
 */
public class Html {

    /** Supplies the drawable for an image tag. */
    public interface ImageGetter extends android.text.Html.ImageGetter {
    }

    public static Spanned fromHtml(String source) {
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
    }

    /** Image tags are drawn with the drawables imageGetter gives. */
    public static Spanned fromHtml(String source, ImageGetter imageGetter) {
        // No TagHandler is passed, so tags the platform parser does not know get no custom
        // handling.
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
    }
}
