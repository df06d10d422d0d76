/*
 * Tapping an image character flags the editor's isImageClicked and opens ImageDialog for that
 * span's path.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.text.style.ClickableSpan
import android.view.View

class ClickableImageSpan(private val imageSpan: NoteImageSpan) : ClickableSpan() {
    override fun onClick(widget: View) {
        imageSpan.editText.isImageClicked = true
        ImageDialog(imageSpan.editText.context).showImage(imageSpan.editText, imageSpan.path)
    }
}
