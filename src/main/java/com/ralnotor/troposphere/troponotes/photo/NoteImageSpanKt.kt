/*
 * Converts between stored note text, where images are written as <img src='path'/> tags, and
 * editor text, where each image is one object-replacement character carrying a NoteImageSpan and a
 * ClickableImageSpan. Deserialising puts each image on its own line and takes the bitmap from the
 * notes cache, or asks the notes controller to load it into the span. Serialising turns each image
 * character back into its tag. top and left walk up the view tree to main_frame.
 */
@file:JvmName("NoteImageSpanKt")

package com.ralnotor.troposphere.troponotes.photo

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.EditText
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.ui.NoteEditText

fun String.toSrc(): String = "<img src='$this'/>"

fun EditText.getSerializedText(): String {
    return serializeText(text)
}

/**
 * Each span is first reattached to the single character before its end, so a span stretched by
 * editing covers one character again, and a new ClickableImageSpan is set there.
 */
fun serializeText(text: Spannable): String = text.run {
    getSpans(0, length, NoteImageSpan::class.java)
}.onEach { span ->
    var tagEnd = text.getSpanEnd(span)
    var tagStart = tagEnd - 1
    text.removeSpan(span)
    text.setSpan(span, tagStart, tagEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    text.setSpan(ClickableImageSpan(span), tagStart, tagEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
}.let {
    val sb = StringBuilder()
    var pos = 0
    // Text between images is copied as it is and each image character becomes its tag; the final
    // trim drops the newlines added around a leading or trailing image.
    for (span in it) {
        val tagEnd = text.getSpanEnd(span)
        val tagStart = tagEnd - 1

        sb.append(text.subSequence(pos, tagStart))
            .append(span.toString())

        pos = tagEnd
    }
    sb.append(text.subSequence(pos, text.length)).toString()
}.trim()

/**
 * Set text with image tags
 *
 * Image tag format <img src='path_to_image'/>
 *
 * @param str
 */
fun NoteEditText.setSerializedText(str: String) = setText(deserializeText(str))

fun NoteEditText.deserializeText(str: String): CharSequence {
    val ssb = SpannableStringBuilder()
    var pos = 0
    while (true) {
        val srcStart = str.indexOf("<img src='", pos)
        if (srcStart < 0) break
        // An unclosed quote or tag after "<img src='" (10 chars) stays text, as in parseImageNames.
        if (str.indexOf("'", srcStart + 10) < 0 || str.indexOf('>', srcStart + 10) < 0) break
        ssb.append(str.subSequence(pos, srcStart))
        // A newline goes before the image unless the text so far already ends with one; the
        // srcStart == 0 check avoids indexing into an empty builder.
        if (srcStart == 0 || ssb[ssb.length-1] != '\n') {
            ssb.append('\n')
        }
        val pathStart = srcStart + "<img src='".length
        val pathEnd = str.indexOf("'", pathStart)
        val srcEnd = str.indexOf('>', pathStart) + 1
        val path = str.substring(pathStart, pathEnd)
        ssb.append("\uFFFC")
        // A cached bitmap gives a ready span; otherwise an empty span is passed to getImage as the
        // listener and filled later through onImageReady.
        val bitmap = notesController().notes.getImageFromCache(path)
        val span = bitmap?.run { NoteImageSpan(this@deserializeText, path, bitmap) }
            ?: NoteImageSpan(this@deserializeText, path).apply {
                notesController().notes.getImage(path, this)
            }
        ssb.setSpan(span, ssb.length-1, ssb.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ClickableImageSpan(span), ssb.length-1, ssb.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        pos = srcEnd
        // A newline goes after the image unless the string ends there or already has one; for
        // example, "a<img src='p'/>b" becomes a, newline, image character, newline, b.
        if (str.length <= pos || str[srcEnd] != '\n') ssb.append('\n')
    }
    ssb.append(str.subSequence(pos, str.length))
    return ssb
}

/**
 * Adds the top of each view up to the child of main_frame, plus that child's top padding only,
 * whereas left adds the left padding of every level.
 */
internal fun top(view: View): Int = with(view.parent as View) {
    if (this.id == R.id.main_frame) view.top + view.paddingTop
    else view.top + top(this)
}

internal fun left(view: View): Int = with(view.parent as View) {
    if (this.id == R.id.main_frame) view.paddingLeft + view.left
    else left(this) + view.left + view.paddingLeft
}
