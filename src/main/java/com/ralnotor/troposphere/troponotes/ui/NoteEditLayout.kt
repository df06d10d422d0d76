/*
 * Root layout of the note editor that reports height changes to its listener and infers whether
 * the software keyboard is visible. Each layout pass records, per width, the tallest height seen
 * and compares the current height against it.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.utils.Utils
import kotlin.math.abs
import kotlin.math.max

class NoteEditLayout: ConstraintLayout {

    var noteLayoutListener: NoteLayoutListener? = null

    private var layoutHeight = 0
    val visibleFrame = Rect()

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The listener fires only when the measured height changes, not on every layout.
        if (layoutHeight != measuredHeight) {
            layoutHeight = measuredHeight

            noteLayoutListener?.onLayoutChanged()
        }

        calculateMaxHeight(right - left, bottom - top)

        // E.g. a stored maximum of 2000 and a current height of 1200 differ by 800; if that
        // exceeds KEYBOARD_VISIBILIT_TRESHOLD, hasKeyboard becomes true.
        hasKeyboard.set(abs(height - maximumHeight.get(width)) > Utils.KEYBOARD_VISIBILIT_TRESHOLD)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Requires the context to be a TropoNotesController and a child with id bg; either one
        // missing throws.
        val corners: Int = (context as TropoNotesController).mod.notesList.cornerRadius

        findViewById<View>(R.id.bg)!!.background = BackgroundImage(corners).createBackground()
    }

    private fun calculateMaxHeight(width: Int, height: Int): Int {
        val activityDecorView: View = (context as TropoNotesController).activity.window.decorView

        activityDecorView.getWindowVisibleDisplayFrame(visibleFrame)
        var maxHeight = max(visibleFrame.height(), height)
        // The view's own height counts only when its shape matches the current orientation, so a
        // height left over from the other orientation is not recorded.
        if (isSizeMatchingOrientation()) {
            maxHeight = max(this.height, maxHeight)
        }
        // The stored maximum per width only grows; -1 marks a width not seen yet.
        val stored = maximumHeight.get(width, -1)
        if (maxHeight > stored) {
            maximumHeight.put(width, maxHeight)
        } else {
            maxHeight = stored
        }
        return maxHeight
    }

    private fun isSizeMatchingOrientation(): Boolean {
        return if (LayoutManager.isPortrait()) {
            height > width
        } else {
            height < width
        }
    }
}
