/*
 * Draws a note image in place of one character of the editor text, centred horizontally at half
 * the reserved width. getSize reserves the root width less dp(60) and raises the line's ascent to
 * the image height. Each draw records the image's left and top relative to main_frame, and
 * ImageDialog reads top to animate from that spot. The bitmap may come later through onImageReady,
 * which refreshes the editor so the layout is redone.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.text.style.ReplacementSpan
import com.ralnotor.troposphere.troponotes.ui.NoteEditText
import com.ralnotor.troposphere.utils.dp

/**
 * Note image span
 *
 * @constructor
 *
 * @param editText - an edit text containing this span
 * @param path - a path with image in a file system
 */
class NoteImageSpan(val editText: NoteEditText, val path: String) : ReplacementSpan(), NoteImageListener {

    /**
     * This stays null until a bitmap comes through the constructor or onImageReady; until then
     * getSize leaves the font metrics alone and draw does nothing.
     */
    var drawable: BitmapDrawable? = null
    var width: Int = 0
    private var left: Float = 0f
    /**
     * Set on every draw to the line top plus the editor's offset up to main_frame, less dp(16).
     */
    var top: Int = 0

    override fun toString(): String = path.toSrc()

    /**
     * Note image span
     *
     * @constructor
     *
     * @param editText - an edit text containing this span
     * @param path - a path with image in a file system
     * @param bitmap - a bitmap to draw
     */
    constructor(editText: NoteEditText, path: String, bitmap: Bitmap) : this(editText, path) {
        drawable = BitmapDrawable(editText.context.resources, bitmap).apply { setBounds(0, 0, bitmap.width, bitmap.height) }
    }

    /**
     * A negative ascent of the image height makes the line tall enough for the image, and dp(10)
     * of descent and bottom leaves room below it.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val b = drawable ?: return width()
        checkBounds()
        fm?.run {
            ascent = -b.bounds.bottom
            descent = dp(10)
            top = 0
            bottom = dp(10)
        }
        return width()
    }

    private fun width() = editText.rootView.width - (dp(30) * 2)

    override fun draw(canvas: Canvas, text: CharSequence,
                     start: Int, end: Int, x: Float,
                     top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val d = drawable
        if (d == null || d.bitmap.isRecycled) return
        checkBounds()

        canvas.save()

        val offset = dp(16)

        // The image rests on the line bottom, lifted by its own height and the paint's descent.
        val imgY = bottom - d.bounds.bottom - paint.fontMetricsInt.descent
        // For example, measuredWidth 1000, image width 470 and paddings of 30 each give (1000 -
        // 470 - 60) / 2 = 235.
        val transX = (editText.measuredWidth - d.bounds.right -
                editText.paddingStart - editText.paddingEnd) / 2f

        left = transX + left(editText)
        this.top = top + top(editText) - offset

        canvas.translate(transX, imgY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }

    override fun onImageReady(bitmap: Bitmap) {
        drawable = BitmapDrawable(editText.context.resources, bitmap).apply { setBounds(0, 0, bitmap.width, bitmap.height) }
        // Posting defers refresh to the view's message queue so that layout reruns with the new
        // bitmap's size.
        editText.post { editText.refresh() }
    }

    /**
     * Bounds take half the reserved width and keep the bitmap's aspect ratio; for example, 960
     * reserved gives right 480, and a 1200x900 bitmap gives bottom 360.
     */
    private fun checkBounds() {
        val drawable = drawable ?: return
        width = width()
        drawable.bounds.apply {
            left = 0
            top = 0
            right = width / 2
            bottom = ((right.toFloat() / drawable.bitmap.width)
                    * drawable.bitmap.height.toFloat()).toInt()
            drawable.bounds = this
        }
    }
}
