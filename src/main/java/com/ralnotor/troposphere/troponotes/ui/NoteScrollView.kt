package com.ralnotor.troposphere.troponotes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.showKeyboard

class NoteScrollView: NestedScrollView {

    lateinit var child: View
    lateinit var editText: EditText

    val controller: TropoNotesController = context as TropoNotesController

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The first child holds the content; touches below its height count as the empty area.
        child = getChildAt(0)

        // The layout must contain R.id.editText, or the lateinit stays unset and later access
        // throws.
        editText = findViewById<EditText>(R.id.editText)!!
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When editing is enabled, a touch below the content shows the keyboard and is
        // intercepted. Otherwise normal scrolling applies.
        return if (controller.editEnabled.get() && ev.y > child.measuredHeight) {
            editText.showKeyboard(true)

            /*
            * scroll event may start outside of text view (in whitespace area below the text view
            * such events get handled here and disallowed to be passed on to its child
            * */
            true

        } else {
            super.onInterceptTouchEvent(ev)
        }
    }
}
