/*
 * Kotlin top-level binding helper that goes to the platform android.text.Html rather than this
 * project's Html wrapper.
 */
package com.ralnotor.troposphere.utils

import android.text.Html
import android.widget.TextView

/** Shows html as styled text; null shows nothing. */
fun setHtmlText(view: TextView, html: String?) {
    view.text = if (html == null) null else Html.fromHtml(html)
}
